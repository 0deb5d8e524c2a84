/*
 * Plain data holder for one row of the Guangxi declaration-query result, used to fill in a voided
 * declaration. All nine values, including the declaration date sbrq and the tax payable ybtse, are
 * kept as text exactly as set. No date or number format is checked here, and every field starts as
 * null until it is set.
 */
package kd.taxc.tsate.msmessage.service.gxdzsj.bean;

/**
 * 广西电子税局申报信息（申报信息查询结果 sbxxGridlb 行），作废申报时回填
 */
public class DeclareInfo {

    /** 纳税人识别号 */
    private String nsrsbh;

    /** 凭证序号 */
    private String pzxh;

    /** 税款所属期起 */
    private String skssqq;

    /** 税款所属期止 */
    private String skssqz;

    /** 征收项目代码 */
    private String zsxmDm;

    /** 应征凭证种类代码 */
    private String yzpzzlDm;

    /** 申报uuid */
    private String sbuuid;

    /** 申报日期 */
    private String sbrq;

    /** 应补退税额 */
    private String ybtse;

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public String getPzxh() {
        return pzxh;
    }

    public void setPzxh(String pzxh) {
        this.pzxh = pzxh;
    }

    public String getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }

    public String getZsxmDm() {
        return zsxmDm;
    }

    public void setZsxmDm(String zsxmDm) {
        this.zsxmDm = zsxmDm;
    }

    public String getYzpzzlDm() {
        return yzpzzlDm;
    }

    public void setYzpzzlDm(String yzpzzlDm) {
        this.yzpzzlDm = yzpzzlDm;
    }

    public String getSbuuid() {
        return sbuuid;
    }

    public void setSbuuid(String sbuuid) {
        this.sbuuid = sbuuid;
    }

    public String getSbrq() {
        return sbrq;
    }

    public void setSbrq(String sbrq) {
        this.sbrq = sbrq;
    }

    /**
     * Returned as raw text; callers that need an amount must parse it themselves and handle null.
     */
    public String getYbtse() {
        return ybtse;
    }

    public void setYbtse(String ybtse) {
        this.ybtse = ybtse;
    }
}
