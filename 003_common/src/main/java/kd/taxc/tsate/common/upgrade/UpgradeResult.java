/*
 * Carries one message describing a data upgrade outcome; the no-argument constructor leaves msg
 * null.
 */
package kd.taxc.tsate.common.upgrade;

/**
 * 数据升级结果。
 */
public class UpgradeResult {

    /** 结果信息 */
    private String msg;

    public UpgradeResult() {
    }

    public UpgradeResult(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
