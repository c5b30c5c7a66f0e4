/*
 * Prefixes a value and replaces each letter or digit by a fixed shifted alphabet.
 */
package com.telvalia.util;

/**
 * 替换加密：前缀加逐字符替换，值的一部分加密后就是密文的一部分，可用于模糊查询
 */
public class SubstitutionCipherUtil {
    private static final String PREFIX = "SC#";
    private static final String PLAIN = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    // 替换表：字母数字表循环移17位
    private static final String CIPHER = PLAIN.substring(17) + PLAIN.substring(0, 17);

    public static String encrypt(String value) {
        StringBuilder sb = new StringBuilder(PREFIX);
        for (char c : value.toCharArray()) {
            int i = PLAIN.indexOf(c);
            // Characters outside PLAIN are copied unchanged.
            sb.append(i < 0 ? c : CIPHER.charAt(i));
        }
        return sb.toString();
    }
}
