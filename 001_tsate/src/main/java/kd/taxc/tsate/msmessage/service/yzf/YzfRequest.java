/*
 * Routes HTTP calls to the Yzf provider through the inherited post and get, by supplying the hooks
 * they need: a localized display name, the ISC_SWITCH_YZF switch lookup, a mapping from URL to API
 * code, and the raw HTTP calls. One shared instance backs the static doPost and doGet helpers, and
 * each helper returns the call's result as a string.
 */
package kd.taxc.tsate.msmessage.service.yzf;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.taxc.tsate.common.util.HttpUtil;
import kd.taxc.tsate.business.api.AbstractIscRequest;

public class YzfRequest extends AbstractIscRequest {

    /**
     * Single shared instance used by every static helper below; the class holds no other fields,
     * so calls share no per-call state.
     */
    private static YzfRequest req = new YzfRequest();

    @Override
    protected String name() {
        return ResManager.loadKDString("云账房", "YzfRequest_2", "taxc-tsate-mservice", new Object[0]);
    }

    @Override
    protected boolean getIscSwitch() {
        String name = "ISC_SWITCH_YZF";
        return querySwitch(name);
    }

    @Override
    protected String resolveApiCode(String url, Map<String, String> headers, Map<String, Object> params) {
        // The first substring match wins, and null is returned for any other URL; url must be
        // non-null. For example, a URL containing /open/api/report/task/payment yields
        // script_yzf_payment.
        if (url.contains("/open/api/user/company/modify"))
            return "script_yzf_modify";
        else if (url.contains("/open/api/report/task/declare"))
            return "script_yzf_declare";
        else if (url.contains("/open/api/report/task/addCertificateTask"))
            return "script_yzf_addcertificatetask";
        else if (url.contains("/open/api/report/task/payment"))
            return "script_yzf_payment";
        else if (url.contains("/open/api/report/task/query"))
            return "script_yzf_query";
        else if (url.contains("/open/api/report/task/getCertificateTaskUrls"))
            return "script_yzf_getcertificatetaskurls";
        else if (url.contains("/open/api/report/task/undo"))
            return "script_yzf_undo";
        else if (url.contains("/open/api/report/task/addSbQzsbBean"))
            return "script_yzf_addsbqzsbbean";
        else if (url.contains("/open/api/user/company/add"))
            return "script_yzf_add";
        else if (url.contains("/open/api/report/task/addJdxxTask"))
            return "script_yzf_addjdxxtask";
        else
            return null;
    }

    @Override
    protected Object doHttpUtilPost(String url, Map<String, String> headers, Object body) {
        // Only the declare endpoint is posted through doPostForXml; every other path uses plain
        // doPost. Both branches pass the body as its toString() text.
        if (url.contains("/open/api/report/task/declare")){
            return HttpUtil.doPostForXml(url, headers, body.toString());
        } else{
            return HttpUtil.doPost(url, headers, body.toString());
        }
    }

    @Override
    protected Object doHttpUtilGet(String url, Map<String, String> headers, Object body) {
        // GET parameters must arrive as a Map; any other body type, including null, raises a
        // KDBizException with a localized message.
        if (body instanceof Map) {
            return HttpUtil.doGet(url, headers, (Map<String, Object>) body);
        } else {
            throw new KDBizException(ResManager.loadKDString("云账房不支持的参数类型", "YzfRequest_1", "taxc-tsate-mservice", new Object[0]));
        }
    }

    public static String doPost(String url, Map<String, String> headers, String body) {
        Object data = req.post(url, headers, body);
        return data.toString();
    }

    public static String doPost(String url, Map<String, String> headers,  Map<String, Object> params) {
        Object data = req.post(url, headers,  params);
        return data.toString();
    }

    public static String doGet(String url, Map<String, String> headers,  Map<String, Object> params ){
        Object data = req.get(url, headers, params);
        return data.toString();
    }
}
