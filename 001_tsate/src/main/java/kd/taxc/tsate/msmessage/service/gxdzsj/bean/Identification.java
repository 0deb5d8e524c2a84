/*
 * Holds the Guangxi tax bureau operator identity and turns it into the token sent in the request
 * head. genToken puts the six fields into a JSON object in a fixed order and SM4-encrypts it in
 * ECB mode with the application key; the setters are the only way to fill the fields.
 */
package kd.taxc.tsate.msmessage.service.gxdzsj.bean;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.taxc.tsate.msmessage.util.GxSM4Util;

/**
 * 广西电子税局办税人身份：角色、身份证件类型代码、用户类型、姓名、身份证件号码、密码
 */
public class Identification {

    private String role;
    private String sfzjlxDm;
    private String yhlx;
    private String xm;
    private String sfzjhm;
    /**
     * Serialized under the key "pd" in the token.
     */
    private String pd;

    /**
     * 身份令牌：身份信息的 JSON 文本经应用密钥 SM4 加密
     *
     * @param key 应用密钥
     * @return 令牌
     */
    public String genToken(String key) {
        // LinkedHashMap keeps insertion order, so the JSON keys come out as role, sfzjlxDm, yhlx,
        // xm, sfzjhm, pd.
        Map<String, String> identity = new LinkedHashMap<>(8);
        identity.put("role", role);
        identity.put("sfzjlxDm", sfzjlxDm);
        identity.put("yhlx", yhlx);
        identity.put("xm", xm);
        identity.put("sfzjhm", sfzjhm);
        identity.put("pd", pd);
        try {
            return GxSM4Util.encryptByEcb(JSON.toJSONString(identity), key);
        } catch (Exception e) {
            // Any encryption failure, for example an unusable key, is rethrown as KDBizException
            // with the prefix "gxdzsj token: " and the cause's message.
            throw new KDBizException("gxdzsj token: " + e.getMessage());
        }
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getSfzjlxDm() {
        return sfzjlxDm;
    }

    public void setSfzjlxDm(String sfzjlxDm) {
        this.sfzjlxDm = sfzjlxDm;
    }

    public String getYhlx() {
        return yhlx;
    }

    public void setYhlx(String yhlx) {
        this.yhlx = yhlx;
    }

    public String getXm() {
        return xm;
    }

    public void setXm(String xm) {
        this.xm = xm;
    }

    public String getSfzjhm() {
        return sfzjhm;
    }

    public void setSfzjhm(String sfzjhm) {
        this.sfzjhm = sfzjhm;
    }

    public String getPd() {
        return pd;
    }

    public void setPd(String pd) {
        this.pd = pd;
    }
}
