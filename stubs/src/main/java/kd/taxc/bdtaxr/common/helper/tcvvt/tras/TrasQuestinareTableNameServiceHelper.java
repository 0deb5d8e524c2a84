package kd.taxc.bdtaxr.common.helper.tcvvt.tras;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import standin.taxc.TaxcStore;

/**
 * 替身：税务云 bdtaxr 应用的重点税源问卷表头服务 TrasQuestinareTableNameServiceHelper（该应用无法获得，按调用方写出）。
 * 表头栏目名称按税款所属期起的年月算出。
 */
public class TrasQuestinareTableNameServiceHelper {

    private static final String PREFIX = "tcvvt_tras_attached#1#";

    private TrasQuestinareTableNameServiceHelper() {
    }

    /**
     * 取问卷表头栏目名称
     *
     * @param skssqq 税款所属期起 yyyy-MM-dd
     * @return tcvvt_tras_attached#1#<栏目> -> 名称
     */
    public static TaxResult<Map<String, String>> queryTrasQuestionareTableHeadBusiness(String skssqq) {
        LocalDate date;
        try {
            date = LocalDate.parse(skssqq);
        } catch (Exception e) {
            return TaxcStore.fail("税款所属期起格式不正确：" + skssqq);
        }
        int year = date.getYear();
        int month = date.getMonthValue();
        String months = month == 1 ? "1月" : "1-" + month + "月";
        Map<String, String> data = new HashMap<>(8);
        data.put(PREFIX + "tbnyycmc", year + "年" + month + "月预测");
        data.put(PREFIX + "tbsnysjwcmc", (year - 1) + "年" + month + "月实际完成");
        data.put(PREFIX + "tbnqnycmc", year + "年" + months + "预测");
        data.put(PREFIX + "tbsnqnsjmc", (year - 1) + "年" + months + "实际完成");
        return TaxcStore.ok(data);
    }
}
