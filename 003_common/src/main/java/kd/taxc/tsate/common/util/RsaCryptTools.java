/*
 * Encrypts text with RSA keys read from the parameter configuration. Each public method picks a
 * configuration key, privateKey or publicKey decodes its Base64 value into a key, and encrypt
 * splits the UTF-8 bytes into chunks that fit the key, encrypts each, concatenates the blocks and
 * Base64-encodes them. Keys are read and parsed again on every call. A missing key, a bad key or a
 * cipher failure is raised as KDBizException.
 */
package kd.taxc.tsate.common.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * RSA 加密工具（RSA/ECB/PKCS1Padding，按密钥长度分段，结果 Base64）。
 * 密钥取自参数配置（tsate_param_setting，Base64）：账无忧私钥 zwy_rsa_private_key（PKCS#8）、
 * 账无忧公钥 zwy_rsa_public_key（X.509）、企享云公钥 qxy_rsa_public_key（X.509）。
 */
public class RsaCryptTools {

    private static final String RSA = "RSA";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final String ZWY_PRIVATE_KEY = "zwy_rsa_private_key";
    private static final String ZWY_PUBLIC_KEY = "zwy_rsa_public_key";
    private static final String QXY_PUBLIC_KEY = "qxy_rsa_public_key";

    /**
     * 用账无忧私钥加密（签名、登录信息）
     */
    public static String encryptByPrivateKey(String data) {
        // The key is built before encrypt runs, so a missing or bad key throws even when data is
        // null.
        return encrypt(data, privateKey(ZWY_PRIVATE_KEY));
    }

    /**
     * 用账无忧公钥加密（申报数据）
     */
    public static String encrypt(String data) {
        return encrypt(data, publicKey(ZWY_PUBLIC_KEY));
    }

    /**
     * 用企享云公钥加密（账号密码等字段）
     */
    public static String qxyDataEncrypt(String data) {
        return encrypt(data, publicKey(QXY_PUBLIC_KEY));
    }

    private static String encrypt(String data, Key key) {
        // Null data returns null, though only after the key has already been loaded by the caller.
        if (data == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
            // PKCS#1 padding needs 11 bytes per block, so a 2048-bit key allows 256 - 11 = 245
            // plaintext bytes per chunk, and each chunk encrypts to 256 bytes.
            int block = ((RSAKey) key).getModulus().bitLength() / 8 - 11;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // With 245-byte chunks, 500 bytes split into 245, 245 and 10, giving 768 bytes of
            // ciphertext; empty input gives empty output.
            for (int offset = 0; offset < bytes.length; offset += block) {
                out.write(cipher.doFinal(bytes, offset, Math.min(block, bytes.length - offset)));
            }
            return Base64.encodeBase64String(out.toByteArray());
        } catch (GeneralSecurityException | java.io.IOException e) {
            throw new KDBizException(ResManager.loadKDString("RSA 加密失败：", "RsaCryptTools_0", "taxc-tsate-common", new Object[0]) + e.getMessage());
        }
    }

    private static Key privateKey(String configKey) {
        try {
            return KeyFactory.getInstance(RSA).generatePrivate(new PKCS8EncodedKeySpec(keyBytes(configKey)));
        } catch (GeneralSecurityException e) {
            throw invalidKey(configKey, e);
        }
    }

    private static Key publicKey(String configKey) {
        try {
            return KeyFactory.getInstance(RSA).generatePublic(new X509EncodedKeySpec(keyBytes(configKey)));
        } catch (GeneralSecurityException e) {
            throw invalidKey(configKey, e);
        }
    }

    private static byte[] keyBytes(String configKey) {
        String value = CommonInfoUtil.getCommonConfigInfo().get(configKey);
        if (StringUtils.isBlank(value)) {
            throw new KDBizException(ResManager.loadKDString("参数配置中未配置密钥：", "RsaCryptTools_1", "taxc-tsate-common", new Object[0]) + configKey);
        }
        // Surrounding whitespace is trimmed before Base64 decoding.
        return Base64.decodeBase64(value.trim());
    }

    /**
     * Returns rather than throws, so callers write throw to keep the compiler's flow analysis.
     */
    private static KDBizException invalidKey(String configKey, Exception e) {
        return new KDBizException(ResManager.loadKDString("密钥格式错误：", "RsaCryptTools_2", "taxc-tsate-common", new Object[0]) + configKey + " " + e.getMessage());
    }
}
