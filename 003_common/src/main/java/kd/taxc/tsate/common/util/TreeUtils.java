/*
 * Queries bos_org for the id, number and name of the organisations a permission result allows,
 * optionally only enabled ones.
 */
package kd.taxc.tsate.common.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织树工具。
 */
public class TreeUtils {

    /**
     * 有权限的组织（id、number、name）；有全部组织权限时返回全部组织
     *
     * @param permOrgs   权限组织
     * @param onlyEnable 是否只取启用的组织
     */
    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult permOrgs, boolean onlyEnable) {
        QFilter filter = null;
        // A null result or all-organisation permission adds no id filter, so every organisation
        // qualifies apart from the enable condition.
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            filter = new QFilter("id", "in", permOrgs.getHasPermOrgs());
        }
        if (onlyEnable) {
            QFilter enable = new QFilter("enable", "=", "1");
            // Both conditions are joined with and; with neither, an empty filter array is passed
            // and no condition is applied.
            filter = filter == null ? enable : filter.and(enable);
        }
        return QueryServiceHelper.query("bos_org", "id,number,name",
                filter == null ? new QFilter[0] : new QFilter[]{filter});
    }
}
