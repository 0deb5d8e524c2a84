/*
 * Holds the Guangxi application id and key. The key is the application key that
 * Identification.genToken and TechContent.genSign take as input.
 */
package kd.taxc.tsate.msmessage.service.gxdzsj.bean;

/**
 * 广西电子税局应用配置（tsate_param_setting：gxdzsj_appid、gxdzsj_appsecret）
 */
public class SjSysConfig {

    /** 应用id */
    private String appid;

    /** 应用密钥 */
    private String key;

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
