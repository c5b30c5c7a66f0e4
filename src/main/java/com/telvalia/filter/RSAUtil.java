/*
 * Turns UTF-8 strings into Base64 AES ciphertext and back; both directions build their cipher
 * through the same key derivation, and the padding that aesEncrypt adds is what aesDecrypt strips.
 */
package com.telvalia.filter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密，密钥由字符串的SHA-256摘要取前16字节
 */
public class RSAUtil {

    public static String aesEncrypt(String content, String key) throws Exception {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        // 自行补位：密文块数不为3的倍数，使Base64结果总以=结尾，ResponseFilter据此识别密文
        int pad = 16 - data.length % 16;
        // Example: 20 bytes get 12 pad bytes, making two blocks; 32 bytes would make three blocks,
        // so 32 pad bytes are added instead, giving four.
        if ((data.length + pad) / 16 % 3 == 0) {
            pad += 16;
        }
        byte[] padded = Arrays.copyOf(data, data.length + pad);
        // Every pad byte holds the pad count, 1 to 32, and aesDecrypt reads it back from the last
        // byte to cut the padding off.
        Arrays.fill(padded, data.length, padded.length, (byte) pad);
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(padded));
    }

    public static String aesDecrypt(String content, String key) throws Exception {
        byte[] padded = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(content));
        return new String(padded, 0, padded.length - padded[padded.length - 1], StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
        return cipher;
    }
}
