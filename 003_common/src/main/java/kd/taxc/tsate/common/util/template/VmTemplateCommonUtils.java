/*
 * Gives Velocity templates a name mapper that looks the name up in ErroTaxCategoryEnum and falls
 * back to the input itself.
 */
package kd.taxc.tsate.common.util.template;

import kd.taxc.tsate.common.enums.taxtype.ErroTaxCategoryEnum;

/**
 * 报文模板（Velocity）中使用的公共方法。
 */
public class VmTemplateCommonUtils {

    /**
     * 把渠道返回的非标准征收项目名称转为系统税种名称，无对应时原样返回
     */
    public static String errorZsxmConversion(String zsxm) {
        String sysName = ErroTaxCategoryEnum.getSysNameByTaxNames(zsxm);
        return sysName == null ? zsxm : sysName;
    }
}
