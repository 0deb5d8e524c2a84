/*
 * Maps the last segment of a CMS request address to the API code used to route the call. Each
 * constant holds one path segment and its code, and valueOfApiCode looks up a code by segment.
 */
package kd.taxc.tsate.common.api.cms;

/**
 * 版云（CMS）接口地址末段与集成云 API 编码的对应关系。
 * 编码沿用其它渠道 script_&lt;渠道&gt;_&lt;接口&gt; 的命名方式。
 */
public enum CmsApiIscEnum {

    AUTHORIZATION("Authorization", "script_cms_authorization"),
    COMMON_SERVICE("CommonService", "script_cms_commonservice");

    private String path;
    private String apiCode;

    CmsApiIscEnum(String path, String apiCode) {
        this.path = path;
        this.apiCode = apiCode;
    }

    public String getPath() {
        return path;
    }

    public String getApiCode() {
        return apiCode;
    }

    /**
     * 根据请求地址最后一段取集成云 API 编码
     *
     * @param path 地址末段，如 Authorization、CommonService
     * @return API 编码，未配置时为 null
     */
    public static String valueOfApiCode(String path) {
        // The comparison is exact and case-sensitive, so "authorization" in lower case does not
        // match AUTHORIZATION and returns null.
        for (CmsApiIscEnum item : values()) {
            if (item.path.equals(path)) {
                return item.apiCode;
            }
        }
        return null;
    }
}
