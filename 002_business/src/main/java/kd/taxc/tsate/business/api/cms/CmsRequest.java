/*
 * Sends POST requests for the cms integration through the inherited post flow of
 * AbstractIscRequest. Both static doPost methods go through one shared instance. This subclass
 * supplies the display name, the ISC_SWITCH_CMS switch key, direct HTTP posting for string or map
 * bodies, and an API code taken from the URL's last path segment.
 */
package kd.taxc.tsate.business.api.cms;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.business.api.AbstractIscRequest;
import kd.taxc.tsate.common.api.cms.CmsApiIscEnum;
import kd.taxc.tsate.common.util.HttpUtil;

/**
 * cms请求类
 */
public class CmsRequest extends AbstractIscRequest {
    Log logger = LogFactory.getLog(CmsRequest.class);

    /**
     * Single instance shared by every static doPost call.
     */
    private static CmsRequest req = new CmsRequest();

    @Override
    protected String name() {
        return ResManager.loadKDString("版云", "CmsRequest_0", "taxc-tsate-business");
    }

    @Override
    protected boolean getIscSwitch() {
        String name = "ISC_SWITCH_CMS";
        return super.querySwitch(name);
    }

    @Override
    protected Object doHttpUtilPost(String url, Map<String, String> headers, Object body) {
        // A String body is posted as-is. Any other body is cast to a map.
        if (body instanceof String) {
            return HttpUtil.doPost(url, headers, (String)body);
        }
        return HttpUtil.doPost(url, headers, (Map<String, Object>)body);
    }

    @Override
    protected String resolveApiCode(String url, Map<String, String> headers, Map<String, Object> params) {
        // For "a/b/c" the segment "c" is looked up. Trailing empty pieces are dropped, so "a/b/"
        // yields "b".
        String[] splits = url.split("/");
        String apiCode = CmsApiIscEnum.valueOfApiCode(splits[splits.length - 1]);
        // An unmatched code is only logged, and null is still returned.
        if (apiCode == null) {
            logger.error("未正确获取到集成云apicode：" + url);
        }
        return apiCode;
    }

    public static String doPost(String url, Map<String, String> headers, String body) {
        // toString would throw if post returned null.
        Object data = req.post(url, headers, body);
        return data.toString();
    }

    public static String doPost(String url, Map<String, String> headers, Map<String, Object> params) {
        Object data = req.post(url, headers, params);
        return data.toString();
    }
}
