/*
 * Holds one flat record in which every field, amounts included, is a String that is set and
 * returned as given, with no parsing or validation. It does not extend SbsxxzBaseRespVo, although
 * it repeats several of that class's field names (zsxm, zspm, sbqx, sbzt, znj) and the same
 * getZsxm translation. A change to the base class's lookup therefore does not reach this class and
 * has to be made in both places.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz.dao;

import kd.taxc.tsate.common.enums.taxtype.ErroTaxCategoryEnum;

public class SzyhSbsxxzRespVo {
    private String zsxm;
    private String zspm;
    private String nssbb;
    private String ssqs;
    private String ssqz;
    private String ssqx;
    private String sbzt;
    private String sbjzrq;
    private String sbbmc;
    private String sbrq;
    private String sbqx;
    private String ynsr;
    private String ybtse;
    private String yzpzxh;
    /**
     * sbztbm is separate from sbzt, and no setter keeps the two in step, so callers must fill each
     * one themselves.
     */
    private String sbztbm;
    //缴款日期
    private String jkrq;
    //缴款期限
    private String jkqx;
    //应缴税
    private String yjsk;
    //实缴金额
    private String sjje;
    //滞纳金
    private String znj;
    private String  sksx;
    private String skzt;
    //电子税票号码
    private String dzsphm;


    /**
     * Returns the amount exactly as it was set, as text. Any arithmetic on yjsk, sjje or znj needs
     * the caller to parse the value, and an unset field comes back as null.
     */
    public String getYjsk() {
        return yjsk;
    }

    public void setYjsk(String yjsk) {
        this.yjsk = yjsk;
    }

    public String getSjje() {
        return sjje;
    }

    public void setSjje(String sjje) {
        this.sjje = sjje;
    }

    public String getZnj() {
        return znj;
    }

    public void setZnj(String znj) {
        this.znj = znj;
    }

    public String getSksx() {
        return sksx;
    }

    public void setSksx(String sksx) {
        this.sksx = sksx;
    }

    public String getSkzt() {
        return skzt;
    }

    public void setSkzt(String skzt) {
        this.skzt = skzt;
    }

    public String getDzsphm() {
        return dzsphm;
    }

    public void setDzsphm(String dzsphm) {
        this.dzsphm = dzsphm;
    }

    public String getJkqx() {
        return jkqx;
    }

    public void setJkqx(String jkqx) {
        this.jkqx = jkqx;
    }

    public String getJkrq() {
        return jkrq;
    }

    public void setJkrq(String jkrq) {
        this.jkrq = jkrq;
    }

    public String getSbztbm() {
        return sbztbm;
    }

    public void setSbztbm(String sbztbm) {
        this.sbztbm = sbztbm;
    }

    /**
     * This is the same lookup as in the base class: a name known to ErroTaxCategoryEnum comes back
     * translated, so the value read can differ from the one passed to setZsxm, and the raw value
     * has no other getter.
     */
    public String getZsxm() {
        // 转换为系统税种名称，无对应时返回原值
            String taxNature =ErroTaxCategoryEnum.getSysNameByTaxNames(this.zsxm);
            if(taxNature==null){
                return this.zsxm;
            }
            return taxNature;

    }

    public void setZsxm(String zsxm) {
        this.zsxm = zsxm;
    }

    public String getZspm() {
        return this.zspm;

    }

    public void setZspm(String zspm) {
        this.zspm = zspm;
    }

    public String getNssbb() {
        return nssbb;
    }

    public void setNssbb(String nssbb) {
        this.nssbb = nssbb;
    }

    /**
     * ssqs and ssqz are stored independently, and nothing checks that one precedes the other or
     * that either is a valid date string.
     */
    public String getSsqs() {
        return ssqs;
    }

    public void setSsqs(String ssqs) {
        this.ssqs = ssqs;
    }

    public String getSsqz() {
        return ssqz;
    }

    public void setSsqz(String ssqz) {
        this.ssqz = ssqz;
    }

    public String getSsqx() {
        return ssqx;
    }

    public void setSsqx(String ssqx) {
        this.ssqx = ssqx;
    }

    public String getSbzt() {
        return sbzt;
    }

    public void setSbzt(String sbzt) {
        this.sbzt = sbzt;
    }

    public String getSbjzrq() {
        return sbjzrq;
    }

    public void setSbjzrq(String sbjzrq) {
        this.sbjzrq = sbjzrq;
    }

    public String getSbbmc() {
        return sbbmc;
    }

    public void setSbbmc(String sbbmc) {
        this.sbbmc = sbbmc;
    }

    public String getSbrq() {
        return sbrq;
    }

    public void setSbrq(String sbrq) {
        this.sbrq = sbrq;
    }

    public String getSbqx() {
        return sbqx;
    }

    public void setSbqx(String sbqx) {
        this.sbqx = sbqx;
    }

    public String getYnsr() {
        return ynsr;
    }

    public void setYnsr(String ynsr) {
        this.ynsr = ynsr;
    }

    public String getYbtse() {
        return ybtse;
    }

    public void setYbtse(String ybtse) {
        this.ybtse = ybtse;
    }

    public String getYzpzxh() {
        return yzpzxh;
    }

    public void setYzpzxh(String yzpzxh) {
        this.yzpzxh = yzpzxh;
    }


}
