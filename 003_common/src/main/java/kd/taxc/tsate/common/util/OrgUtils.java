/*
 * Builds organisation option lists for list filters. queryOrgListForInitOrgComboItems gathers
 * permitted org ids across several entities through PermissionUtils, queries bos_org for them and
 * returns id, number and name maps. getComboItems turns those maps into combo items, so the first
 * method's output feeds the second.
 */
package kd.taxc.tsate.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 列表组织过滤下拉的组织数据。
 */
public class OrgUtils {

    /**
     * 当前用户对各实体有权限的启用组织
     *
     * @see #queryOrgListForInitOrgComboItems(IFormView, String[], String, QFilter, Boolean)
     */
    public static List<Map<String, String>> queryOrgListForInitOrgComboItems(IFormView view, String[] entityNumbers,
                                                                           String permItemId, QFilter orgFilter) {
        // Passing TRUE restricts results to enabled organisations.
        return queryOrgListForInitOrgComboItems(view, entityNumbers, permItemId, orgFilter, Boolean.TRUE);
    }

    /**
     * 当前用户对各实体有权限的组织（各实体权限组织的并集），每项含 id、number、name
     *
     * @param view          页面，用于取所属应用
     * @param entityNumbers 校验权限的实体
     * @param permItemId    权限项，为空时为查询权限
     * @param orgFilter     附加的组织过滤，可为空
     * @param onlyEnable    是否只取启用的组织
     */
    public static List<Map<String, String>> queryOrgListForInitOrgComboItems(IFormView view, String[] entityNumbers,
                                                                           String permItemId, QFilter orgFilter, Boolean onlyEnable) {
        // A blank permission item falls back to VIEW_PERM_ITEM.
        String permItem = StringUtils.isBlank(permItemId) ? PermissionUtils.VIEW_PERM_ITEM : permItemId;
        boolean allOrg = false;
        Set<Long> orgIds = new LinkedHashSet<>(16);
        // entityNumbers must not be null; an entity whose permission result is null is skipped.
        for (String entityNumber : entityNumbers) {
            HasPermOrgResult permOrgs = PermissionUtils.getAllPermOrgs(view, entityNumber, permItem);
            if (permOrgs == null) {
                continue;
            }
            // All-organisation permission on any one entity ends the loop, and the ids gathered so
            // far are then not used because no id filter is added.
            if (permOrgs.hasAllOrgPerm()) {
                allOrg = true;
                break;
            }
            // The set merges ids across entities without duplicates: {1, 2} and {2, 3} give {1, 2,
            // 3}.
            orgIds.addAll(permOrgs.getHasPermOrgs());
        }
        List<Map<String, String>> orgList = new ArrayList<>(16);
        // With no permitted organisation at all, an empty list is returned without querying.
        if (!allOrg && orgIds.isEmpty()) {
            return orgList;
        }
        List<QFilter> filters = new ArrayList<>(3);
        if (!allOrg) {
            filters.add(new QFilter("id", "in", new ArrayList<>(orgIds)));
        }
        // A null onlyEnable is treated like false.
        if (Boolean.TRUE.equals(onlyEnable)) {
            filters.add(new QFilter("enable", "=", "1"));
        }
        if (orgFilter != null) {
            filters.add(orgFilter);
        }
        // With all-organisation permission, onlyEnable false and no orgFilter, the filter array is
        // empty and no condition restricts the rows.
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_org", "id,number,name",
                filters.toArray(new QFilter[0]));
        for (DynamicObject row : rows) {
            Map<String, String> org = new HashMap<>(4);
            // Values are read as strings, so the id is the text form of the organisation id.
            org.put("id", row.getString("id"));
            org.put("number", row.getString("number"));
            org.put("name", row.getString("name"));
            orgList.add(org);
        }
        return orgList;
    }

    /**
     * 组织下拉项：显示名称，值为组织 id
     */
    public static List<ComboItem> getComboItems(List<Map<String, String>> orgList) {
        // A null list gives an empty result.
        List<ComboItem> items = new ArrayList<>(orgList == null ? 0 : orgList.size());
        if (orgList != null) {
            for (Map<String, String> org : orgList) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(org.get("name")));
                // The caption is the organisation name and the value is the id string; number is
                // not used.
                item.setValue(org.get("id"));
                items.add(item);
            }
        }
        return items;
    }
}
