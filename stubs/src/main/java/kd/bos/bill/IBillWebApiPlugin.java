package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

/**
 * 替身：苍穹平台单据 Web API 插件接口 kd.bos.bill.IBillWebApiPlugin。
 * 自定义服务入口 doCustomService(参数) 默认不处理任何请求，返回失败结果；插件覆盖它来提供服务。
 */
public interface IBillWebApiPlugin {

    default ApiResult doCustomService(Map<String, Object> params) {
        return ApiResult.fail("doCustomService 未实现：" + getClass().getName());
    }
}
