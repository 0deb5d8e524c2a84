/*
 * Holds the public parameters that HttpUtils.buildUrlParams sorts by name and URL-encodes. Leaving
 * signature null yields the string to sign; setting it and building again yields the final query.
 * Any null field is skipped by the builder.
 */
package kd.taxc.tsate.common.ext.cloudcc.beans;

/**
 * 云上城接口地址上的公共签名参数。
 */
public class UrlParams {

    /** 接口版本 */
    private String version;
    /** 时间戳，格式 yyyy-MM-dd'T'HH:mm:ss'Z'（东八区） */
    private String timeStamp;
    /** 随机数 */
    private String signatureNonce;
    /** 访问标识 */
    private String accessKeyID;
    /** 签名 */
    private String signature;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    /**
     * The value is stored as given, so formatting it to the documented pattern is up to the
     * caller. The builder later percent-encodes its colons.
     */
    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getSignatureNonce() {
        return signatureNonce;
    }

    public void setSignatureNonce(String signatureNonce) {
        this.signatureNonce = signatureNonce;
    }

    public String getAccessKeyID() {
        return accessKeyID;
    }

    public void setAccessKeyID(String accessKeyID) {
        this.accessKeyID = accessKeyID;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
