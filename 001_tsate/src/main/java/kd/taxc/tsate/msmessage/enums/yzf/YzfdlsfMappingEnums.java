/*
 * Maps a system login identity code to an external channel's agent-type code. Each sysCode equals
 * its yzfCode, so getDlsfByCode returns its argument for "0" through "5" and null for anything
 * else.
 */
package kd.taxc.tsate.msmessage.enums.yzf;

/**
 * 系统登录身份与云账房经办人类型（gsjbrlx）的对应
 */
public enum YzfdlsfMappingEnums {

    /** 财务负责人 */
    CWFZR("0", "0"),
    /** 办税员 */
    BSY("1", "1"),
    /** 法定代表人 */
    FR("2", "2"),
    /** 税务代理人 */
    SWDLR("3", "3"),
    /** 购票员 */
    GPY("4", "4"),
    /** 其他 */
    QT("5", "5");

    private String sysCode;

    private String yzfCode;

    YzfdlsfMappingEnums(String sysCode, String yzfCode) {
        this.sysCode = sysCode;
        this.yzfCode = yzfCode;
    }

    public String getSysCode() {
        return sysCode;
    }

    public String getYzfCode() {
        return yzfCode;
    }

    /**
     * @param dlsf 系统登录身份
     * @return 云账房经办人类型，未登记时为 null
     */
    public static String getDlsfByCode(String dlsf) {
        for (YzfdlsfMappingEnums value : values()) {
            // equals runs on the constant's code, so a null dlsf returns null instead of throwing.
            if (value.sysCode.equals(dlsf)) {
                return value.yzfCode;
            }
        }
        return null;
    }
}
