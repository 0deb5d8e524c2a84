/*
 * Builds a single sign-on link into the SZYH platform for a user, and reports support for orgs
 * whose channel configuration includes SZYH. getSzyhPlatformUrl first obtains a token from the
 * DeclareService getToken business service. It then reads the SSO and redirect URLs from common
 * configuration and looks up the user's number. Finally it appends a query string built by
 * buildUrlParams to the SSO URL. It returns null when the token call is not successful.
 */
package kd.taxc.tsate.business.declare;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.business.declare.api.ISzyhPlatformService;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.HttpUtil;

/**
 * SZYH平台服务实现
 */
public class SzyhPlatformServiceImpl extends TsateBaseDeclareService implements ISzyhPlatformService {
    private static Log LOGGER = LogFactory.getLog(SzyhPlatformServiceImpl.class);

    /**
     * 组装参数
     * 
     * @param map
     * @return
     */
    public static String buildUrlParams(Map<String, Object> map) {
        StringBuilder stringBuilder = new StringBuilder();
        if (map != null) {
            Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> item = iterator.next();
                // Entries with null values are left out of the query entirely.
                if (item.getValue() == null) {
                    continue;
                }
                // The key is written as is and only the value is encoded; for example
                // visit_type="0" becomes "visit_type=0", and pairs follow the map's iteration
                // order.
                stringBuilder.append(item.getKey()).append('=').append(HttpUtil.encode(String.valueOf(item.getValue())));
                if (iterator.hasNext()) {
                    stringBuilder.append('&');
                }
            }
        }
        return stringBuilder.toString();
    }

    @Override
    public String getSzyhPlatformUrl(Long userId) {
        // 通过服务获取token
        ApiResult result = (ApiResult)DispatchServiceHelper.invokeBizService("taxc", "tsate", "DeclareService", "getToken", null);
        if (result.getSuccess()) {
            LOGGER.info("szyh getToken success");
            // 通过用户id获取用户信息
            QFilter[] filters = new QFilter[] {new QFilter("id", "=", userId)};
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String ssoUrl = configMap.get("cloudcc_sso_url");
            String redirectUrl = configMap.get("cloudcc_redirect_url");
            // Only the user's number is queried; it becomes the username parameter.
            DynamicObject obj = QueryServiceHelper.queryOne("bos_user", "number", filters);
            Map<String, Object> paramMap = new HashMap<String, Object>();
            paramMap.put("username", obj.getString("number"));
            paramMap.put("timestamp", System.currentTimeMillis());
            paramMap.put("visit_type", "0");
            paramMap.put("redirect_uri", redirectUrl);
            // The token returned by getToken is passed through as security_token.
            paramMap.put("security_token", result.getData());
            String url = new StringBuilder(ssoUrl).append("?").append(buildUrlParams(paramMap)).toString();
            // Only the base SSO URL is logged, not the query carrying the token.
            LOGGER.info(String.format("szyh redirect url: %s", ssoUrl));
            return url;
        }
        return null;
    }

    @Override
    public boolean support(List<Long> orgIds) {
        Map<Long, Map<String, Object>> channelConfigs = getOrgChannelConfigFromCache(orgIds);
        Set<SupplierEnum> suppliers = new HashSet<>(8);
        for(Long orgId : orgIds) {
            suppliers.addAll(getSupplierFromConfig(channelConfigs, orgId));
        }
        // True only if SZYH appears among the suppliers pooled from all the orgs.
        return suppliers.contains(SupplierEnum.SZYH);
    }

    @Override
    public Set<SupplierEnum> getSupportSuppliers() {
        // A new set is built on each call, so callers may modify it without affecting later calls.
        Set<SupplierEnum> sets = new HashSet<>(8);
        sets.add(SupplierEnum.SZYH);
        return sets;
    }

}
