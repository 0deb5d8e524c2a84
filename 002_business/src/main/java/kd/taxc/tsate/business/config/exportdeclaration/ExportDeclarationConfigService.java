/*
 * Reads the common config map, requires all five keys with declaration_source equal to "1", and
 * getBusinessFormNumber uses that check to pick a fixed form number or an empty string.
 */
package kd.taxc.tsate.business.config.exportdeclaration;

import java.util.Map;

import kd.taxc.tsate.common.util.CommonInfoUtil;

/**
 * 导出申报表单配置业务
 *
 */

public class ExportDeclarationConfigService {

    private static final String[] CMS_CONFIG_KEY = {"by_base_url", "by_appId", "by_userName", "by_passWord", "declaration_source"};

    public static boolean verifyIfTsateIsProcessing() {
        //获取申报接口地址、应用标识、用户名、密码及申报数据来源配置信息
        Map<String, String> configInfo = CommonInfoUtil.getCommonConfigInfo();
        // Only a missing key fails here; a key present with an empty value still passes this loop.
        for (String key : CMS_CONFIG_KEY) {
            if (!configInfo.containsKey(key)) {
                return false;
            }
        }
        //判断申报数据来源是否配置为1
        if (!"1".equals(configInfo.get("declaration_source"))) {
            return false;
        }
        return true;
    }

    /**
     * 获取申报落库业务表单
     *
     * @return
     */
    public static String getBusinessFormNumber() {
        //校验是否已配置申报接口信息，且申报数据来源为1
        if (verifyIfTsateIsProcessing()) {
            return "tsate_export_form_cms";
        }
        // The empty string, not null, tells callers the check failed.
        return "";
    }
}
