/*
 * Wraps an MD5 digest and an HmacSHA1 keyed signature, rethrowing checked security exceptions as
 * unchecked ones.
 */
package kd.taxc.tsate.common.ext.cloudcc.utils;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * 摘要与签名工具。
 */
public class Md5Utils {

    private static final String HMAC_SHA1 = "HmacSHA1";

    /**
     * MD5 摘要，小写十六进制
     */
    public static String getEncode(byte[] data) {
        // The result is always 32 lowercase hex characters, since MD5 yields 16 bytes.
        return DigestUtils.md5Hex(data);
    }

    /**
     * 以密钥对数据做 HmacSHA1 签名，Base64 编码
     */
    public static String getSignature(byte[] data, byte[] key) {
        try {
            Mac mac = Mac.getInstance(HMAC_SHA1);
            mac.init(new SecretKeySpec(key, HMAC_SHA1));
            // The 20-byte HmacSHA1 result becomes a 28-character Base64 string ending in one =.
            return Base64.encodeBase64String(mac.doFinal(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
