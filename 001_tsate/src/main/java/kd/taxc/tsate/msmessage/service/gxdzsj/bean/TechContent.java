/*
 * Request head for the Guangxi tax bureau. It holds the application id, transaction code, version,
 * serial number, date, time, taxpayer id, identity token and signature. genSign computes the
 * signature over the other eight fields and returns it without storing it, so callers must set all
 * of them first and then call setSign.
 */
package kd.taxc.tsate.msmessage.service.gxdzsj.bean;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 广西电子税局报文头（service/head）：应用、交易码、流水、时间、纳税人、身份令牌与签名
 */
public class TechContent {

    private String appId;
    /** 交易码 */
    private String tranId;
    private String tranVersion;
    /** 交易流水号 */
    private String tranSeq;
    /** 交易日期 yyyyMMdd */
    private String tranDate;
    /** 交易时间 HHmmssSSS */
    private String tranTime;
    private String nsrsbh;
    /** 身份令牌 */
    private String token;
    /**
     * Not part of its own input: genSign leaves this field out of the signed content.
     */
    private String sign;

    /**
     * 报文头签名：按 app_id、tran_id、tran_version、tran_seq、tran_date、tran_time、nsrsbh、token 的顺序
     * 以“|”连接后接应用密钥，取 SHA-256 十六进制小写
     *
     * @param key 应用密钥
     * @return 签名
     */
    public String genSign(String key) {
        StringBuilder content = new StringBuilder();
        String[] values = {appId, tranId, tranVersion, tranSeq, tranDate, tranTime, nsrsbh, token};
        for (String value : values) {
            // A null field contributes an empty value but still its separator, so the content
            // always has eight "|" before the key. For example, appId "A", every other field null
            // and key "K" give "A||||||||K".
            content.append(value == null ? "" : value).append('|');
        }
        content.append(key == null ? "" : key);
        return DigestUtils.sha256Hex(content.toString());
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTranId() {
        return tranId;
    }

    public void setTranId(String tranId) {
        this.tranId = tranId;
    }

    public String getTranVersion() {
        return tranVersion;
    }

    public void setTranVersion(String tranVersion) {
        this.tranVersion = tranVersion;
    }

    public String getTranSeq() {
        return tranSeq;
    }

    public void setTranSeq(String tranSeq) {
        this.tranSeq = tranSeq;
    }

    public String getTranDate() {
        return tranDate;
    }

    public void setTranDate(String tranDate) {
        this.tranDate = tranDate;
    }

    public String getTranTime() {
        return tranTime;
    }

    public void setTranTime(String tranTime) {
        this.tranTime = tranTime;
    }

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
