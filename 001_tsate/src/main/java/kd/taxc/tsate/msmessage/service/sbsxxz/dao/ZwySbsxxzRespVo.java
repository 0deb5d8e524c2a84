/*
 * Maps a record whose field names differ from the base class onto SbsxxzBaseRespVo's shared
 * fields. Setting taxName, zsxmMc, zspmMc or skssSwjgMc with a non-empty value also fills the base
 * zsxm, zspm or swjgMc as a side effect. The other fields are stored as given, and setSb turns its
 * input into a "0"/"1" flag string. Because these copies happen inside setters, the order in which
 * a mapper calls them decides the base values.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz.dao;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;

public class ZwySbsxxzRespVo extends SbsxxzBaseRespVo{
    private String taxName;
    private String taxType;
    /**
     * The list is stored as the same reference that was passed in, not a copy, so later changes to
     * the caller's list show through getPeriod.
     */
    private List<String> period;
    private String isSb;
    private String sbziCode;
    private String sbzlMc;
    private String bt;
    private String jssj;
    private String sxmc;
    private String jzrq;
    private String sxlxMc;
    private String zsxmMc;
    private String zspmMc;
    private String yzpzzlMc;
    private String periodBegin;
    private String periodEnd;
    private String debitEnd;
    /**
     * 应缴金额
     */
    private String amount;
    private String skssSwjgMc;
    public String getTaxName() {
        return taxName;
    }
    public void setTaxName(String taxName) {
        this.taxName = taxName;
        // An empty name leaves the base zsxm untouched. Both this setter and setZsxmMc write zsxm,
        // so the last non-empty call wins: setTaxName("A") then setZsxmMc("B") leaves "B", while
        // setZsxmMc("") afterwards keeps "A".
        if(StringUtils.isNotEmpty(taxName)){
            this.setZsxm(taxName);
        }
    }
    public String getTaxType() {
        return taxType;
    }
    public void setTaxType(String taxType) {
        this.taxType = taxType;
    }
    public List<String> getPeriod() {
        return period;
    }
    public void setPeriod(List<String> period) {
        this.period = period;
    }
    /**
     * Returns "0" or "1" once setSb has run, and null before that.
     */
    public String isSb() {
        return isSb;
    }
    public void setSb(String sb) {
        // Only the exact string "false" stores "0", because the equals check runs on the constant
        // and is case-sensitive. Every other input, including null, "FALSE" or "0", stores "1".
        this.isSb = "1";
        if(Boolean.FALSE.toString().equals(sb)){
            this.isSb = "0";
        }
    }
    public String getSbziCode() {
        return sbziCode;
    }
    public void setSbziCode(String sbziCode) {
        this.sbziCode = sbziCode;
    }
    public String getSbzlMc() {
        return sbzlMc;
    }
    public void setSbzlMc(String sbzlMc) {
        this.sbzlMc = sbzlMc;
    }
    public String getBt() {
        return bt;
    }
    public void setBt(String bt) {
        this.bt = bt;
    }
    public String getJssj() {
        return jssj;
    }
    public void setJssj(String jssj) {
        this.jssj = jssj;
    }
    public String getSxmc() {
        return sxmc;
    }
    public void setSxmc(String sxmc) {
        this.sxmc = sxmc;
    }
    public String getJzrq() {
        return jzrq;
    }
    public void setJzrq(String jzrq) {
        this.jzrq = jzrq;
    }
    public String getSxlxMc() {
        return sxlxMc;
    }
    public void setSxlxMc(String sxlxMc) {
        this.sxlxMc = sxlxMc;
    }
    public String getZsxmMc() {
        return zsxmMc;
    }
    public void setZsxmMc(String zsxmMc) {
        this.zsxmMc = zsxmMc;
        if(StringUtils.isNotEmpty(zsxmMc)){
            this.setZsxm(zsxmMc);
        }
    }
    public String getZspmMc() {
        return zspmMc;
    }
    public void setZspmMc(String zspmMc) {
        this.zspmMc = zspmMc;
        if(StringUtils.isNotEmpty(zspmMc)){
            this.setZspm(zspmMc);
        }
    }
    public String getYzpzzlMc() {
        return yzpzzlMc;
    }
    public void setYzpzzlMc(String yzpzzlMc) {
        this.yzpzzlMc = yzpzzlMc;
    }
    public String getPeriodBegin() {
        return periodBegin;
    }
    public void setPeriodBegin(String periodBegin) {
        this.periodBegin = periodBegin;
    }
    public String getPeriodEnd() {
        return periodEnd;
    }
    public void setPeriodEnd(String periodEnd) {
        this.periodEnd = periodEnd;
    }
    public String getDebitEnd() {
        return debitEnd;
    }
    public void setDebitEnd(String debitEnd) {
        this.debitEnd = debitEnd;
    }
    public String getAmount() {
        return amount;
    }
    public void setAmount(String amount) {
        this.amount = amount;
    }
    public String getSkssSwjgMc() {
        return skssSwjgMc;
    }
    public void setSkssSwjgMc(String skssSwjgMc) {
        this.skssSwjgMc = skssSwjgMc;
        // Copies into the base swjgMc only when the value is non-empty, so an empty skssSwjgMc
        // keeps any swjgMc set earlier through setSwjgMc.
        if(StringUtils.isNotEmpty(skssSwjgMc)){
            this.setSwjgMc(skssSwjgMc);
        }
    }
}
