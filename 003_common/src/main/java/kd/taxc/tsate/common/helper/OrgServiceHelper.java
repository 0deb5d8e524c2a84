/*
 * Runs one query on bos_org filtered on enable = 1 and returns id, number and name for every
 * matching organization, with no paging.
 */
package kd.taxc.tsate.common.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织查询。
 */
public class OrgServiceHelper {

    /**
     * 所有启用的组织（id、number、name）
     */
    public static DynamicObjectCollection getOrgLists() {
        return QueryServiceHelper.query("bos_org", "id,number,name", new QFilter[]{new QFilter("enable", "=", "1")});
    }
}
