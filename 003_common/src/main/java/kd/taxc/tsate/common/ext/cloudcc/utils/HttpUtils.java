/*
 * Builds a query string from UrlParams. The TreeMap fixes the order as AccessKeyID, Signature,
 * SignatureNonce, TimeStamp, Version. Null values are dropped, and each remaining value is
 * URL-encoded as UTF-8.
 */
package kd.taxc.tsate.common.ext.cloudcc.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import kd.taxc.tsate.common.ext.cloudcc.beans.UrlParams;

/**
 * 云上城接口地址参数拼接。
 */
public class HttpUtils {

    /**
     * 按参数名排序拼接签名参数（跳过空值，值按 UTF-8 编码）：未设签名时得到待签名串，设签名后得到完整查询串
     */
    public static String buildUrlParams(UrlParams urlParams) {
        Map<String, String> params = new TreeMap<>();
        params.put("AccessKeyID", urlParams.getAccessKeyID());
        params.put("Signature", urlParams.getSignature());
        params.put("SignatureNonce", urlParams.getSignatureNonce());
        params.put("TimeStamp", urlParams.getTimeStamp());
        params.put("Version", urlParams.getVersion());
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> item : params.entrySet()) {
            if (item.getValue() == null) {
                continue;
            }
            // The & goes only before the second and later pairs, so skipped nulls never leave a
            // stray or doubled separator.
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(item.getKey()).append('=').append(encode(item.getValue()));
        }
        return sb.toString();
    }

    private static String encode(String value) {
        try {
            // URLEncoder uses form encoding, so a space becomes + and a colon becomes %3A.
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
