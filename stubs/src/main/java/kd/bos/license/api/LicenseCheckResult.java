package kd.bos.license.api;

/**
 * 替身：苍穹平台许可校验结果 kd.bos.license.api.LicenseCheckResult（是否有许可、说明）。不可变。
 */
public class LicenseCheckResult {
    private final boolean hasLicense;
    private final String msg;

    public LicenseCheckResult(boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "LicenseCheckResult{hasLicense=" + hasLicense + ", msg=" + msg + "}";
    }
}
