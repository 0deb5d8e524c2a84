/*
 * Maps each payment status to a Chinese description and a lowercase code, and valueOfCode turns a
 * stored code back into its constant by scanning values() in declaration order.
 */
package kd.taxc.tsate.common.enums;

import java.util.Arrays;
import java.util.Optional;

public enum PayStatusEnum {

    UNPAID("未缴款", "unpaid"),
    NOPAY("无需缴款", "nopay"),
    YYPAID("预约成功", "yypaid"),
    SUBMITTED("已提交待缴款", "submitted"),
    PAYING("缴款中", "paying"),
    PAID("缴款成功", "paid"),
    PARTPAID("部分缴款", "partpaid"),
    YYPAYFAILED("预约失败", "yypayfailed"),
    PAYFAILED("缴款失败", "payfailed");

    private String descr;
    private String code;

    PayStatusEnum(String descr, String code) {
        this.descr = descr;
        this.code = code;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Matching is exact and case-sensitive, so "paid" gives PAID but "PAID" or null gives null,
     * and callers must handle a null result.
     */
    public static PayStatusEnum valueOfCode(String code) {
        Optional<PayStatusEnum> op = Arrays.stream(values()).filter(item -> item.getCode().equals(code)).findFirst();
        if (op.isPresent()) {
            return op.get();
        }
        return null;
    }
}
