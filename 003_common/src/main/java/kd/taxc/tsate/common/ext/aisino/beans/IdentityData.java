/*
 * Plain mutable carrier for one taxpayer's electronic tax bureau login credentials and the
 * settings that go with them, such as cabinet, login mode, role and region. It has no logic: every
 * field starts null and setters store values exactly as given. Nothing here checks formats,
 * required fields or whether fields agree with one another, so code that reads a value must be
 * ready for null.
 */
package kd.taxc.tsate.common.ext.aisino.beans;

/**
 * 纳税人电子税局登录身份信息，取自申报配置（tsate_declare_config）。
 */
public class IdentityData {

    /** 配置主键 */
    private Long id;

    /** 电子税局登录账号 */
    private String username;

    /** 电子税局登录密码 */
    private String password;

    /** 纳税人名称 */
    private String nsrmc;

    /** 纳税人识别号 */
    private String nsrsbh;

    /** 办税人姓名 */
    private String taxmanName;

    /** 办税人密码 */
    private String taxmanPwd;

    /** CA 密码 */
    private String capassword;

    /** 手机号 */
    private String telephoneNum;

    /** 机柜号码 */
    private String jghm;

    /** 登录方式 */
    private String loginType;

    /** 机柜端口 */
    private String jgport;

    /** 验证状态 */
    private String validatestatus;

    /** 登录身份 */
    private String dlsf;

    /** 办税人身份证号 */
    private String taxmanSfz;

    /** 渠道企业编号 */
    private String qyid;

    /** 登录地区 */
    private String dldq;

    /**
     * id is a boxed Long, so an unset key reads as null rather than 0.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNsrmc() {
        return nsrmc;
    }

    public void setNsrmc(String nsrmc) {
        this.nsrmc = nsrmc;
    }

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public String getTaxmanName() {
        return taxmanName;
    }

    public void setTaxmanName(String taxmanName) {
        this.taxmanName = taxmanName;
    }

    public String getTaxmanPwd() {
        return taxmanPwd;
    }

    public void setTaxmanPwd(String taxmanPwd) {
        this.taxmanPwd = taxmanPwd;
    }

    public String getCapassword() {
        return capassword;
    }

    public void setCapassword(String capassword) {
        this.capassword = capassword;
    }

    public String getTelephoneNum() {
        return telephoneNum;
    }

    public void setTelephoneNum(String telephoneNum) {
        this.telephoneNum = telephoneNum;
    }

    public String getJghm() {
        return jghm;
    }

    public void setJghm(String jghm) {
        this.jghm = jghm;
    }

    /**
     * loginType and dlsf are free-form strings: no enum or range is enforced here, and any code a
     * caller sets comes back unchanged.
     */
    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    /**
     * jgport is held as a String, so a port number is neither parsed nor range-checked in this
     * class.
     */
    public String getJgport() {
        return jgport;
    }

    public void setJgport(String jgport) {
        this.jgport = jgport;
    }

    public String getValidatestatus() {
        return validatestatus;
    }

    public void setValidatestatus(String validatestatus) {
        this.validatestatus = validatestatus;
    }

    public String getDlsf() {
        return dlsf;
    }

    public void setDlsf(String dlsf) {
        this.dlsf = dlsf;
    }

    public String getTaxmanSfz() {
        return taxmanSfz;
    }

    public void setTaxmanSfz(String taxmanSfz) {
        this.taxmanSfz = taxmanSfz;
    }

    public String getQyid() {
        return qyid;
    }

    public void setQyid(String qyid) {
        this.qyid = qyid;
    }

    public String getDldq() {
        return dldq;
    }

    public void setDldq(String dldq) {
        this.dldq = dldq;
    }
}
