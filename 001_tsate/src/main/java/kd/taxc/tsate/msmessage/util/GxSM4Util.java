package kd.taxc.tsate.msmessage.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import kd.taxc.tsate.common.util.Sm4Util;

/**
 * 广西电子税局报文加解密：国密 SM4（GB/T 32907）ECB 模式，PKCS7 填充，密文为 Base64 文本。
 * 密钥为应用密钥：32 位十六进制文本按十六进制取 16 字节，其余按 UTF-8 字节取前 16 字节（不足补 0）。
 */
public class GxSM4Util {

    private static final int BLOCK = 16;

    private GxSM4Util() {
    }

    /**
     * SM4-ECB 加密
     *
     * @param plain 明文
     * @param key   应用密钥
     * @return Base64 密文
     */
    public static String encryptByEcb(String plain, String key) throws Exception {
        return Base64.getEncoder().encodeToString(Sm4Util.encrypt(keyBytes(key), plain.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * SM4-ECB 解密
     *
     * @param cipher Base64 密文
     * @param key    应用密钥
     * @return 明文
     */
    public static String decryptByEcb(String cipher, String key) throws Exception {
        byte[] input = Base64.getDecoder().decode(cipher.replaceAll("\\s", ""));
        return new String(Sm4Util.decrypt(keyBytes(key), input), StandardCharsets.UTF_8);
    }

    private static byte[] keyBytes(String key) {
        if (key == null) {
            throw new IllegalArgumentException("SM4 key is empty");
        }
        if (key.matches("[0-9a-fA-F]{32}")) {
            byte[] bytes = new byte[BLOCK];
            for (int i = 0; i < BLOCK; i++) {
                bytes[i] = (byte) Integer.parseInt(key.substring(i * 2, i * 2 + 2), 16);
            }
            return bytes;
        }
        return Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), BLOCK);
    }
}
