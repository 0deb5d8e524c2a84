/*
 * Carries one payable tax item as plain string fields with getters and setters and no logic of its
 * own. Amounts such as ybtse and kkje stay as text, so any arithmetic needs parsing by the caller.
 * jkzt and status hold the code strings listed in the class comment, and message holds the text
 * that goes with a processing result.
 */
package kd.taxc.tsate.msmessage.service.gxdzsj.bean;

/**
 * 广西电子税局应缴税费信息：jkzt 0 未缴款 1 已缴款；status 0 未缴款 1 缴款中 2 成功 3 失败
 */
public class YjsfInfo {

    /** 应征凭证序号 */
    private String yzpzxh;

    /** 应征凭证明细序号 */
    private String yzpzmxxh;

    /** 征收uuid */
    private String zsuuid;

    /** 应补退税额 */
    private String ybtse;

    /** 扣款金额 */
    private String kkje;

    /** 征收项目名称 */
    private String zsxmmc;

    /** 征收品目名称 */
    private String zspmmc;

    /** 原凭证号（税票号） */
    private String ypzh;

    /** 缴款状态 */
    private String jkzt;

    /** 缴款处理状态 */
    private String status;

    /** 处理信息 */
    private String message;

    public String getYzpzxh() {
        return yzpzxh;
    }

    public void setYzpzxh(String yzpzxh) {
        this.yzpzxh = yzpzxh;
    }

    public String getYzpzmxxh() {
        return yzpzmxxh;
    }

    public void setYzpzmxxh(String yzpzmxxh) {
        this.yzpzmxxh = yzpzmxxh;
    }

    public String getZsuuid() {
        return zsuuid;
    }

    public void setZsuuid(String zsuuid) {
        this.zsuuid = zsuuid;
    }

    public String getYbtse() {
        return ybtse;
    }

    /**
     * Stored exactly as given, with no number check or rounding here.
     */
    public void setYbtse(String ybtse) {
        this.ybtse = ybtse;
    }

    public String getKkje() {
        return kkje;
    }

    /**
     * Like ybtse, kept as text with no format check.
     */
    public void setKkje(String kkje) {
        this.kkje = kkje;
    }

    public String getZsxmmc() {
        return zsxmmc;
    }

    public void setZsxmmc(String zsxmmc) {
        this.zsxmmc = zsxmmc;
    }

    public String getZspmmc() {
        return zspmmc;
    }

    public void setZspmmc(String zspmmc) {
        this.zspmmc = zspmmc;
    }

    public String getYpzh() {
        return ypzh;
    }

    public void setYpzh(String ypzh) {
        this.ypzh = ypzh;
    }

    /**
     * jkzt reports whether the item is paid, while status tracks the payment processing; they are
     * separate fields and nothing in this class keeps them in step.
     */
    public String getJkzt() {
        return jkzt;
    }

    public void setJkzt(String jkzt) {
        this.jkzt = jkzt;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Accepts any string; this setter does not limit the value to the codes named in the class
     * comment.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
