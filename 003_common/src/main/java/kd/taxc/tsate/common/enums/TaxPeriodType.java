/*
 * Lists the tax period kinds. Each code matches the value DateUtils.getTaxLimit produces, and each
 * tip is the localized period word used in prompts.
 */
package kd.taxc.tsate.common.enums;

import java.util.Arrays;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;

/**
 * 纳税期限（征期）：code 与 DateUtils.getTaxLimit 的取值一致，tip 用于“所属税期需为…”提示。
 */
public enum TaxPeriodType {

    /**
     * The tip is loaded through ResManager once, when the enum is first initialized. Every later
     * getTip call returns that same string.
     */
    MONTH("month", ResManager.loadKDString("月度", "TaxPeriodType_0", "taxc-tsate-common", new Object[0])),
    SEASON("season", ResManager.loadKDString("季度", "TaxPeriodType_1", "taxc-tsate-common", new Object[0])),
    HALFYEAR("halfyear", ResManager.loadKDString("半年度", "TaxPeriodType_2", "taxc-tsate-common", new Object[0])),
    YEAR("year", ResManager.loadKDString("年度", "TaxPeriodType_3", "taxc-tsate-common", new Object[0])),
    SINGLE("single", ResManager.loadKDString("按次", "TaxPeriodType_4", "taxc-tsate-common", new Object[0]));

    private String code;
    private String tip;

    TaxPeriodType(String code, String tip) {
        this.code = code;
        this.tip = tip;
    }

    public String getCode() {
        return code;
    }

    public String getTip() {
        return tip;
    }

    /**
     * Scans the constants for an exact match on the code. For example, "season" gives SEASON,
     * while "quarter" or null returns null.
     */
    public static TaxPeriodType valueCode(String code) {
        Optional<TaxPeriodType> op = Arrays.stream(TaxPeriodType.values()).filter(e -> e.code.equals(code)).findFirst();
        return op.isPresent() ? op.get() : null;
    }
}
