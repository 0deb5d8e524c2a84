/*
 * Translates the tax names some channels return into the standard names the system uses. Each
 * constant pairs one channel name with its system name.
 */
package kd.taxc.tsate.common.enums.taxtype;

import kd.bos.dataentity.resource.ResManager;

/**
 * 渠道返回的非标准征收项目名称与系统税种名称的对应。
 */
public enum ErroTaxCategoryEnum {

    /**
     * Both names are loaded through ResManager once, when the enum is first initialized. Lookups
     * then compare against those loaded strings.
     */
    CCS(ResManager.loadKDString("车船使用税", "ErroTaxCategoryEnum_0", "taxc-tsate-common", new Object[0]),
            ResManager.loadKDString("车船税", "ErroTaxCategoryEnum_1", "taxc-tsate-common", new Object[0])),
    HBS(ResManager.loadKDString("环保税", "ErroTaxCategoryEnum_2", "taxc-tsate-common", new Object[0]),
            ResManager.loadKDString("环境保护税", "ErroTaxCategoryEnum_3", "taxc-tsate-common", new Object[0])),
    TDSYS(ResManager.loadKDString("土地使用税", "ErroTaxCategoryEnum_4", "taxc-tsate-common", new Object[0]),
            ResManager.loadKDString("城镇土地使用税", "ErroTaxCategoryEnum_5", "taxc-tsate-common", new Object[0])),
    CJS(ResManager.loadKDString("城建税", "ErroTaxCategoryEnum_6", "taxc-tsate-common", new Object[0]),
            ResManager.loadKDString("城市维护建设税", "ErroTaxCategoryEnum_7", "taxc-tsate-common", new Object[0]));

    private String taxName;
    private String sysName;

    ErroTaxCategoryEnum(String taxName, String sysName) {
        this.taxName = taxName;
        this.sysName = sysName;
    }

    public String getTaxName() {
        return taxName;
    }

    public String getSysName() {
        return sysName;
    }

    /**
     * 根据渠道返回的征收项目名称取系统税种名称，无对应时为 null
     */
    public static String getSysNameByTaxNames(String taxName) {
        // A null name returns null early, before trim would throw.
        if (taxName == null) {
            return null;
        }
        // Trims leading and trailing spaces first, so " 城建税 " matches CJS and gives its system
        // name. Only the channel-side name is matched: a name that is already the system name,
        // such as 车船税, returns null.
        String name = taxName.trim();
        for (ErroTaxCategoryEnum item : values()) {
            if (item.taxName.equals(name)) {
                return item.sysName;
            }
        }
        return null;
    }
}
