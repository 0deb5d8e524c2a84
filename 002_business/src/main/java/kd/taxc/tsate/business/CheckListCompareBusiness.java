/*
 * Compares checklist entries with data fetched by a per-tax rule, then stores a CompareResultEnum
 * code on each entry. compare queries the entries and runs check on each one, then updateChecklist
 * saves the result. check builds a context map from the entry and loads the rule's three JSON
 * configs into a new Fetcher. It runs the configured fetch steps, except for YHS and FCS, then
 * tests in order: status code validity, data existence, the compare conditions and the declare
 * status. The first failing test decides the result: the first two give NONE_COMPARE_DATA, the
 * last two give DIFF.
 */
package kd.taxc.tsate.business;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.business.checklist.CompareResultEnum;
import kd.taxc.tsate.business.checklist.SbjgEnum;
import kd.taxc.tsate.business.checklist.SbztEnum;
import kd.taxc.tsate.business.datafetch.Fetcher;
import kd.taxc.tsate.business.datafetch.params.CalCommand;
import kd.taxc.tsate.business.datafetch.params.FetchParam;
import kd.taxc.tsate.business.datafetch.params.FetchParamHelper;
import kd.taxc.tsate.business.datafetch.params.FetcherStep;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.TaxEnum;
import kd.taxc.tsate.common.enums.TaxPeriodType;
import kd.taxc.tsate.common.util.DateUtils;

/**
 * describe：核对清单比对工具
 *
 */
public class CheckListCompareBusiness {
    /**
     * Parent entity whose "checklist" collection holds the entries that are compared and updated.
     */
    private static final String TSATE_CHECKLIST_GROUP = "tsate_checklist_group";
    /**
     * Context keys under which getFetchConfig stores the rule's condition, data-exist and step
     * configs. checkFetcherCondition, checkExistData and exeFetchSteps read them back.
     */
    private static final String KEY_CONDITIONCOMMAND = "compareCommand";
    private static final String KEY_DATAEXISTMMAND = "dataexistCommand";
    private static final String KEY_STEPCOMMAND = "stepCommand";
    private static final String KEY_ZSXM = "zsxm";
    private static final String KEY_ZSXMID = "zsxmid";
    private static final String KEY_ZSPM = "zspm";
    private static final String KEY_ZSPMID = "zspmid";
    private static final String KEY_SBZT = "sbzt";
    private static final String KEY_SBJG = "sbjg";
    /**
     * Context key for fetched declare records; checkDelcareStatus uses the first record's
     * declarestatus in place of the default.
     */
    private static final String KEY_FETCH_DECLAREMAIN = "declaremain";
    /**
     * Declare results in this group only match the EDITING declare status in checkSbjg; a result
     * in neither group never matches.
     */
    private static SbjgEnum[] SBJG_NODECLARED = {SbjgEnum.WSBWDR, SbjgEnum.SWSB, SbjgEnum.WTX, SbjgEnum.WSB, SbjgEnum.TXSBB, SbjgEnum.WBS, SbjgEnum.DSB, SbjgEnum.YSBWDR};
    private static SbjgEnum[] SBJG_DECLARED = {SbjgEnum.YSB, SbjgEnum.YSBYDR, SbjgEnum.SBCG, SbjgEnum.YSBYJK, SbjgEnum.YSBWJK, SbjgEnum.YBS};
    /**
     * For these two taxes the fetch steps are skipped, and the declare status is looked up in the
     * property-and-behaviour tax declare main records.
     */
    private static List<Long> CCXWS_TAX_IDS = Arrays.asList(TaxEnum.YHS.getId(), TaxEnum.FCS.getId());
    /**
     * Declare status codes that count as a match when the entry's sbzt means not declared; only
     * "declared" matches a declared sbzt.
     */
    private static String[] KD_SBZT_NODECLARED = {"declaring", "importing", "declarefailed", "submitted", "editing"};
    private static String[] KD_SBZT_DECLARED = {"declared"};

    /**
     * 校验比对的核对清单是否符合比对数据要求
     *
     * @param entryIdList
     * @return
     */
    public static DynamicObjectCollection checkBeforCompare(List<Long> entryIdList) {
        // Limits the ids to entries whose compareresult is still COMPARING. An empty result means
        // none of them is mid-comparison, and the org columns let a caller name the affected
        // organisation.
        QFilter filter = new QFilter("checklist.id", "in", entryIdList);
        filter.and("checklist.compareresult", "=", CompareResultEnum.COMPARING.getCode());
        DynamicObjectCollection dyns = QueryServiceHelper.query(TSATE_CHECKLIST_GROUP, "checklist.id,org.name,org.id", new QFilter[]{filter});
        return dyns;
    }

    /**
     * 按核对清单数据ID集合进行核对清单比对
     *
     * @param entryIdList
     */
    public static void compare(List<Long> entryIdList) {
        // Each row is one entry; every entry is loaded and saved on its own by updateChecklist.
        DynamicObjectCollection dyns = qurySbsxData(entryIdList);
        for (DynamicObject obj : dyns) {
            CompareResultEnum compare = check(obj);
            Long entryId = obj.getLong("checklist.id");
            updateChecklist(entryId, compare);
        }
    }

    /**
     * 填充核对清单数据
     *
     * @param entryIds
     * @return
     */
    private static DynamicObjectCollection qurySbsxData(List<Long> entryIds) {
        QFilter filter = new QFilter("checklist.id", "in", entryIds);
        DynamicObjectCollection dyns = QueryServiceHelper.query(TSATE_CHECKLIST_GROUP,
                "id,org.id,checklist.id,checklist.sbsx,checklist.zsxm.name,checklist.zsxm.id,checklist.zspm.name,checklist.zspm.id,checklist.skssqq,checklist.skssqz,checklist.sbzt,checklist.sbjg",
                new QFilter[]{filter});
        return dyns;
    }

    /**
     * 核对清单数据核对。
     *
     * @param obj
     */
    private static CompareResultEnum check(DynamicObject obj) {
        Long orgId = obj.getLong("org.id");
        String zsxm = obj.getString("checklist.zsxm.name");
        Long zsxmId = obj.getLong("checklist.zsxm.id");
        String zspm = obj.getString("checklist.zspm.name");
        Long zspmId = obj.getLong("checklist.zspm.id");
        Date skssqq = obj.getDate("checklist.skssqq");
        Date skssqz = obj.getDate("checklist.skssqz");
        Long entryid = obj.getLong("checklist.id");
        String sbzt = obj.getString("checklist.sbzt");
        String sbjg = obj.getString("checklist.sbjg");
        // This map is what initContext receives, so its keys are the names the configured filters
        // and steps can see.
        Map<String, Object> map = new HashMap<>(8);
        map.put("orgid", orgId);
        map.put(KEY_ZSXM, zsxm);
        map.put(KEY_ZSPM, zspm);
        map.put(KEY_ZSXMID, zsxmId);
        map.put(KEY_ZSPMID, zspmId);
        map.put("skssqq", skssqq);
        map.put("skssqz", skssqz);
        map.put(KEY_SBZT, sbzt);
        map.put(KEY_SBJG, sbjg);
        // Without both period dates no period type can be derived, so the entry is left as having
        // nothing to compare.
        if (skssqq == null || skssqz == null) {
            return CompareResultEnum.NONE_COMPARE_DATA;
        }
        TaxPeriodType periodType = DateUtils.getTaxLimit3(skssqq, skssqz);
        map.put("periodtype", periodType.name());
        if (!checkDataValid(skssqq, skssqz)) {
            return CompareResultEnum.NONE_COMPARE_DATA;
        }
        // A new Fetcher per entry keeps one entry's fetched data out of the next one's comparison.
        Fetcher fetcher = new Fetcher();
        // No matching row in tsate_checklist_config means no rule, so the result is
        // NONE_COMPARE_DATA.
        if (!checkExistRule(fetcher, zsxmId, zspmId)) {
            return CompareResultEnum.NONE_COMPARE_DATA;
        }
        fetcher.initContext(map);
        if (!CCXWS_TAX_IDS.contains(zsxmId)) {
            exeFetchSteps(fetcher);
        }
        // An entry whose sbzt or sbjg is not a known code is treated as having no compare data
        // rather than as a difference.
        if (!checkStatusValid(fetcher)) {
            return CompareResultEnum.NONE_COMPARE_DATA;
        }
        if (!checkExistData(fetcher)) {
            return CompareResultEnum.NONE_COMPARE_DATA;
        }
        // Data exists, but a configured condition failed, so the entry differs.
        if (!checkFetcherCondition(fetcher)) {
            return CompareResultEnum.DIFF;
        }

        // Default used when nothing else supplies a status. checkDelcareStatus can still replace
        // it with a fetched declare record.
        String declareStatus = "editing";
        if (CCXWS_TAX_IDS.contains(zsxmId)) {
            //这些税种的申报状态依据财产和行为税申报主表单独获取
            declareStatus = getCcxwsDeclareStatus(orgId, skssqq, skssqz, zspm, zsxm);
        }
        if (!checkDelcareStatus(fetcher, declareStatus)) {
            return CompareResultEnum.DIFF;
        }
        return CompareResultEnum.NO_DIFF;
    }

    private static String getCcxwsDeclareStatus(Long orgId, Date skssqq, Date skssqz, String zspm, String zsxm) {
        // Main declare records of type "ccxws" for this org and period; with none, the tax counts
        // as still being edited.
        DynamicObjectCollection ccxwsDeclareMain = TsateDeclareQueryListBusiness.queryMainDataByBusinessData(orgId, skssqq, skssqz, "ccxws");
        if (CollectionUtils.isEmpty(ccxwsDeclareMain)) {
            return "editing";
        }
        // Detail rows are keyed by main record id. Each row carries taxtype, skssqq, skssqz and
        // sm, which are matched against the entry below.
        Map<String, List<Map<String, String>>> taxInfo = TsateCcxwsBussiness.queryCcxwsSbbTaxInfo(ccxwsDeclareMain.stream().map(o -> o.getString("id")).collect(Collectors.toList()));
        for (DynamicObject dynamicObject : ccxwsDeclareMain) {
            List<Map<String, String>> ccxwsInfolist = taxInfo.get(dynamicObject.getString("id"));
            for (Map<String, String> infoMap : ccxwsInfolist) {
                // A row matches when its tax type equals the item name and both period dates equal
                // the entry's, formatted as yyyy-MM-dd. If the entry has no zspm, any sm matches.
                // The first matching main record's status is returned.
                if (zsxm.equals(infoMap.get("taxtype"))
                        && DateUtils.format(skssqq, "yyyy-MM-dd").equals(infoMap.get("skssqq"))
                        && DateUtils.format(skssqz, "yyyy-MM-dd").equals(infoMap.get("skssqz"))
                        && (StringUtils.isBlank(zspm) || zspm.equals(infoMap.get("sm")))) {
                    return dynamicObject.getString("declarestatus");
                }
            }
        }
        return "editing";
    }

    /**
     * 校验核对清单比对核对清单的必要参数数据必须存在。
     *
     * @param qq
     * @param qz
     * @return
     */
    private static boolean checkDataValid(Date qq, Date qz) {
        if (qq == null || qz == null)
            return false;
        return true;
    }

    /**
     * Fails when no rule exists; otherwise it puts the three config strings into the fetcher
     * context, which later steps read.
     */
    private static boolean checkExistRule(Fetcher fetcher, Long zsxmId, Long zspmId) {
        Map<String, Object> cfg = getFetchConfig(zsxmId, zspmId);
        if (cfg == null) {
            return false;
        }
        fetcher.getContext().setData(cfg);
        return true;
    }

    /**
     * 验证数据是否存在。
     *
     * @param fetcher
     * @return
     */
    private static boolean checkExistData(Fetcher fetcher) {
        List<QFilter> filters = new ArrayList<>();
        // A rule without a data-exist config does not require any data, so the check passes.
        Object obj = fetcher.getContext().getData(KEY_DATAEXISTMMAND);
        if (obj == null) {
            return true;
        }
        String str = obj.toString();
        // The config can be one filter object or an array of them; array items that are not
        // objects are ignored.
        Object j = JSON.parse(str);
        if (j instanceof JSONObject) {
            QFilter filter = FetchParamHelper.buildFilter((JSONObject) j, fetcher.getContext());
            filters.add(filter);
        } else if (j instanceof JSONArray) {
            JSONArray jArray = (JSONArray) j;
            for (Object item : jArray) {
                if (item instanceof JSONObject) {
                    QFilter filter = FetchParamHelper.buildFilter((JSONObject) item, fetcher.getContext());
                    filters.add(filter);
                }
            }
        }
        // All filters must hold, and evaluation stops at the first failure. An empty filter list
        // passes.
        boolean r = true;
        for (QFilter q : filters) {
            r = r && fetcher.condition(q);
            if (!r) {
                break;
            }
        }

        return r;
    }

    /**
     * 检查申报状态对比
     *
     * @param fetcher
     * @param declareStatus
     * @return
     */
    private static boolean checkDelcareStatus(Fetcher fetcher, String declareStatus) {
        String sbzt = (String) fetcher.getContext().getData(KEY_SBZT);
        String sbjg = (String) fetcher.getContext().getData(KEY_SBJG);
        List<Map<String, Object>> declares = (List<Map<String, Object>>) fetcher.getContext().getData(KEY_FETCH_DECLAREMAIN);
        // A fetched declare record wins over both the default and the ccxws lookup.
        if (declares != null && declares.size() > 0) {
            declareStatus = (String) declares.get(0).get("declarestatus");
        }
        // sbzt takes priority over sbjg; if both are empty, the status never matches and the entry
        // is marked DIFF.
        if (StringUtils.isNotEmpty(sbzt)) {
            return checkSbzt(sbzt, declareStatus);
        }
        if (StringUtils.isNotEmpty(sbjg)) {
            return checkSbjg(sbjg, declareStatus);
        }
        return false;
    }

    /**
     * 校验申报状态
     *
     * @param fetcher
     * @return
     */
    private static boolean checkStatusValid(Fetcher fetcher) {
        String sbzt = (String) fetcher.getContext().getData(KEY_SBZT);
        String sbjg = (String) fetcher.getContext().getData(KEY_SBJG);
        // Only the first non-empty field is checked: an unknown sbzt fails even when sbjg would be
        // valid.
        if (StringUtils.isNotEmpty(sbzt)) {
            SbztEnum sbztEnum = SbztEnum.valueOfCode(sbzt);
            return sbztEnum != null;
        } else if (StringUtils.isNotEmpty(sbjg)) {
            SbjgEnum sbjgEnum = SbjgEnum.valueOfName(sbjg);
            return sbjgEnum != null;
        }
        return false;
    }

    /**
     * 检查申报状态
     *
     * @param sbzt
     * @param declareStatus
     * @return
     */
    private static boolean checkSbzt(String sbzt, String declareStatus) {
        // Without a platform declare status there is nothing to match, so the result is false.
        if (StringUtils.isEmpty(declareStatus)) {
            return false;
        }
        // Example: sbzt NONEDECLARE with status "submitted" matches, but sbzt DECLARED with
        // "submitted" does not.
        SbztEnum sbztEnum = SbztEnum.valueOfCode(sbzt);
        if (SbztEnum.NONEDECLARE == sbztEnum) {
            for (String status : KD_SBZT_NODECLARED) {
                if (status.equals(declareStatus)) {
                    return true;
                }
            }
        } else if (SbztEnum.DECLARED == sbztEnum) {
            for (String status : KD_SBZT_DECLARED) {
                if (status.equals(declareStatus)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 校验申报结果和申报状态是否相对应
     *
     * @param sbjg
     * @param declareStatus
     * @return
     */
    private static boolean checkSbjg(String sbjg, String declareStatus) {
        if (StringUtils.isEmpty(declareStatus)) {
            return false;
        }
        // Example: sbjg YSBYJK with status equal to DECLARED's code matches, while WSB with that
        // same status does not.
        SbjgEnum sbjgEnum = SbjgEnum.valueOfName(sbjg);
        for (SbjgEnum item : SBJG_NODECLARED) {
            if (item == sbjgEnum) {
                // A not-declared result accepts only the editing code, a narrower set than
                // KD_SBZT_NODECLARED accepts for sbzt.
                return DeclareStatusEnum.EDITING.getCode().equals(declareStatus);
            }
        }
        for (SbjgEnum item : SBJG_DECLARED) {
            if (item == sbjgEnum) {
                return DeclareStatusEnum.DECLARED.getCode().equals(declareStatus);
            }
        }
        return false;
    }

    /**
     * 按fetch接口能力获取作为比对数据处理。
     *
     * @param fetcher
     */
    private static void exeFetchSteps(Fetcher fetcher) {
        // A missing or empty step config means no fetch is done, so later checks see only the
        // entry and config data.
        Object o = fetcher.getContext().getData(KEY_STEPCOMMAND);
        if (o == null) {
            return;
        }
        String str = o.toString();
        if (StringUtils.isEmpty(str)) {
            return;
        }

        // Steps run in array order. A FetchParam step fetches, a CalCommand step calculates, and
        // any other step type or non-object item is skipped.
        JSONArray jArray = JSON.parseArray(str);
        for (Object item : jArray) {
            if (item instanceof JSONObject) {
                FetcherStep step = FetchParamHelper.buildFetcherStep((JSONObject) item, fetcher.getContext());
                Object param = step.getStepParam();
                if (param instanceof FetchParam) {
                    fetcher.fetch((FetchParam) param);
                } else if (param instanceof CalCommand) {
                    fetcher.cal((CalCommand) param);
                }
            }
        }
    }

    /**
     * 验证key=compareCommand的比对条件
     *
     * @param fetcher
     * @return
     */
    private static boolean checkFetcherCondition(Fetcher fetcher) {
        List<QFilter> filters = new ArrayList<>();
        // Evaluated like checkExistData, but a failure here yields DIFF instead of
        // NONE_COMPARE_DATA.
        Object obj = fetcher.getContext().getData(KEY_CONDITIONCOMMAND);
        if (obj == null) {
            return true;
        }
        String str = obj.toString();
        Object j = JSON.parse(str);
        if (j instanceof JSONObject) {
            QFilter filter = FetchParamHelper.buildFilter((JSONObject) j, fetcher.getContext());
            filters.add(filter);
        } else if (j instanceof JSONArray) {
            JSONArray jArray = (JSONArray) j;
            for (Object item : jArray) {
                if (item instanceof JSONObject) {
                    QFilter filter = FetchParamHelper.buildFilter((JSONObject) item, fetcher.getContext());
                    filters.add(filter);
                }
            }
        }
        boolean r = true;
        for (QFilter q : filters) {
            r = r && fetcher.condition(q);
            if (!r) {
                break;
            }
        }
        return r;
    }

    private static Map<String, Object> getFetchConfig(Long zsxmId, Long zspmId) {
        QFilter filter = new QFilter("zsxm.id", "=", zsxmId);
        // A rule applies when it has the entry's tax item and either no zspm (stored as 0) or the
        // entry's zspm. With a null zspmId, only rules without a zspm match.
        QFilter zspmFilter = new QFilter("zspm", "=", 0L);
        if (zspmId != null) {
            zspmFilter.or("zspm.id", "=", zspmId);
        }
        filter.and(zspmFilter);
        DynamicObject dyn = QueryServiceHelper.queryOne("tsate_checklist_config", "conditioncfg_tag,stepcfg_tag,dataexistcfg_tag", new QFilter[]{filter});
        if (dyn == null) {
            return null;
        }
        String conditioncfg = dyn.getString("conditioncfg_tag");
        String dataexistCfg = dyn.getString("dataexistcfg_tag");
        String stepCfg = dyn.getString("stepcfg_tag");
        // Values can be null. Each reader treats null as "not configured" and skips its check or
        // steps.
        Map<String, Object> map = new HashMap<>(4);
        map.put(KEY_CONDITIONCOMMAND, conditioncfg);
        map.put(KEY_DATAEXISTMMAND, dataexistCfg);
        map.put(KEY_STEPCOMMAND, stepCfg);
        return map;
    }

    private static void updateChecklist(Long entryId, CompareResultEnum compare) {
        QFilter filter = new QFilter("checklist.id", "=", entryId);
        // The whole parent group is loaded, the one entry with this id is changed, and the full
        // group is saved.
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(TSATE_CHECKLIST_GROUP, "checklist.id,checklist.compareresult", new QFilter[]{filter});
        DynamicObjectCollection checklists = dyn.getDynamicObjectCollection("checklist");
        for (DynamicObject item : checklists) {
            // compareTo compares the Long values; == would compare object references.
            if (entryId.compareTo(item.getLong("id")) == 0) {
                item.set("compareresult", compare.getCode());
                break;
            }
        }
        SaveServiceHelper.update(dyn);
    }

}
