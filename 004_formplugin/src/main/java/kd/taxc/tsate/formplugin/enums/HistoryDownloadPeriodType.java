/*
 * Lists the tax periods offered for downloading historical declaration data, by report type. The
 * explicit entries take precedence over TaxSupportPeriodEnum, and month is the last fallback.
 */
package kd.taxc.tsate.formplugin.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.taxc.tsate.common.enums.TaxPeriodType;
import kd.taxc.tsate.common.enums.TaxSupportPeriodEnum;

/**
 * 历史申报数据下载可选的纳税期限（按申报表类型）
 */
public enum HistoryDownloadPeriodType {
    /**
     * 支持下载历史申报数据的申报表类型 -> 纳税期限
     */
    ZZSYBNSR("zzsybnsr", Arrays.asList(TaxPeriodType.MONTH, TaxPeriodType.SEASON)),
    QYSDSJB("qysdsjb", Arrays.asList(TaxPeriodType.MONTH, TaxPeriodType.SEASON));

    private final String taxCode;
    private final List<TaxPeriodType> periodTypes;

    HistoryDownloadPeriodType(String taxCode, List<TaxPeriodType> periodTypes) {
        this.taxCode = taxCode;
        this.periodTypes = periodTypes;
    }

    public String getTaxCode() {
        return taxCode;
    }

    public List<TaxPeriodType> getPeriodTypes() {
        return periodTypes;
    }

    /**
     * 申报表类型可选的纳税期限编码；其他类型按其支持的征期，仍无时为按月
     */
    public static List<String> getTaxPeriodTypeCodesByTaxCode(String taxCode) {
        List<TaxPeriodType> types = null;
        for (HistoryDownloadPeriodType value : values()) {
            if (value.taxCode.equals(taxCode)) {
                types = value.periodTypes;
            }
        }
        // Fallback order: the entry here first, then TaxSupportPeriodEnum for the same code. If
        // that too gives null or an empty list, the answer is month only. Example: "zzsybnsr"
        // gives the codes of MONTH and SEASON.
        if (types == null) {
            types = TaxSupportPeriodEnum.getSupportPeriodByTaxType(taxCode);
        }
        if (types == null || types.isEmpty()) {
            types = Arrays.asList(TaxPeriodType.MONTH);
        }
        // The codes keep the order of the chosen period list. The result is a new list the caller
        // may change.
        List<String> codes = new ArrayList<>(types.size());
        for (TaxPeriodType type : types) {
            codes.add(type.getCode());
        }
        return codes;
    }
}
