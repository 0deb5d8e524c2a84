/*
 * Translates the system's identity type codes into the platform's identity type names.
 * getQxySflxCode performs the lookup by system code.
 */
package kd.taxc.tsate.msmessage.service.qxy.constant;

/**
 * 身份类型枚举类
 *
 */

public enum QxySflxEnum {
    //法定代表人
    FDDBR("2", "FDDBR"),
    //财务负责人
    CWFZR("0", "CWFZR"),
    //办税员
    BSY("1", "BSY"),
    //其他人员
    QTRY("5", "QTRY"),
    //非办税人
    FBSR("3", "FBSR"),
    //购票员
    GPY("4", "GPY");


    //系统身份类型
    private String sysCode;

    //平台身份类型
    private String qxyCode;

    QxySflxEnum(String sysCode, String qxyCode) {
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
     * Example: "0" returns "CWFZR" and "2" returns "FDDBR"; an unlisted or null code returns an
     * empty string.
     */
    public static String getQxySflxCode(String sysCode){
        for (QxySflxEnum sflxEnums:QxySflxEnum.values()) {
            if (sflxEnums.getSysCode().equals(sysCode)){
                return sflxEnums.getQxyCode();
            }
        }
        return "";
    }
}
