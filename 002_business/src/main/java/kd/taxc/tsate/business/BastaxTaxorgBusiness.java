/*
 * Resolves organization ids and tax data for the tsate app by combining permission lookups,
 * organization lists and tax service helper calls. getHasPremOrgIds yields the organizations a
 * user may see, which can then be narrowed with queryIsTaxpayerAndCheckedOrgIds. Most lookups turn
 * a failed TaxResult into an exception through ServiceHelperBaseUtils.checkTaxResultAndThrowEx,
 * while queryTaxTypesEnableStatus instead returns an empty map. getByIds and getByNumber query
 * bastax_taxorg directly, with optional taxpayer and status filters.
 */
package kd.taxc.tsate.business;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineBusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.tsate.common.helper.OrgServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.PermissionUtils;
import kd.taxc.tsate.common.util.servicehelperutils.ServiceHelperBaseUtils;

import org.apache.commons.collections.CollectionUtils;

public class BastaxTaxorgBusiness {
    /**
     * Application number passed to the permission lookup, so the permissions read are those of
     * this app.
     */
    private static final String APP_NUMBER = "tsate";

    /**
     * 获取传入账号转授权信息后的组织
     *
     * @param entityId：     应用标识
     * @param userId：       账号ID
     * @param permissionCtl: 控制关系
     * @return 账号转授权后的组织集合
     */
    public static List<Long> getHasPremOrgIds(String entityId, Long userId, String permissionCtl) {
        //当账号为空时获取RequestContext，默认当前登录账号
        if (StringUtils.isBlank(userId)) {
            // With no user given, the user of the current request is used.
            userId = RequestContext.get().getCurrUserId();
        }
        //获取传入账号转授权信息后的组织集
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgsByUserId(APP_NUMBER, entityId, permissionCtl, userId);
        List<Long> orgList = new ArrayList<>();
        //判断是否具有所有组织权限
        if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
            orgList = hasPermOrgResult.getHasPermOrgs();
        } else {
            //返回所有启用状态组织id
            DynamicObjectCollection objs = OrgServiceHelper.getOrgLists();
            if (!CollectionUtils.isEmpty(objs)) {
                // If no organizations come back, the method returns the empty list made earlier
                // rather than null.
                orgList = objs.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
            }
        }
        return orgList;
    }

    /**
     * 获取申报主表中符合条件的组织
     *
     * @param orgIds ： 组织集合
     * @return ： 申报主表中符合条件的组织集
     */
    public static List<Long> queryIsTaxpayerAndCheckedOrgIds(List<Long> orgIds) {
        // A null or empty input returns null rather than an empty list, so callers must check for
        // null.
        if (CollectionUtils.isEmpty(orgIds)) {
            return null;
        }
        TaxResult<List<Long>> result = TaxcMainDataServiceHelper.queryTaxcMainOrgIdByOrgIdAndIsTaxpayer(orgIds);
        // Throws when the service result reports failure, so getData below is only read from a
        // successful result.
        ServiceHelperBaseUtils.checkTaxResultAndThrowEx(result);
        return result.getData();
    }

    /**
     * 获取申报组织一只纳税人信息
     *
     * @param orgId
     * @return 纳税信息
     */
    public static DynamicObject queryTaxcOrgInfoByOrgId(Long orgId) {
        if (orgId == null) {
            return null;
        }
        TaxResult<DynamicObject> result = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(orgId);
        ServiceHelperBaseUtils.checkTaxResultAndThrowEx(result);
        if (result.getData() == null) {
            return null;
        }
        // Taxpayer rows sit in the entryentity entry collection; only the first row is returned,
        // and null when there are none.
        DynamicObjectCollection taxOrgs = result.getData().getDynamicObjectCollection("entryentity");
        //默认获取一只纳税人信息
        return CollectionUtils.isEmpty(taxOrgs) ? null : taxOrgs.get(0);
    }

    /**
     * 获取组织对应主表中的全国征管局
     *
     * @param orgId 组织
     * @return 征管局
     */
    public static Long queryTopTaxauthorityByOrgId(Long orgId) {
        if (orgId == null) {
            return null;
        }
        // As above, a failed result throws instead of returning null.
        TaxResult<Long> result = TaxcCombineBusinessDataServiceHelper.queryTopTaxauthorityByOrgId(orgId);
        ServiceHelperBaseUtils.checkTaxResultAndThrowEx(result);
        return result.getData();
    }

    /**
     * 纳税组织查询,可传入是否纳税人和组织状态.
     *
     * @param orgids
     * @param isTaxPayer 是否纳税企业,为null时则不判断此项.
     * @param enableOrg  是否启用状态组织,为null时则不判断此项.
     * @return 组织信息
     */
    public static DynamicObjectCollection getByIds(Collection<Long> orgids, Boolean isTaxPayer, Boolean enableOrg) {
        // Both optional flags compare against the strings "1" and "0"; for example
        // isTaxPayer=false adds istaxpayer = "0", and a null flag adds no condition.
        QFilter qFilter = new QFilter("id", QCP.in, orgids);
        if (isTaxPayer != null) {
            qFilter.and(new QFilter("istaxpayer", QCP.equals, isTaxPayer ? "1" : "0"));
        }
        if (enableOrg != null) {
            qFilter.and(new QFilter("status", QCP.equals, enableOrg ? "1" : "0"));//启用状态earth_org_status
        }
        // Selects every field of bastax_taxorg plus the linked organization number, so rows carry
        // org.number alongside the tax organization fields.
        StringBuilder filds = new StringBuilder(MetadataUtil.getAllFieldString("bastax_taxorg"));
        filds.append(",org.number");
        DynamicObjectCollection collections = QueryServiceHelper.query("bastax_taxorg", filds.toString(), new QFilter[]{qFilter});
        return collections;
    }

    /**
     * Same query as getByIds, but matches organizations by org.number instead of id.
     */
    public static DynamicObjectCollection getByNumber(Collection<String> numbers, Boolean isTaxPayer, Boolean enableOrg) {
        QFilter qFilter = new QFilter("org.number", QCP.in, numbers);
        if (isTaxPayer != null) {
            qFilter.and(new QFilter("istaxpayer", QCP.equals, isTaxPayer ? "1" : "0"));
        }
        if (enableOrg != null) {
            qFilter.and(new QFilter("status", QCP.equals, enableOrg ? "1" : "0"));//启用状态earth_org_status
        }
        StringBuilder filds = new StringBuilder(MetadataUtil.getAllFieldString("bastax_taxorg"));
        filds.append(",org.number");
        DynamicObjectCollection collections = QueryServiceHelper.query("bastax_taxorg", filds.toString(), new QFilter[]{qFilter});
        return collections;
    }

    /**
     * 根据组织id查询大小类下各税种的启用状态
     *
     * @param orgIds 组织id
     */
    public static TaxResult<Map<Long, Map<String, Boolean>>> queryTaxTypeEnableByOrgIds(List<Long> orgIds) {
        return TaxcMainDataServiceHelper.isTaxcMainCategoryEnableByOrgIds(orgIds);
    }

    /**
     * 根据组织id查询各组织下启用的大小类税种
     *
     * @param orgIds:组织ID(不可为null或0)
     * @param taxTypes：按照大小类+ "_" +子类 如：zzs_ybjsf
     * @return 启用的税种
     */
    public static Map<Long, Boolean> queryTaxTypesEnableStatus(List<Long> orgIds, String taxTypes) {
        TaxResult<Map<Long, Map<String, Boolean>>> result = queryTaxTypeEnableByOrgIds(orgIds);
        Map<Long, Boolean> statusMap = new HashMap<>(32);
        // A failed result is not thrown here; the method then returns an empty map.
        if (ServiceHelperBaseUtils.checkTaxResult(result)) {
            Map<Long, Map<String, Boolean>> data = result.getData();
            for (Map.Entry<Long, Map<String, Boolean>> entry : data.entrySet()) {
                Long key = entry.getKey();
                Map<String, Boolean> value = entry.getValue();
                // taxTypes is a comma list such as "zzs_ybjsf,qysds"; each organization gets true
                // only if every listed type is enabled.
                String[] types = taxTypes.split(",");
                Boolean flag = Boolean.TRUE;
                for (String type : types) {
                    if (!flag) {
                        break;
                    }
                    Boolean enable = value.get(type);
                    // A missing key counts as disabled: with taxTypes "zzs_ybjsf,qysds" and a map
                    // holding only zzs_ybjsf=true, flag becomes false at qysds, and the next type,
                    // if any, ends the loop.
                    flag = flag && EmptyCheckUtils.isNotEmpty(enable) && enable;
                }
                statusMap.put(key, flag);
            }
        }
        return statusMap;
    }

    /**
     * 根据税局ID获取name
     */
    public static String getTaxOrganNameById(Long taxOrganId) {
        // Looks up the tax authority by id and reads only its name; when no row matches, an empty
        // string is returned instead of null.
        DynamicObject organById = QueryServiceHelper.queryOne("bastax_taxorgan", "name", new QFilter("id", QCP.equals, taxOrganId).toArray());
        if (EmptyCheckUtils.isNotEmpty(organById)) {
            return organById.getString("name");
        }
        return "";
    }
}
