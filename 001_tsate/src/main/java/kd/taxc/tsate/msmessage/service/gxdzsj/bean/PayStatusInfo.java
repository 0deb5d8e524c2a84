/*
 * Carries one payment result as two strings, the return code and its name; because the code is a
 * string, a value like "000" keeps its leading zeros.
 */
package kd.taxc.tsate.msmessage.service.gxdzsj.bean;

/**
 * 广西电子税局缴款结果：扣款返回代码 000 成功，001 执行中，002 作废，999 超时
 */
public class PayStatusInfo {

    /** 扣款返回代码 */
    private String kkfhDm;

    /** 扣款返回名称 */
    private String kkfhmc;

    public String getKkfhDm() {
        return kkfhDm;
    }

    public void setKkfhDm(String kkfhDm) {
        this.kkfhDm = kkfhDm;
    }

    public String getKkfhmc() {
        return kkfhmc;
    }

    public void setKkfhmc(String kkfhmc) {
        this.kkfhmc = kkfhmc;
    }
}
