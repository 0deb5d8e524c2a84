/*
 * Keeps the taxpayer credit-level records in step with the taxpayer-entity data held by the remote
 * "TaxcMainCreditMService" service. For the records, it sends org id, year, level and score to the
 * service's "compare" or "cover" method. The service's per-record results come back in a list,
 * which is matched to the records by position. Each result is turned into status fields, and the
 * records are then saved. The "WithDefaultFilter" entry points first reload the records by id,
 * keeping only those in a suitable status. They then drop any record whose org the current user
 * lacks permission for. They log any exception instead of passing it on.
 */
package kd.taxc.tsate.business.creditlevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.taxc.tsate.common.util.ExceptionUtil;

/**
 * 纳税人信用等级业务：与纳税主体信息进行差异对比，并更新纳税主体信息
 *
 */

public class TaxCreditLevelBusiness {


    /**
     * Form entity whose records are loaded and saved here; it is also the entity name given to the
     * permission check.
     */
    private static final String ENTITY_NAME = "tsate_credit_level_list";
    /**
     * Keys read from each result map returned by the remote service, and keys written into each
     * parameter map sent to it.
     */
    private static final String KEY_COMPARERESULT = "compareresult";
    private static final String KEY_COMPAREMSG = "comparemsg";
    private static final String KEY_COVERRESULT = "coverresult";
    private static final String KEY_COVERMSG = "covermsg";
    private static final String KEY_YEAR = "year";
    private static final String KEY_LEVEL = "creditlevel";
    private static final String KEY_SCORE = "ratingscore";
    // 差异对比权限项
    private static final String PERM_DIFF_ID = "3YVB/B8UZG/P";
    // 更新纳税主体信息权限项
    private static final String PERM_UPDATE_ID = "3YVB3XGYWQEF";

    /**
     * Used by the entry points to log empty inputs, count mismatches and caught exceptions.
     */
    private static Log logger = LogFactory.getLog(TaxCreditLevelBusiness.class);


    /**
     * 信用评级差异对比，返回对比结果列表
     * @param creditLevelObjects 初始信用评级
     * @return 对比结果列表
     */
    public static List<Map<String, Object>> compare(DynamicObject[] creditLevelObjects){
        // Records whose org the user cannot run the difference comparison for are removed before
        // any parameters are built.
        creditLevelObjects = getHasPermissionData(creditLevelObjects, PERM_DIFF_ID);
        List<Map<String, Object>> compareResultList = null;
        List<DynamicObject> list = Arrays.asList(creditLevelObjects);
        List<Map<String, Object>> paramList =  list.stream().map(creditLevel -> {
            Map<String, Object> map = new HashMap<>();
            // Every record must carry a loaded "org" reference; its id tells the service which
            // taxpayer entity to compare against.
            map.put("orgid", creditLevel.getDynamicObject("org").getLong("id"));
            map.put(KEY_YEAR, creditLevel.getInt("evaluationyear"));
            map.put(KEY_LEVEL, creditLevel.getString("evaluationlevel"));
            map.put(KEY_SCORE, creditLevel.getString("evaluationscore"));
            return map;
        }).collect(Collectors.toList());

        // The returned list is expected to hold one result per parameter map, in the same order;
        // callers rely on that to match results by index.
        compareResultList = (List<Map<String,Object>>)DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxcMainCreditMService", "compare", new Object[]{paramList});
        return compareResultList;
    }

    /**
     * Writes comparison outcomes back onto the records and saves them; nothing is saved if the
     * service returns nothing or a different count.
     */
    public static void compareCredit(DynamicObject[] creditLevelObjects){
        // When the permission filter leaves no records, it returns null, and the method stops at
        // the check below.
        creditLevelObjects = getHasPermissionData(creditLevelObjects, PERM_DIFF_ID);
        // 1.初始信用等级为空或无数据
        if(creditLevelObjects == null || creditLevelObjects.length == 0){
            logger.info("纳税人信用等级差异对比--查询不到初始信用等级数据");
            return ;
        }

        List<Map<String, Object>> compareResultList = compare(creditLevelObjects);
        if(compareResultList == null || compareResultList.isEmpty()){
            logger.info("纳税人信用等级差异对比--信用等级信息或比对结果列表为空");
            return ;
        }

        // Results are paired with records by index only, so a count mismatch would attach outcomes
        // to the wrong records; the whole batch is skipped instead.
        if(creditLevelObjects.length!=compareResultList.size()){
            logger.info("纳税人信用等级差异对比--信用等级信息与对比结果列表数量不一致");
            return ;
        }

        // 4.遍历信用等级信息与对比结果列表,赋值给初始信用等级
        int count = 0;
        for (DynamicObject creditLevel : creditLevelObjects) {
            Map<String, Object> compareResult = compareResultList.get(count);
            String result = (String) compareResult.get(KEY_COMPARERESULT);
            // An entity with no matching data ("notexist") counts as a difference, so the record
            // stays open for updating. Any result other than the three known values is stored as a
            // failure together with the service's message.
            if ("diff".equals(result) || "notexist".equals(result)) {
                creditLevel.set("comparestatus", "diff");
                creditLevel.set("updatestatus", "undo");
                creditLevel.set("comparemsg", null);
            } else if ("nodiff".equals(result)) {
                creditLevel.set("comparestatus", "same");
                creditLevel.set("updatestatus", "without");
                creditLevel.set("comparemsg", null);
            } else {
                String msg = (String) compareResult.get(KEY_COMPAREMSG);
                creditLevel.set("comparestatus", "fail");
                creditLevel.set("updatestatus", "undo");
                creditLevel.set("comparemsg", msg);
            }
            count++;
        }
        // Saves the whole filtered batch in one call after all statuses are set.
        SaveServiceHelper.update(creditLevelObjects);

    }

    /**
     * Entry point for a run started by a download from the tax bureau: only the given records that
     * still need comparing are processed.
     */
    public static void compareCreditWithDefaultFilter(DynamicObject[] creditLevelObjects){
        try {
            // 1.初始信用等级为空或无数据
            if (creditLevelObjects == null || creditLevelObjects.length == 0) {
                logger.info("税局下载触发纳税人信用等级差异对比--无初始信用等级数据");
                return;
            }

            //2.根据条件过滤：差异对比状态为undo或fail，且更新状态为undo。
            List<Long> ids = new ArrayList<>(creditLevelObjects.length);
            for (DynamicObject creditLevel : creditLevelObjects) {
                ids.add(creditLevel.getLong("id"));
            }
            // Filters are combined with AND: an id from the input, a comparison status of "undo"
            // or "fail", and an update status of "undo". For example, a record already marked
            // "same" is not reloaded.
            QFilter filter1 = new QFilter("id", "in",ids);
            QFilter filter2 = new QFilter("comparestatus", "in", new String[]{"undo", "fail"});
            QFilter filter3 = new QFilter("updatestatus", "=", "undo");
            DynamicObject[] objs = BusinessDataServiceHelper.load(ENTITY_NAME,
                    "id,comparestatus,comparemsg,updatemsg,updatestatus,evaluationyear,evaluationscore,evaluationlevel,org.id,org.name",
                    new QFilter[]{filter1, filter2, filter3});
            logger.info("税局下载触发纳税人信用等级差异对比-objs "+(objs==null?"null":objs.length));
            // When no org passes, the filter returns an empty array, which compareCredit treats as
            // empty and ignores.
            objs = getHasPermissionData(objs, PERM_DIFF_ID);
            if(objs == null || objs.length == 0){
                logger.info("税局下载触发纳税人信用等级差异对比--无公司具有差异对比权限");
            }
            compareCredit(objs);
        }catch (Exception e) {
            logger.error("税局下载触发纳税人信用等级差异对比失败" + ExceptionUtil.toString(e));
        }
    }


    /**
     * 更新纳税主体信息(返回结果列表)
     * @param creditLevelObjects
     * @return
     */
    public static List<Map<String, Object>> cover(DynamicObject[] creditLevelObjects){
        List<Map<String, Object>> compareResultList = null;
        List<DynamicObject> list = Arrays.asList(creditLevelObjects);
        List<Map<String, Object>> paramList =  list.stream().map(creditLevel -> {
            Map<String, Object> map = new HashMap<>();
            map.put("orgid", creditLevel.getDynamicObject("org").getLong("id"));
            map.put(KEY_YEAR, creditLevel.getInt("evaluationyear"));
            map.put(KEY_LEVEL, creditLevel.getString("evaluationlevel"));
            map.put(KEY_SCORE, creditLevel.getString("evaluationscore"));
            return map;
        }).collect(Collectors.toList());
        // Sends the same parameter shape as compare, but to the service's "cover" method, which
        // updates the taxpayer entity data.
        compareResultList = (List<Map<String,Object>>)DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxcMainCreditMService", "cover", new Object[]{paramList});
        return compareResultList;
    }

    /**
     * Writes update outcomes onto the records by index and saves them; an empty input, an empty
     * result list or a count mismatch leaves the records untouched.
     */
    public static void updateTaxMainInfo(DynamicObject[] creditLevelObjects){
        if(creditLevelObjects == null || creditLevelObjects.length == 0){
            return ;
        }

        List<Map<String, Object>> updateResultList = cover(creditLevelObjects);
        if(updateResultList == null || updateResultList.isEmpty()){
            return ;
        }

        if(creditLevelObjects.length!=updateResultList.size()){
            return ;
        }

        // 遍历信用等级信息与更新结果列表,赋值给初始信用等级
        int count = 0;
        for (DynamicObject creditLevel : creditLevelObjects) {
            Map<String, Object> compareResult = updateResultList.get(count);
            String result = (String) compareResult.get(KEY_COVERRESULT);
            // "success" marks the record as updated, and "noneed" marks it as needing no update.
            // Anything else is a failure, with the service's cover message kept on the record for
            // display.
            if ("success".equals(result)){
                creditLevel.set("updatestatus", "updated");
                creditLevel.set("updatemsg", null);
            }  else if ("noneed".equals(result)) {
                creditLevel.set("updatestatus", "without");
                creditLevel.set("updatemsg", null);
            } else {
                String msg = (String) compareResult.get(KEY_COVERMSG);
                creditLevel.set("updatestatus", "fail");
                creditLevel.set("updatemsg", msg);
            }
            count++;
        }
        SaveServiceHelper.update(creditLevelObjects);
    }

    /**
     * Entry point for updating entity data after a download: only records found to differ and not
     * yet updated (or whose update failed) are sent to cover.
     */
    public static void updateTaxMainInfoWithDefaultFilter(DynamicObject[] creditLevelObjects){
        try {
            // 1.初始信用等级为空或无数据
            if(creditLevelObjects == null || creditLevelObjects.length == 0){
                return ;
            }

            //2.根据条件过滤：差异对比状态为diff，且更新状态为undo或fail。
            List<Long> ids = new ArrayList<>(creditLevelObjects.length);
            for (DynamicObject creditLevel : creditLevelObjects) {
                ids.add(creditLevel.getLong("id"));
            }
            // The filters are combined with AND: an id from the input, a comparison status of
            // "diff", and an update status of "undo" or "fail".
            QFilter filter1 = new QFilter("id", "in",ids);
            QFilter filter3 = new QFilter("comparestatus", "=", "diff");
            QFilter filter2 = new QFilter("updatestatus", "in", new String[]{"undo", "fail"});

            DynamicObject[] objs  = BusinessDataServiceHelper.load(ENTITY_NAME,
                    "id,comparestatus,comparemsg,updatestatus,updatemsg,evaluationyear,evaluationscore,evaluationlevel,org.id,org.name",
                    new QFilter[]{filter1, filter2, filter3});
            logger.info("更新纳税主体信息-objs "+(objs==null?"null":objs.length));
            // 3.过滤有权限的公司
            objs = getHasPermissionData(objs, PERM_UPDATE_ID);
            if(objs == null || objs.length == 0){
                logger.info("更新纳税主体信息--无公司具有更新纳税主体信息权限");
            }
            updateTaxMainInfo(objs);
        } catch (Exception e) {
            logger.error("税局下载触发纳税人信用等级更新纳税主体信息失败"+ExceptionUtil.toString(e));
        }
    }


    /**
     * 获取初始信用等级中有权限的公司
     * @param creditLevelObjects
     * @param permId
     * @return
     */
    public static DynamicObject[] getHasPermissionData(DynamicObject[] creditLevelObjects, String permId){
        // Returns null, not an empty array, for empty input; callers check for both.
        if(creditLevelObjects == null || creditLevelObjects.length == 0) {
            logger.info("税局下载触发纳税人信用等级差异对比--查询不到初始信用等级数据");
            return null;
        }

        // 1.过滤有权限的公司
        List<DynamicObject> creditLevelList = Arrays.asList(creditLevelObjects);
        // Collecting org ids into a set means one permission call per distinct org. For example,
        // records for orgs A, A and B need two checks.
        Set<Long> orgIds = creditLevelList.stream().map(creditLevel -> creditLevel.getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
        String appId =  AppMetadataCache.getAppInfo("tsate").getId();
        Long userId = UserServiceHelper.getCurrentUserId();
        Map<Long, Boolean> hasPermissionMap = new HashMap<>();
        for (Long orgid : orgIds) {
            hasPermissionMap.put(orgid,
                    PermissionServiceHelper.checkPermission(userId,
                            orgid,
                            appId,
                            ENTITY_NAME, permId) == 1);
        }
        // Input order is kept, which keeps records and remote results aligned later. An org
        // missing from the map counts as not permitted.
        List<DynamicObject> filteredList = creditLevelList.stream()
                .filter(creditLevel -> hasPermissionMap.getOrDefault(creditLevel.getDynamicObject("org").getLong("id"), false))
                .collect(Collectors.toList());
        DynamicObject[] filteredArray = filteredList.toArray(new DynamicObject[0]);
        return filteredArray;
    }

}
