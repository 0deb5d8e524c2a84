/*
 * Resolves the organisations where a user holds a permission item on an entity, and checks
 * permission in the current organisation. The overloads funnel into getAllPermOrgsByUserId,
 * filling the app from the view (falling back to DEFAULT_APP), the user from RequestContext and,
 * when absent, the item VIEW_PERM_ITEM. App numbers are turned into app ids through getAppId.
 */
package kd.taxc.tsate.common.util;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 功能权限工具：取用户有权限的组织、校验当前组织的功能权限。
 */
public class PermissionUtils {

    /** 查询权限项 */
    public static final String VIEW_PERM_ITEM = "47150e89000000ac";

    /**
     * Used when the view's show parameter carries a blank app id.
     */
    private static final String DEFAULT_APP = "tsate";

    /**
     * 当前用户对页面实体有查询权限的组织
     */
    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        // The entity checked is the view's own entity.
        return getAllPermOrgs(view, view.getEntityId(), VIEW_PERM_ITEM);
    }

    /**
     * 当前用户对指定实体、权限项有权限的组织，应用取页面所属应用
     */
    public static HasPermOrgResult getAllPermOrgs(IFormView view, String entityNumber, String permItemId) {
        String app = view.getFormShowParameter().getAppId();
        return getAllPermOrgs(StringUtils.isBlank(app) ? DEFAULT_APP : app, entityNumber, permItemId);
    }

    /**
     * 当前用户对指定应用、实体、权限项有权限的组织
     */
    public static HasPermOrgResult getAllPermOrgs(String appNumber, String entityNumber, String permItemId) {
        return getAllPermOrgsByUserId(appNumber, entityNumber, permItemId, RequestContext.get().getCurrUserId());
    }

    /**
     * 指定用户对指定应用、实体、权限项有权限的组织
     */
    public static HasPermOrgResult getAllPermOrgsByUserId(String appNumber, String entityNumber, String permItemId, Long userId) {
        return PermissionServiceHelper.getAllPermOrgs(userId, getAppId(appNumber), entityNumber, permItemId);
    }

    /**
     * 当前用户在当前组织是否有指定应用、实体、权限项的权限
     */
    public static Boolean checkPermission(String appNumber, String entityNumber, String permItemId) {
        RequestContext ctx = RequestContext.get();
        int result = PermissionServiceHelper.checkPermission(ctx.getCurrUserId(), ctx.getOrgId(), getAppId(appNumber),
                entityNumber, permItemId);
        // Only a result of 1 counts as permitted; any other value gives false.
        return result == 1;
    }

    private static String getAppId(String appNumber) {
        // Converts the app number into the app id that the permission service calls take.
        return AppMetadataCache.getAppInfo(appNumber).getId();
    }
}
