/*
 * Converts a channel's declaration status code to the system status. The two codes are identical
 * in each constant, so the lookup returns "0" or "1" unchanged and null for anything else,
 * including null.
 */
package kd.taxc.tsate.msmessage.enums.szyh;

/**
 * 神州云合申报状态编码与申报清单申报状态（sbzt：0 未申报，1 已申报）的对应
 */
public enum SbsxxzSbztCodeEnums {

    /** 未申报 */
    WSB("0", "0"),
    /** 已申报 */
    YSB("1", "1");

    private String yhCode;

    private String xtCode;

    SbsxxzSbztCodeEnums(String yhCode, String xtCode) {
        this.yhCode = yhCode;
        this.xtCode = xtCode;
    }

    public String getYhCode() {
        return yhCode;
    }

    public String getXtCode() {
        return xtCode;
    }

    /**
     * @param yhCode 神州云合申报状态编码
     * @return 系统申报状态，未登记时为 null
     */
    public static String getXtCodeByYhCode(String yhCode) {
        for (SbsxxzSbztCodeEnums value : values()) {
            if (value.yhCode.equals(yhCode)) {
                return value.xtCode;
            }
        }
        return null;
    }
}
