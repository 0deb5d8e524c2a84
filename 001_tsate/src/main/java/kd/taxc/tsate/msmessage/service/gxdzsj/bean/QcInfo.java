/*
 * Plain data holder for one current-period filing item from the Guangxi tax bureau, used for to-do
 * and opening data. It keeps ten text fields: the item; the collection project and item codes with
 * their names; the tax period start and end; the filing date and deadline; and the tax office
 * name. Nothing is parsed or validated, so dates stay in whatever format they were set in, and
 * unset fields stay null.
 */
package kd.taxc.tsate.msmessage.service.gxdzsj.bean;

/**
 * 广西电子税局当期申报事项（待办、期初）
 */
public class QcInfo {

    /** 申报事项 */
    private String zsxm;

    /** 征收项目代码 */
    private String zsxmDm;

    /** 征收项目名称 */
    private String zsxmmc;

    /** 征收品目代码 */
    private String zspmDm;

    /** 征收品目名称 */
    private String zspmmc;

    /** 税款所属期起 */
    private String skssqq;

    /** 税款所属期止 */
    private String skssqz;

    /** 申报日期 */
    private String nssbrq;

    /** 申报期限 */
    private String sbqx;

    /** 税务机关名称 */
    private String swjgmc;

    public String getZsxm() {
        return zsxm;
    }

    public void setZsxm(String zsxm) {
        this.zsxm = zsxm;
    }

    public String getZsxmDm() {
        return zsxmDm;
    }

    public void setZsxmDm(String zsxmDm) {
        this.zsxmDm = zsxmDm;
    }

    public String getZsxmmc() {
        return zsxmmc;
    }

    public void setZsxmmc(String zsxmmc) {
        this.zsxmmc = zsxmmc;
    }

    public String getZspmDm() {
        return zspmDm;
    }

    public void setZspmDm(String zspmDm) {
        this.zspmDm = zspmDm;
    }

    public String getZspmmc() {
        return zspmmc;
    }

    public void setZspmmc(String zspmmc) {
        this.zspmmc = zspmmc;
    }

    /**
     * The period bounds are raw text. String order matches date order only for a fixed-width
     * format such as yyyy-MM-dd, so parse them before comparing.
     */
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

    public String getNssbrq() {
        return nssbrq;
    }

    public void setNssbrq(String nssbrq) {
        this.nssbrq = nssbrq;
    }

    public String getSbqx() {
        return sbqx;
    }

    public void setSbqx(String sbqx) {
        this.sbqx = sbqx;
    }

    public String getSwjgmc() {
        return swjgmc;
    }

    public void setSwjgmc(String swjgmc) {
        this.swjgmc = swjgmc;
    }
}
