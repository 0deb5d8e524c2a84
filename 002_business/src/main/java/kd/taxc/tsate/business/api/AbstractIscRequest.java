/*
 * Sends HTTP requests either straight through HttpUtil or, when the subclass's getIscSwitch
 * returns true, through the integration-cloud dispatcher service MicroServiceApiDispatcher of
 * taxc/tdm. Subclasses supply the switch and the mapping from a request to an api code;
 * resolveParamsMap and resolveCookiesMap are hooks with defaults. On the dispatcher path the
 * parameters are wrapped with apiNumber, caller and a requestMapping (url, method, headers,
 * cookies, charset), sent as JSON, and the "result" entry of the reply's data map is returned. A
 * host:port stored under kd_proxy in tsate_param_setting is spliced into the URL before dispatch.
 */
package kd.taxc.tsate.business.api;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.common.constant.RequestResult;
import kd.taxc.tsate.common.util.HttpUtil;

public abstract class AbstractIscRequest {

    private static Log logger = LogFactory.getLog(AbstractIscRequest.class);

    private static final String KEY_PROXY = "kd_proxy";
    protected abstract String name();

    /**
     * A body that parses as a JSON object is handed on as that object, so the dispatcher receives
     * structured JSON; any other text, including a JSON array, stays a plain string.
     */
    public Object post(String url, Map<String, String> headers, String body) {
        if (getIscSwitch()) {
            Map<String, Object> paramMap = new HashMap<>();
            // 处理body：能解析为JSON则按JSON对象传递，否则按原字符串传递
            boolean checkJson=false;
            try {
                JSON.parseObject(body);
                checkJson = true;
            }catch (Exception ignored){
            }
            if (checkJson) {
                paramMap.put("body", JSON.parseObject(body));
            } else {
                paramMap.put("body", body);
            }
            // resolveParamsMap runs here and again inside invokeService, so an override receives
            // its own output on the second call.
            return invokeService(url, headers, resolveParamsMap(url, headers, paramMap));
        }
        return doHttpUtilPost(url, headers, body);
    }

    /**
     * Chooses the HttpUtil overload by the body's runtime type; a body that is neither a String
     * nor a Map, null included, ends in a KDBizException.
     */
    protected Object doHttpUtilPost(String url, Map<String, String> headers, Object body) {
        if (body instanceof String) {
            return HttpUtil.doPost(url, headers, (String) body);
        } else if (body instanceof Map) {
            return HttpUtil.doPost(url, headers, (Map<String, Object>) body);
        }
        throw new KDBizException(
                ResManager.loadKDString("集成云请求异常-不支持的参数类型", "AbstractIscRequest_0", "taxc-tsate-mservice"));
    }

    /**
     * GET only supports map parameters; a string or null body throws.
     */
    protected Object doHttpUtilGet(String url, Map<String, String> headers, Object body) {
        if (body instanceof Map) {
            return HttpUtil.doGet(url, headers, (Map<String, Object>) body);
        }
        throw new KDBizException(
                ResManager.loadKDString("集成云请求异常-不支持的参数类型", "AbstractIscRequest_0", "taxc-tsate-mservice"));
    }

    public Object post(String url, Map<String, String> headers, Map<String, Object> params) {
        if (getIscSwitch()) {
            return invokeService(url, headers, resolveParamsMap(url, headers, params));
        }
        return doHttpUtilPost(url, headers, params);
    }

    public Object get(String url, Map<String, String> headers, Map<String, Object> params) {
        if (getIscSwitch()) {
            return invokeService(url, headers, resolveParamsMap(url, headers, params), "get");
        }
        return doHttpUtilGet(url, headers, params);
    }

    protected abstract boolean getIscSwitch();

    /**
     * True only when a tsate_param_setting row with this key exists and its value is exactly "on"
     * (case-sensitive); a missing row or any other value gives false.
     */
    protected boolean querySwitch(String key) {
        QFilter q1 = new QFilter("key", "=", key);
        DynamicObject obj = QueryServiceHelper.queryOne("tsate_param_setting", "key,value", new QFilter[] { q1 });
        if (obj != null && "on".equals(obj.getString("value"))) {
            return true;
        }
        return false;
    }

    protected abstract String resolveApiCode(String url, Map<String, String> headers, Map<String, Object> params);

    //请求中作为参数的部分
    public Map<String, Object> resolveParamsMap(String url, Map<String, String> headers, Map<String, Object> params) {
        return params;
    }

    protected Map<String, Object> resolveCookiesMap(String url, Map<String, String> headers, Map<String, Object> params) {
        return new HashMap<>(2);
    }

    // 获取调集成云代理参数数组字符串
    protected String[] getProxy() {
        QFilter q1 = new QFilter("key", "=", KEY_PROXY);
        DynamicObject obj = QueryServiceHelper.queryOne("tsate_param_setting", "key,value", new QFilter[] { q1 });
        if (obj != null) {
            String proxyStr = obj.getString("value");
            // A value without ':' disables proxying; "proxyhost:8080" splits into ["proxyhost",
            // "8080"], and dealIscProxyUrl uses just the first two parts.
            if(proxyStr!=null&&proxyStr.contains(":")){
               return proxyStr.split(":");
            }
        }
        return null;
    }

    public Object invokeService(String url, Map<String, String> headers, Map<String, Object> params) {
        return invokeService(url, headers, params, "post");
    }

    private Object invokeService(String url, Map<String, String> headers, Map<String, Object> params, String method) {
        Map<String, Object> inputParams = new HashMap<>(16);
        // The dispatcher gets the resolved parameters, while resolveApiCode below is given the
        // unresolved ones.
        inputParams.put("inputParams", resolveParamsMap(url, headers, params));
        String apiNumber = resolveApiCode(url, headers, params);
        // A null api code means the URL has no integration-cloud mapping; the URL is appended to
        // the logged and thrown message to show which one.
        if (apiNumber == null) {
            String e = ResManager.loadKDString("解析apiNumber为空，需要检查请求路径与集成云code映射关系:", "AbstractIscRequest_1", "taxc-tsate-mservice")+url;
            logger.error(e);
            throw new KDBizException(e);
        }

        inputParams.put("apiNumber", apiNumber);
        inputParams.put("caller", "taxc-tsate");
        inputParams.put("enableSingleApiNumber", true);
        // 处理代理
       url= dealIscProxyUrl(url);
        Map<String, Object> rq = new HashMap<>(16);
        rq.put("url", url);
        rq.put("method", method);
        rq.put("headers", headers);
        rq.put("cookies", resolveCookiesMap(url, headers, params));
        rq.put("charset", StandardCharsets.UTF_8);
        inputParams.put("requestMapping", rq);
        // The dispatcher answers with a JSON string, which is turned back into a RequestResult.
        String result = (String) DispatchServiceHelper.invokeBizService("taxc", "tdm", "MicroServiceApiDispatcher",
                "executeTaxService", new Object[] { SerializationUtils.toJsonString(inputParams) });
        RequestResult reqResult = SerializationUtils.fromJsonString(result, RequestResult.class);
        return handleRep(reqResult, apiNumber);
    }

    @SuppressWarnings("unchecked")
    protected Object handleRep(RequestResult reqResult, String apiNumber) {
        Object data = reqResult.getData();
        if (data instanceof Map) {
            Map map = (Map)data;
            if(map.containsKey("result")){
                return map.get("result");
            }
        }

        logger.error("集成云返回的格式不符合要求:" + JSON.toJSONString(reqResult));
        return null;
    }
    /**
     * 代理url
     *
     * @param url
     * @return 在协议名之后插入 "代理主机:端口=>" 的url
     *
     */
    private String dealIscProxyUrl(String url) {
        StringBuilder sb  = new StringBuilder(url);
        String[] proxyInfo = getProxy();
        if(proxyInfo!=null){
            int indexOfProtocolEnd = url.indexOf("://");
            if(indexOfProtocolEnd!=-1) {
                indexOfProtocolEnd+=3;
            }else{
                indexOfProtocolEnd=0;
            }
            StringBuilder proxy = new StringBuilder();
            proxy.append(proxyInfo[0]).append(":").append(proxyInfo[1]);// host:port
            proxy.append("=>");
            sb.insert(indexOfProtocolEnd,proxy);
        }
        return sb.toString();
    }

}
