/*
 * Sends HTTP POSTs to the Zwy provider through the inherited post, supplying the hooks it needs: a
 * localized name, the ISC_SWITCH_ZWY switch, the raw HTTP post, and an API code looked up by URL
 * path. The codes come from a static table that is filled once at class load and keyed by exact
 * path. One shared instance backs the static doPost overloads, which return the result as a
 * string.
 */
package kd.taxc.tsate.msmessage.service.zwy;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.common.util.HttpUtil;
import kd.taxc.tsate.business.api.AbstractIscRequest;

public class ZwyRequest extends AbstractIscRequest {

    Log logger = LogFactory.getLog(ZwyRequest.class);

    /**
     * Shared instance used by both static doPost overloads.
     */
    private static ZwyRequest req = new ZwyRequest();

    /**
     * Keyed by exact path, so /taxopenservice/auto-tax/tax-info/get and longer siblings such as
     * .../get/state resolve to different codes without any ordering concern. A new endpoint needs
     * its own entry here, or resolveApiCode returns null for it.
     */
    private static Map<String,String> pathToCodeMap = new HashMap<>(16);

    static {
        pathToCodeMap.put("/taxopenservice/auth/token/get","script_zwy_token");
        pathToCodeMap.put("/taxopenservice/auto-tax/tax-info/save/with-data","script_zwy_withdata");
        pathToCodeMap.put("/taxopenservice/auto-tax/company/save","script_zwy_saveqyxx");
        pathToCodeMap.put("/taxopenservice/auto-tax/tax-info/submit","script_zwy_declare");
        pathToCodeMap.put("/taxopenservice/auto-tax/tax-info/debit","script_zwy_pay");
        pathToCodeMap.put("/taxopenservice/auto-tax/tax-info/get/state","script_zwy_query");
        pathToCodeMap.put("/taxopenservice/auto-tax/tax-company/verify","script_zwy_verify");
        pathToCodeMap.put("/taxopenservice/auto-tax/tax-info/get/qc-taxdata","script_zwy_gettaxqcdata");
        pathToCodeMap.put("/taxopenservice/auto-tax/tax-info/obtain_qc","script_zwy_obtainqc");
        pathToCodeMap.put("/taxopenservice/auto-tax/tax-company/screenshot/get","script_zwy_screenshotget");
        pathToCodeMap.put("/taxopenservice/auto-tax/tax-info/screenshot","script_zwy_screenshot");
        pathToCodeMap.put("/taxopenservice/auto-tax/tax-info/get/taxdata","script_zwy_gettaxdata");
        pathToCodeMap.put("/taxopenservice/auto-tax/tax-info/obtain-history","script_zwy_obtainhistory");
        pathToCodeMap.put("/taxopenservice/auto-tax/tax-info/get/data/pdf","script_zwy_datapdf");
        pathToCodeMap.put("/taxopenservice/auto-tax/tax-info/get/search/result","script_zwy_searchresult");
        pathToCodeMap.put("/taxopenservice/auto-tax/tax-info/get/tax/prove","script_zwy_taxprove");
        pathToCodeMap.put("/taxopenservice/auto-tax/tax-info/get","script_zwy_get");
        pathToCodeMap.put("/taxopenservice/auto-tax/tax-info/get/home/information","script_zwy_queryhomeinfo");
        pathToCodeMap.put("/taxopenservice/auto-tax/tax-info/get/approvedInfos","script_zwy_approvedinfos");
        pathToCodeMap.put("/taxopenservice/auto-tax/tax-info/approvedInfos","script_zwy_approvedinfos_task");
    }

    @Override
    protected String name() {
        return ResManager.loadKDString("账无忧", "ZwyRequest_0", "taxc-tsate-mservice", new Object[0]);
    }

    @Override
    protected boolean getIscSwitch() {
        String name = "ISC_SWITCH_ZWY";
        return querySwitch(name);
    }

    @Override
    protected Object doHttpUtilPost(String url, Map<String, String> headers, Object body) {
        // A String body goes to the string overload; any other body is cast to Map, so it must be
        // a Map or the cast fails with ClassCastException.
        if (body instanceof String) {
            return HttpUtil.doPost(url, headers, (String) body);
        } else {
            return HttpUtil.doPost(url, headers, (Map<String,Object>) body);
        }
    }

    @Override
    protected String resolveApiCode(String url, Map<String, String> headers, Map<String, Object> params) {
        String apiCode = null;
        try {
            // getPath drops the host, port and query, so a URL whose path is
            // /taxopenservice/auto-tax/tax-info/get/state followed by ?a=1 still maps to
            // script_zwy_query.
            URL netUrl = new URL(url);
            String path = netUrl.getPath();
            apiCode = pathToCodeMap.get(path);
        } catch (MalformedURLException e) {
            logger.error("请求url转换类型错误：" + url);
        }
        if (apiCode == null) {
            logger.error("未正确获取到集成云apicode："+url);
        }
        return apiCode;
    }

    public static String doPost(String url, Map<String, String> headers, String body) {
        Object data = req.post(url, headers, body);
        return data.toString();
    }

    public static String doPost(String url, Map<String, String> headers, Map<String,Object> params) {
        Object data = req.post(url, headers,  params);
        return data.toString();
    }


}
