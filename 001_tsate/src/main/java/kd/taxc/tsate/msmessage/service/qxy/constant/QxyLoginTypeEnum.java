/*
 * Translates the system's login method codes into the login type codes the platform expects. Each
 * constant pairs the two codes; getQxyDlfsCode performs the lookup.
 */
package kd.taxc.tsate.msmessage.service.qxy.constant;

/**
 * 平台登录类型枚举类
 *
 */

public enum QxyLoginTypeEnum {
    //验证码登录
    YZMDL("1", "5"),
    //用户名密码登录
    YHMMMDL("2", "2"),
    //财务负责人登录
    CWFZR("7", "9"),
    //办税员 登录
    BSY("8", "11");

    //系统登录方式类型
    private String sysCode;
    //平台接口登录类型
    private String qxyCode;

     QxyLoginTypeEnum(String sysCode, String qxyCode) {
        this.sysCode=sysCode;
        this.qxyCode=qxyCode;
    }


    public String getSysCode() {
        return sysCode;
    }

    public String getQxyCode() {
        return qxyCode;
    }

    /**
     * Example: system code "7" returns "9" and "8" returns "11"; an unlisted or null code returns
     * an empty string.
     */
    public static String getQxyDlfsCode(String sysCode){
        for (QxyLoginTypeEnum enums:QxyLoginTypeEnum.values()) {
            if (enums.getSysCode().equals(sysCode)){
                return enums.getQxyCode();
            }
        }
        return "";
    }



}
