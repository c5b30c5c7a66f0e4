/*
 * Pins StringUtil's conversion helpers between strings, numbers, booleans, byte arrays and
 * org.json arrays and objects, lists, maps and sets.
 */
package com.telvalia.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class StringUtilTest {
    @Test
    public void conversions() {
        // hasLength is true for text with spaces around it; isBlank is true for whitespace only
        // and for null.
        assertTrue(StringUtil.hasLength(" a ") && StringUtil.isBlank("  ") && StringUtil.isBlank(null));

        JSONArray arr = new JSONArray().put(12).put("a");
        // jsonArrayToList turns each element into its string form, while jsonArrayToLists keeps 12
        // as an Integer.
        assertEquals(Arrays.asList("12", "a"), StringUtil.jsonArrayToList(arr));
        assertEquals(Arrays.asList(12, "a"), StringUtil.jsonArrayToLists(arr));
        assertEquals(arr.toString(), StringUtil.listToJsonArray(Arrays.<Object>asList(12, "a")).toString());
        assertEquals(1, StringUtil.mapToJsonObject(Collections.<Object, Object>singletonMap("k", 1)).get("k"));
        JSONObject o = new JSONObject().put("k", 1);
        assertEquals(Collections.singletonMap("k", 1), StringUtil.jsonObjectToMap(o));
        // 同一对象只留一个；转回数组时成了字符串
        JSONArray objs = new JSONArray().put(o).put(o);
        assertEquals(Collections.singleton(o), StringUtil.jsonArrayToSet(objs));
        assertEquals("[\"{\\\"k\\\":1}\"]", StringUtil.setToJSONArray(StringUtil.jsonArrayToSet(objs)).toString());
        // An element that is not a JSON object makes jsonArrayToSet throw.
        assertThrows(Exception.class, () -> StringUtil.jsonArrayToSet(new JSONArray().put(1)));

        // Only "true", in any letter case, gives true; "yes" and null both give false.
        assertTrue(StringUtil.stringToboolean("TRUE"));
        assertFalse(StringUtil.stringToboolean("yes") || StringUtil.stringToboolean(null));
        assertEquals("false", StringUtil.booleanToString(false));
        assertEquals(Long.valueOf(Long.MAX_VALUE), StringUtil.stringToLong("9223372036854775807"));
        // One past Long.MAX_VALUE throws instead of wrapping around to a negative value.
        assertThrows(NumberFormatException.class, () -> StringUtil.stringToLong("9223372036854775808"));
        assertEquals(Integer.valueOf(-5), StringUtil.stringToInteger("-5"));
        // Whitespace is not trimmed, so " 1" fails to parse.
        assertThrows(NumberFormatException.class, () -> StringUtil.stringToInteger(" 1"));
        // null becomes the four-letter text "null".
        assertEquals("null", StringUtil.integerToString(null));
        // The expected text lists the codes of 'h' (104) and 'i' (105).
        assertEquals("[104, 105]", StringUtil.bytesToString(StringUtil.stringTobytes("hi")));
    }
}
