/*
 * Translates the system login type code into the dlfs code sent in extraInfo. Every registered
 * pair has identical codes, so the mapping's only effect is to replace unregistered values with
 * the default.
 */
package kd.taxc.tsate.msmessage.enums;

/**
 * 系统登录方式与账无忧登录方式（extraInfo.dlfs）的对应
 */
public enum KddlfsMappingEnums {

    /** 验证码登录 */
    YZMDL("1", "1"),
    /** 用户名密码登录 */
    YHMMDL("2", "2"),
    /** 财务负责人登录 */
    CWFZR("7", "7"),
    /** 办税员登录 */
    BSY("8", "8");

    private String sysCode;

    private String zwyCode;

    KddlfsMappingEnums(String sysCode, String zwyCode) {
        this.sysCode = sysCode;
        this.zwyCode = zwyCode;
    }

    public String getSysCode() {
        return sysCode;
    }

    public String getZwyCode() {
        return zwyCode;
    }

    /**
     * @param loginType 系统登录方式
     * @return 账无忧登录方式，未登记时按用户名密码登录
     */
    public static String getDlfsByCode(String loginType) {
        for (KddlfsMappingEnums value : values()) {
            if (value.sysCode.equals(loginType)) {
                return value.zwyCode;
            }
        }
        // Any unregistered or null login type, e.g. "3", falls back to the username-password code
        // "2".
        return YHMMDL.zwyCode;
    }
}
