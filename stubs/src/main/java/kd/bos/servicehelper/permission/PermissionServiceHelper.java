/*
 * Permission depends only on whether the org exists. User, app, entity and permission item are
 * ignored, unlike the platform, which checks granted rights.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 替身：苍穹平台权限服务 kd.bos.servicehelper.permission.PermissionServiceHelper。
 * 替身没有授权数据：用户对库里（bos_org）的每个组织都有一切功能权限，对库里没有的组织没有权限。
 */
public class PermissionServiceHelper {

    /** 功能权限校验：组织在库里返回 1，否则 0 */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{new QFilter("id", "=", orgId)});
        return org != null ? 1 : 0;
    }

    /** 有权组织：全部组织有权，列表为库里全部组织的 ID */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null)) {
            ids.add(org.getLong("id"));
        }
        return new HasPermOrgResult(true, ids);
    }
}
