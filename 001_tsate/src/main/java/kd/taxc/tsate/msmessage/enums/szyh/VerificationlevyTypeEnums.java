/*
 * Converts a verified levy-method name to the system levy code: "查账征收" gives "1", "核定征收" gives "2"
 * and "定期定额征收" gives "3". Any other name returns null.
 */
package kd.taxc.tsate.msmessage.enums.szyh;

/**
 * 核定征收方式名称与系统征收方式编码的对应
 */
public enum VerificationlevyTypeEnums {

    /** 查账征收 */
    CZZS("查账征收", "1"),
    /** 核定征收 */
    HDZS("核定征收", "2"),
    /** 定期定额征收 */
    DQDE("定期定额征收", "3");

    private String name;

    private String value;

    VerificationlevyTypeEnums(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * @param name 征收方式名称
     * @return 征收方式编码，未登记时为 null
     */
    public static String getValueByName(String name) {
        for (VerificationlevyTypeEnums item : values()) {
            // An exact match with no trimming, so surrounding spaces or a null name give null.
            if (item.name.equals(name)) {
                return item.value;
            }
        }
        return null;
    }
}
