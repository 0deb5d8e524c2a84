/*
 * Carries the connection details for one CMS request. The address, app and account details are
 * fixed at construction, while the business code and token start as null and are filled in later
 * through their setters.
 */
package kd.taxc.tsate.common.api.cms;

/**
 * 版云（CMS）接口请求的基础信息：地址、应用、账号、业务编码与令牌。
 */
public class CmsBaseApiVo {

    private String baseUrl;
    private String appId;
    private String userName;
    private String pwd;
    private String bizCode;
    private String token;

    /**
     * Sets only the four connection fields. Callers must call setBizCode and setToken before any
     * code reads them.
     */
    public CmsBaseApiVo(String baseUrl, String appId, String userName, String pwd) {
        this.baseUrl = baseUrl;
        this.appId = appId;
        this.userName = userName;
        this.pwd = pwd;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getAppId() {
        return appId;
    }

    public String getUserName() {
        return userName;
    }

    public String getPwd() {
        return pwd;
    }

    public String getBizCode() {
        return bizCode;
    }

    public void setBizCode(String bizCode) {
        this.bizCode = bizCode;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
