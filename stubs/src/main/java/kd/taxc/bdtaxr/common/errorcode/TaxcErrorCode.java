package kd.taxc.bdtaxr.common.errorcode;

/**
 * 替身：税务云 bdtaxr 应用的错误码枚举 TaxcErrorCode（该应用无法获得，按调用方写出）。
 * 成功码 "200" 与调用方 {@code checkTaxResultAndThrowEx(result, "200", ...)} 一致。
 */
public enum TaxcErrorCode {

    TAXC_SUCCESS_CODE("200", "成功"),
    TAXC_FAILED_CODE("500", "失败");

    private final String code;

    private final String name;

    TaxcErrorCode(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public static TaxcErrorCode getByCode(String code) {
        for (TaxcErrorCode e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
