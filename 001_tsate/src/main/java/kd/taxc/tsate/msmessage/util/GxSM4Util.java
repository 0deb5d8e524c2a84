package kd.taxc.tsate.msmessage.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * 广西电子税局报文加解密：国密 SM4（GB/T 32907）ECB 模式，PKCS7 填充，密文为 Base64 文本。
 * 密钥为应用密钥：32 位十六进制文本按十六进制取 16 字节，其余按 UTF-8 字节取前 16 字节（不足补 0）。
 */
public class GxSM4Util {

    private static final int BLOCK = 16;

    private static final int[] SBOX = {
        0xd6, 0x90, 0xe9, 0xfe, 0xcc, 0xe1, 0x3d, 0xb7, 0x16, 0xb6, 0x14, 0xc2, 0x28, 0xfb, 0x2c, 0x05,
        0x2b, 0x67, 0x9a, 0x76, 0x2a, 0xbe, 0x04, 0xc3, 0xaa, 0x44, 0x13, 0x26, 0x49, 0x86, 0x06, 0x99,
        0x9c, 0x42, 0x50, 0xf4, 0x91, 0xef, 0x98, 0x7a, 0x33, 0x54, 0x0b, 0x43, 0xed, 0xcf, 0xac, 0x62,
        0xe4, 0xb3, 0x1c, 0xa9, 0xc9, 0x08, 0xe8, 0x95, 0x80, 0xdf, 0x94, 0xfa, 0x75, 0x8f, 0x3f, 0xa6,
        0x47, 0x07, 0xa7, 0xfc, 0xf3, 0x73, 0x17, 0xba, 0x83, 0x59, 0x3c, 0x19, 0xe6, 0x85, 0x4f, 0xa8,
        0x68, 0x6b, 0x81, 0xb2, 0x71, 0x64, 0xda, 0x8b, 0xf8, 0xeb, 0x0f, 0x4b, 0x70, 0x56, 0x9d, 0x35,
        0x1e, 0x24, 0x0e, 0x5e, 0x63, 0x58, 0xd1, 0xa2, 0x25, 0x22, 0x7c, 0x3b, 0x01, 0x21, 0x78, 0x87,
        0xd4, 0x00, 0x46, 0x57, 0x9f, 0xd3, 0x27, 0x52, 0x4c, 0x36, 0x02, 0xe7, 0xa0, 0xc4, 0xc8, 0x9e,
        0xea, 0xbf, 0x8a, 0xd2, 0x40, 0xc7, 0x38, 0xb5, 0xa3, 0xf7, 0xf2, 0xce, 0xf9, 0x61, 0x15, 0xa1,
        0xe0, 0xae, 0x5d, 0xa4, 0x9b, 0x34, 0x1a, 0x55, 0xad, 0x93, 0x32, 0x30, 0xf5, 0x8c, 0xb1, 0xe3,
        0x1d, 0xf6, 0xe2, 0x2e, 0x82, 0x66, 0xca, 0x60, 0xc0, 0x29, 0x23, 0xab, 0x0d, 0x53, 0x4e, 0x6f,
        0xd5, 0xdb, 0x37, 0x45, 0xde, 0xfd, 0x8e, 0x2f, 0x03, 0xff, 0x6a, 0x72, 0x6d, 0x6c, 0x5b, 0x51,
        0x8d, 0x1b, 0xaf, 0x92, 0xbb, 0xdd, 0xbc, 0x7f, 0x11, 0xd9, 0x5c, 0x41, 0x1f, 0x10, 0x5a, 0xd8,
        0x0a, 0xc1, 0x31, 0x88, 0xa5, 0xcd, 0x7b, 0xbd, 0x2d, 0x74, 0xd0, 0x12, 0xb8, 0xe5, 0xb4, 0xb0,
        0x89, 0x69, 0x97, 0x4a, 0x0c, 0x96, 0x77, 0x7e, 0x65, 0xb9, 0xf1, 0x09, 0xc5, 0x6e, 0xc6, 0x84,
        0x18, 0xf0, 0x7d, 0xec, 0x3a, 0xdc, 0x4d, 0x20, 0x79, 0xee, 0x5f, 0x3e, 0xd7, 0xcb, 0x39, 0x48
    };

    private static final int[] FK = {0xa3b1bac6, 0x56aa3350, 0x677d9197, 0xb27022dc};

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
        int[] rk = roundKeys(keyBytes(key));
        byte[] data = plain.getBytes(StandardCharsets.UTF_8);
        int pad = BLOCK - data.length % BLOCK;
        byte[] input = Arrays.copyOf(data, data.length + pad);
        Arrays.fill(input, data.length, input.length, (byte) pad);
        byte[] output = new byte[input.length];
        for (int i = 0; i < input.length; i += BLOCK) {
            crypt(input, i, output, rk, false);
        }
        return Base64.getEncoder().encodeToString(output);
    }

    /**
     * SM4-ECB 解密
     *
     * @param cipher Base64 密文
     * @param key    应用密钥
     * @return 明文
     */
    public static String decryptByEcb(String cipher, String key) throws Exception {
        int[] rk = roundKeys(keyBytes(key));
        byte[] input = Base64.getDecoder().decode(cipher.replaceAll("\\s", ""));
        if (input.length == 0 || input.length % BLOCK != 0) {
            throw new IllegalArgumentException("SM4 cipher length " + input.length);
        }
        byte[] output = new byte[input.length];
        for (int i = 0; i < input.length; i += BLOCK) {
            crypt(input, i, output, rk, true);
        }
        int pad = output[output.length - 1] & 0xff;
        if (pad < 1 || pad > BLOCK) {
            throw new IllegalArgumentException("SM4 padding " + pad);
        }
        return new String(output, 0, output.length - pad, StandardCharsets.UTF_8);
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

    private static int[] roundKeys(byte[] key) {
        int[] k = new int[36];
        for (int i = 0; i < 4; i++) {
            k[i] = toInt(key, i * 4) ^ FK[i];
        }
        int[] rk = new int[32];
        for (int i = 0; i < 32; i++) {
            int ck = 0;
            for (int j = 0; j < 4; j++) {
                ck = (ck << 8) | (((4 * i + j) * 7) & 0xff);
            }
            int t = tau(k[i + 1] ^ k[i + 2] ^ k[i + 3] ^ ck);
            k[i + 4] = k[i] ^ t ^ Integer.rotateLeft(t, 13) ^ Integer.rotateLeft(t, 23);
            rk[i] = k[i + 4];
        }
        return rk;
    }

    private static void crypt(byte[] in, int offset, byte[] out, int[] rk, boolean decrypt) {
        int[] x = new int[36];
        for (int i = 0; i < 4; i++) {
            x[i] = toInt(in, offset + i * 4);
        }
        for (int i = 0; i < 32; i++) {
            int t = tau(x[i + 1] ^ x[i + 2] ^ x[i + 3] ^ rk[decrypt ? 31 - i : i]);
            x[i + 4] = x[i] ^ t ^ Integer.rotateLeft(t, 2) ^ Integer.rotateLeft(t, 10)
                    ^ Integer.rotateLeft(t, 18) ^ Integer.rotateLeft(t, 24);
        }
        for (int i = 0; i < 4; i++) {
            int v = x[35 - i];
            out[offset + i * 4] = (byte) (v >>> 24);
            out[offset + i * 4 + 1] = (byte) (v >>> 16);
            out[offset + i * 4 + 2] = (byte) (v >>> 8);
            out[offset + i * 4 + 3] = (byte) v;
        }
    }

    private static int tau(int a) {
        return (SBOX[(a >>> 24) & 0xff] << 24) | (SBOX[(a >>> 16) & 0xff] << 16)
                | (SBOX[(a >>> 8) & 0xff] << 8) | SBOX[a & 0xff];
    }

    private static int toInt(byte[] b, int offset) {
        return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16) | ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
    }
}
