package kd.taxc.tctb.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.taxc.TaxcStore;

/**
 * 替身：税务云 tctb 应用的微服务 taxc/tctb/TaxcMainCreditMService（纳税主体信用等级，该应用无法获得，按调用方写出）。
 * 信用等级记在纳税主体 tctb_tax_main 的信用分录 creditentryentity（year 评价年度、creditlevel 信用等级、ratingscore 评价得分）。
 */
public class TaxcMainCreditMService {

    private static final String CREDIT = "creditentryentity";

    /**
     * 比对：结果与入参同序，compareresult 为 nodiff（相同）、diff（不同）、notexist（该年度无记录），其他为失败并给出 comparemsg
     *
     * @param params [{orgid, year, creditlevel, ratingscore}]
     */
    public List<Map<String, Object>> compare(List<Map<String, Object>> params) {
        List<Map<String, Object>> results = new ArrayList<>(params.size());
        for (Map<String, Object> param : params) {
            Map<String, Object> result = new HashMap<>(param);
            DynamicObject main = taxMain(param);
            if (main == null) {
                result.put("compareresult", "fail");
                result.put("comparemsg", "未找到组织的纳税主体");
            } else {
                DynamicObject row = findYear(main, param);
                result.put("compareresult", row == null ? "notexist" : sameCredit(row, param) ? "nodiff" : "diff");
            }
            results.add(result);
        }
        return results;
    }

    /**
     * 覆盖：把信用等级写入纳税主体；结果与入参同序，coverresult 为 success、noneed（已相同），其他为失败并给出 covermsg
     */
    public List<Map<String, Object>> cover(List<Map<String, Object>> params) {
        List<Map<String, Object>> results = new ArrayList<>(params.size());
        for (Map<String, Object> param : params) {
            Map<String, Object> result = new HashMap<>(param);
            DynamicObject main = taxMain(param);
            if (main == null) {
                result.put("coverresult", "fail");
                result.put("covermsg", "未找到组织的纳税主体");
                results.add(result);
                continue;
            }
            DynamicObject row = findYear(main, param);
            if (row != null && sameCredit(row, param)) {
                result.put("coverresult", "noneed");
                results.add(result);
                continue;
            }
            try {
                if (row == null) {
                    DynamicObjectCollection rows = main.getDynamicObjectCollection(CREDIT);
                    row = new DynamicObject(rows.getDynamicObjectType());
                    row.set("year", Integer.parseInt(String.valueOf(param.get("year"))));
                    rows.add(row);
                }
                row.set("creditlevel", param.get("creditlevel"));
                row.set("ratingscore", param.get("ratingscore"));
                SaveServiceHelper.save(new DynamicObject[]{main});
                result.put("coverresult", "success");
            } catch (RuntimeException e) {
                result.put("coverresult", "fail");
                result.put("covermsg", e.getMessage());
            }
            results.add(result);
        }
        return results;
    }

    private static DynamicObject taxMain(Map<String, Object> param) {
        return TaxcStore.loadFirst("tctb_tax_main", new QFilter[]{new QFilter("orgid", "=", param.get("orgid"))});
    }

    private static DynamicObject findYear(DynamicObject main, Map<String, Object> param) {
        String year = String.valueOf(param.get("year"));
        for (DynamicObject row : main.getDynamicObjectCollection(CREDIT)) {
            if (year.equals(String.valueOf(row.getInt("year")))) {
                return row;
            }
        }
        return null;
    }

    private static boolean sameCredit(DynamicObject row, Map<String, Object> param) {
        return Objects.equals(trim(row.getString("creditlevel")), trim(param.get("creditlevel")))
                && Objects.equals(trim(row.getString("ratingscore")), trim(param.get("ratingscore")));
    }

    private static String trim(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }
}
