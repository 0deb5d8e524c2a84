/*
 * Maps a system login-method code to the Yzf login-method code by scanning the constants in order.
 * Every constant pairs a code with the same value, so only the four listed codes pass through and
 * any other code yields null.
 */
package kd.taxc.tsate.common.enums.yzf;

/**
 * 系统登录方式与云账房登录方式（gsdlfs）的对应。
 * 系统登录方式：1 验证码登录、2 用户名密码登录、7 财务负责人登录、8 办税员登录。
 */
public enum YzfdlfsMappingEnums {

    YZMDL("1", "1"),
    YHMMMDL("2", "2"),
    CWFZR("7", "7"),
    BSY("8", "8");

    private String sysCode;
    private String dlfs;

    YzfdlfsMappingEnums(String sysCode, String dlfs) {
        this.sysCode = sysCode;
        this.dlfs = dlfs;
    }

    public String getSysCode() {
        return sysCode;
    }

    public String getDlfs() {
        return dlfs;
    }

    /**
     * 根据系统登录方式取云账房登录方式，无对应时为 null
     */
    public static String getDlfsByCode(String sysCode) {
        // A null argument matches no constant and gives null. "8" returns "8", while "3" falls
        // through to null.
        for (YzfdlfsMappingEnums item : values()) {
            if (item.sysCode.equals(sysCode)) {
                return item.dlfs;
            }
        }
        return null;
    }
}
