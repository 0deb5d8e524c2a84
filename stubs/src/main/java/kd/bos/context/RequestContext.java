package kd.bos.context;

import java.util.UUID;

/**
 * 替身：苍穹平台请求上下文 kd.bos.context.RequestContext：当前用户、组织、租户。
 * 替身进程里只有一个上下文（各线程共用）；启动器可用 {@link #set(RequestContext)} 或各 setter 换成数据里的用户与组织。
 * 默认值：用户 1 / administrator，组织 1，租户与账套 standin。
 */
public class RequestContext {

    private static volatile RequestContext current = new RequestContext();

    private long userId = 1L;
    private String userName = "administrator";
    private long orgId = 1L;
    private String tenantId = "standin";
    private String accountId = "standin";
    private String traceId = UUID.randomUUID().toString().replace("-", "");

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    /** 当前用户 ID（字符串形式，调用方自行 parseLong） */
    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTraceId() {
        return traceId;
    }
}
