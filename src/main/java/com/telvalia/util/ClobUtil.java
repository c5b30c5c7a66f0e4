/*
 * Copies a JDBC Clob's whole character stream into a String in 4096-char chunks, returning null
 * for a null stream.
 */
package com.telvalia.util;

import java.io.Reader;
import java.sql.Clob;

/**
 * 大文本处理类
 */
public class ClobUtil {
    /**
     * 处理字段是 Clob 类型的，转换为 String
     *
     * @param clob 大文本字段
     * @return 对应的字符串
     */
    public static String getClobString(Clob clob) {
        try {
            try (Reader is = clob.getCharacterStream()) {
                if (is == null) {
                    return null;
                }
                StringBuilder sb = new StringBuilder();
                char[] charBuffer = new char[4096];
                // The loop ends when read returns -1 at end of stream.
                for (int ii = is.read(charBuffer); ii > 0; ii = is.read(charBuffer)) {
                    sb.append(charBuffer, 0, ii);
                }
                return sb.toString();
            }
        } catch (Exception e) {
            // A null clob or read error yields an empty string.
            return "";
        }
    }
}
