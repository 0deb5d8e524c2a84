/*
 * Assembles a signed request body. Callers set nonce, timestamp and token, add business parameters
 * and optional login info, then call genSign last. The signature is computed from params,
 * timestamp, nonce and token as they stand at that moment, so any later change leaves sign stale.
 * appId is carried in the body but is not part of the signature.
 */
package kd.taxc.tsate.msmessage.service.zwy.api;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import kd.taxc.tsate.common.util.RsaCryptTools;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 账无忧业务请求报文：{appId, nonce, timestamp, token, params, sign}。
 * 登录信息以 RSA 私钥加密后放入 params.extraInfo；
 * sign = RSA私钥加密(md5Hex(params 按键排序的 k=v&amp;... + timestamp + nonce + token))
 */
public class BaseRequestParams {

    private static final String EXTRA_INFO = "extraInfo";

    private String appId;

    private String nonce;

    private String timestamp;

    private String token;

    /**
     * Mutable and exposed by getParams, so entries added through the getter are also signed if
     * genSign runs afterwards.
     */
    private Map<String, Object> params = new HashMap<>(8);

    private String sign;

    /**
     * 加入业务参数
     */
    public void addBusinessParams(Map<String, Object> businessParams) {
        if (businessParams != null) {
            // putAll overwrites existing keys, including extraInfo if a business map carries that
            // key.
            params.putAll(businessParams);
        }
    }

    /**
     * 加入登录信息（加密后放入 extraInfo）
     */
    public void addExtraInfoParams(Map<String, Object> extraInfo) {
        if (extraInfo != null) {
            // The whole login map is serialized to JSON and encrypted as one string value under
            // extraInfo.
            params.put(EXTRA_INFO, RsaCryptTools.encryptByPrivateKey(JSON.toJSONString(extraInfo)));
        }
    }

    /**
     * 按当前参数生成签名
     */
    public void genSign() {
        StringBuilder urlParam = new StringBuilder();
        // A sorted copy makes the signed string independent of HashMap iteration order; params
        // itself is left unchanged.
        Iterator<Map.Entry<String, Object>> iterator = new TreeMap<>(params).entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> item = iterator.next();
            // Values are appended through their string form. For example, params {b=2, a=1}
            // produce a=1&b=2, and a null value appears as the text null.
            urlParam.append(item.getKey()).append('=').append(item.getValue());
            if (iterator.hasNext()) {
                urlParam.append('&');
            }
        }
        // timestamp, nonce and token are appended with no separator, in that order, after the
        // sorted pairs; a null field is concatenated as the text null.
        sign = RsaCryptTools.encryptByPrivateKey(DigestUtils.md5Hex(urlParam + timestamp + nonce + token));
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Null until genSign has run.
     */
    public String getSign() {
        return sign;
    }
}
