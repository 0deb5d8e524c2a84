/*
 * Holds the API connection settings and two feature switches read from the parameter entity named
 * above. It is a set of plain fields with getters and setters and does no validation.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

/**
 * 企享云接口配置（tsate_param_setting：qxy_api_host、qxy_app_key、qxy_app_secret、qxy_direct_declare、qxy_cbzldm_config）
 */
public class QxyConfig {

    /**
     * Stored as given; no trailing-slash or format check happens here.
     */
    private String apiHost;

    private String appKey;

    /**
     * Paired with appKey and returned unchanged by its getter.
     */
    private String appSecret;

    /** 是否直接申报 */
    private boolean directDeclare;

    /** 是否覆盖会计制度（财报种类代码配置） */
    private boolean cbzldmConfig;

    public String getApiHost() {
        return apiHost;
    }

    public void setApiHost(String apiHost) {
        this.apiHost = apiHost;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    /**
     * Both boolean switches are primitives, so they read false until a setter is called.
     */
    public boolean isDirectDeclare() {
        return directDeclare;
    }

    public void setDirectDeclare(boolean directDeclare) {
        this.directDeclare = directDeclare;
    }

    public boolean isCbzldmConfig() {
        return cbzldmConfig;
    }

    public void setCbzldmConfig(boolean cbzldmConfig) {
        this.cbzldmConfig = cbzldmConfig;
    }
}
