/*
 * Checks that JsonTransfer.MapToJson drops null-valued entries, and that a null map gives an empty
 * object.
 */
package com.telvalia.util;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class JsonTransferTest {
    @Test
    public void mapToJson() {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("n", 1);
        m.put("none", null);
        JSONObject j = JsonTransfer.MapToJson(m);
        assertEquals("{\"n\":1}", j.toString());
        assertEquals(0, JsonTransfer.MapToJson(null).length());
    }
}
