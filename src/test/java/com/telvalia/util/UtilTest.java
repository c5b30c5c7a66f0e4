/*
 * Checks that Util.error throws a WebException carrying the status and msg of the given JSON
 * object as its HTTP status and entity. It also checks which pairings of an aoteEncrypt payload
 * and encryption settings Util.checkEncry refuses or lets through.
 */
package com.telvalia.util;

import static org.junit.Assert.*;

import com.telvalia.rs.mapper.WebException;

import org.json.JSONObject;
import org.junit.Test;

public class UtilTest {
    @Test
    public void errorThrowsStatusAndMsg() {
        WebException e = assertThrows(WebException.class,
                () -> new Util().error(new JSONObject().put("status", "704").put("msg", "余额不足")));
        assertEquals(704, e.getResponse().getStatus());
        assertEquals("余额不足", e.getResponse().getEntity());
        // status is accepted as a number as well as a numeric string.
        assertEquals(404, assertThrows(WebException.class,
                () -> new Util().error(new JSONObject().put("status", 404).put("msg", "无"))).getResponse().getStatus());
        // Non-numeric status text ends in NumberFormatException instead of a WebException.
        assertThrows(NumberFormatException.class,
                () -> new Util().error(new JSONObject().put("status", "坏").put("msg", "m")));
    }

    @Test
    public void checkEncry() {
        JSONObject enc = new JSONObject().put("aoteEncrypt", "x"), plain = new JSONObject();
        // A payload carrying aoteEncrypt is refused when the settings are null or empty.
        assertThrows(RuntimeException.class, () -> Util.checkEncry(enc, null));
        assertThrows(RuntimeException.class, () -> Util.checkEncry(enc, new JSONObject()));
        // A plain payload is refused when the settings ask for encryption.
        assertThrows(RuntimeException.class, () -> Util.checkEncry(plain, new JSONObject().put("isEncrypt", true)));
        // 以下放行
        Util.checkEncry(plain, null);
        Util.checkEncry(enc, new JSONObject().put("encryKey", "k").put("isEncrypt", true));
        Util.checkEncry(plain, new JSONObject().put("isEncrypt", false));
    }
}
