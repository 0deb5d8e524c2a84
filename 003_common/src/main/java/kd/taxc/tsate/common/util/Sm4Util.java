/*
 * Implements SM4 block encryption in ECB mode. encryptEcb reads a hex key from the parameter
 * configuration, checks that it decodes to 16 bytes, and hex-encodes the output of encrypt.
 * encrypt pads with pad and runs crypt with round keys from roundKeys; decrypt runs crypt with the
 * round keys taken in reverse order and strips the padding. crypt and roundKeys rely on tau,
 * linear, ck and the byte/int converters.
 */
package kd.taxc.tsate.common.util;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * SM4 加密工具（GB/T 32907，ECB 模式，PKCS#7 填充，结果为小写十六进制）。
 * 密钥取自参数配置（tsate_param_setting）gzdzsj_sm4_key：32 位十六进制（16 字节）。
 */
public class Sm4Util {

    private static final String KEY_CONFIG = "gzdzsj_sm4_key";
    /**
     * Block and key size in bytes.
     */
    private static final int BLOCK = 16;

    /**
     * Substitution table with 256 entries, indexed by one byte in tau.
     */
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
            0x18, 0xf0, 0x7d, 0xec, 0x3a, 0xdc, 0x4d, 0x20, 0x79, 0xee, 0x5f, 0x3e, 0xd7, 0xcb, 0x39, 0x48};

    /**
     * XORed into the four key words before the round keys are derived.
     */
    private static final int[] FK = {0xa3b1bac6, 0x56aa3350, 0x677d9197, 0xb27022dc};

    /**
     * 用参数配置中的密钥做 SM4-ECB 加密
     *
     * @param plain 明文（UTF-8）
     * @return 密文的十六进制
     */
    public static String encryptEcb(String plain) {
        String hexKey = CommonInfoUtil.getCommonConfigInfo().get(KEY_CONFIG);
        if (StringUtils.isBlank(hexKey)) {
            throw new KDBizException(ResManager.loadKDString("参数配置中未配置密钥：", "Sm4Util_0", "taxc-tsate-common", new Object[0]) + KEY_CONFIG);
        }
        byte[] key;
        try {
            // Odd-length or non-hex text maps to null so that it reaches the same format error as
            // a wrong length.
            key = Hex.decodeHex(hexKey.trim());
        } catch (DecoderException e) {
            key = null;
        }
        // 32 hex characters give 16 bytes and pass; 30 characters give 15 bytes and fail.
        if (key == null || key.length != BLOCK) {
            throw new KDBizException(ResManager.loadKDString("密钥格式错误：", "Sm4Util_1", "taxc-tsate-common", new Object[0]) + KEY_CONFIG);
        }
        // plain must not be null; the result uses two lowercase hex characters per byte, so its
        // length is a multiple of 32.
        return Hex.encodeHexString(encrypt(key, plain.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * SM4-ECB 加密，PKCS7 填充
     *
     * @param key   16 字节密钥
     * @param plain 明文
     * @return 密文
     */
    public static byte[] encrypt(byte[] key, byte[] plain) {
        // roundKeys reads key bytes 0 to 15, so a shorter key throws and bytes past the sixteenth
        // are ignored.
        return crypt(pad(plain), roundKeys(key), false);
    }

    /**
     * SM4-ECB 解密，去掉 PKCS7 填充
     *
     * @param key    16 字节密钥
     * @param cipher 密文（16 字节的整数倍）
     * @return 明文
     */
    public static byte[] decrypt(byte[] key, byte[] cipher) {
        // Because encrypt always adds 1 to 16 bytes of padding, valid ciphertext is a non-empty
        // multiple of 16.
        if (cipher.length == 0 || cipher.length % BLOCK != 0) {
            throw new IllegalArgumentException("SM4 cipher length " + cipher.length);
        }
        byte[] out = crypt(cipher, roundKeys(key), true);
        // The last byte gives the padding count; only its range is checked before truncating.
        int padding = out[out.length - 1] & 0xff;
        if (padding < 1 || padding > BLOCK) {
            throw new IllegalArgumentException("SM4 padding " + padding);
        }
        return java.util.Arrays.copyOf(out, out.length - padding);
    }

    private static byte[] pad(byte[] data) {
        // There are always 1 to 16 padding bytes: 16 bytes in gives 32 bytes out, and 5 bytes in
        // gets 11 bytes of value 11.
        int padding = BLOCK - data.length % BLOCK;
        byte[] out = new byte[data.length + padding];
        System.arraycopy(data, 0, out, 0, data.length);
        for (int i = data.length; i < out.length; i++) {
            out[i] = (byte) padding;
        }
        return out;
    }

    private static byte[] crypt(byte[] data, int[] rk, boolean decrypt) {
        byte[] out = new byte[data.length];
        int[] x = new int[4];
        // Each 16-byte block is processed on its own, so equal plaintext blocks give equal
        // ciphertext blocks.
        for (int offset = 0; offset < data.length; offset += BLOCK) {
            for (int i = 0; i < 4; i++) {
                x[i] = toInt(data, offset + i * 4);
            }
            for (int r = 0; r < 32; r++) {
                // Each round replaces the oldest word with x0 XOR L(tau(x1 ^ x2 ^ x3 ^ rk)) and
                // shifts the rest; decryption uses the same rounds with keys 31 down to 0.
                int t = x[0] ^ linear(tau(x[1] ^ x[2] ^ x[3] ^ rk[decrypt ? 31 - r : r]));
                x[0] = x[1];
                x[1] = x[2];
                x[2] = x[3];
                x[3] = t;
            }
            // The final four words are written in reverse order, last state word first.
            for (int i = 0; i < 4; i++) {
                toBytes(x[3 - i], out, offset + i * 4);
            }
        }
        return out;
    }

    private static int[] roundKeys(byte[] key) {
        int[] k = new int[4];
        for (int i = 0; i < 4; i++) {
            // Key words are read big-endian, as the data words are.
            k[i] = toInt(key, i * 4) ^ FK[i];
        }
        int[] rk = new int[32];
        for (int r = 0; r < 32; r++) {
            int t = tau(k[1] ^ k[2] ^ k[3] ^ ck(r));
            // The key schedule mixes with rotations by 13 and 23, unlike the 2, 10, 18 and 24 used
            // by linear for data.
            int next = k[0] ^ t ^ Integer.rotateLeft(t, 13) ^ Integer.rotateLeft(t, 23);
            rk[r] = next;
            k[0] = k[1];
            k[1] = k[2];
            k[2] = k[3];
            k[3] = next;
        }
        return rk;
    }

    /** 固定参数 CK：第 j 字节为 (4r + j) * 7 mod 256 */
    private static int ck(int r) {
        int value = 0;
        for (int j = 0; j < 4; j++) {
            // Each byte is taken mod 256 and shifted in most significant first: r = 0 gives
            // 0x00070e15 and r = 1 gives 0x1c232a31.
            value = (value << 8) | (((4 * r + j) * 7) & 0xff);
        }
        return value;
    }

    private static int tau(int a) {
        // Each of the four bytes is replaced through SBOX in place, keeping its position in the
        // word.
        return (SBOX[(a >>> 24) & 0xff] << 24) | (SBOX[(a >>> 16) & 0xff] << 16) | (SBOX[(a >>> 8) & 0xff] << 8) | SBOX[a & 0xff];
    }

    private static int linear(int b) {
        // Mixes the substituted word with its own rotations by 2, 10, 18 and 24 bits.
        return b ^ Integer.rotateLeft(b, 2) ^ Integer.rotateLeft(b, 10) ^ Integer.rotateLeft(b, 18) ^ Integer.rotateLeft(b, 24);
    }

    private static int toInt(byte[] b, int offset) {
        // Big-endian: bytes 01 02 03 04 give 0x01020304; masking with 0xff stops negative bytes
        // from sign-extending.
        return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16) | ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
    }

    private static void toBytes(int value, byte[] out, int offset) {
        // Inverse of toInt, writing the most significant byte first.
        out[offset] = (byte) (value >>> 24);
        out[offset + 1] = (byte) (value >>> 16);
        out[offset + 2] = (byte) (value >>> 8);
        out[offset + 3] = (byte) value;
    }
}
