/*
 * Checks that SqlHelper.toJson turns a CLOB column into its full text, and that
 * ClobUtil.getClobString gives an empty string when reading fails.
 */
package com.telvalia.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;

import javax.sql.rowset.serial.SerialClob;

import org.junit.Test;

// SqlHelper.toJson 用 ClobUtil 把 CLOB 列转为文本
public class ClobUtilTest {
    @Test
    public void clobColumnBecomesText() throws Exception {
        // 超过一次读取的缓冲（4096）
        char[] big = new char[5000];
        Arrays.fill(big, '长');
        Object row = Collections.singletonMap("f_text", new SerialClob(big));
        assertEquals(new String(big), SqlHelper.toJson(Arrays.asList(row)).getJSONObject(0).getString("f_text"));
        // 读取出错时返回空串
        SerialClob freed = new SerialClob("x".toCharArray());
        // After free the SerialClob no longer holds its data, so the later read fails and takes
        // the error path.
        freed.free();
        assertEquals("", ClobUtil.getClobString(freed));
    }
}
