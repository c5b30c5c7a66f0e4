/*
 * Converts a string-keyed map into a JSONObject using the org.json constructor.
 */
package com.telvalia.util;

import java.util.Map;

import org.json.JSONObject;

public class JsonTransfer {

    public static JSONObject MapToJson(Map<String, Object> map) {
        return new JSONObject(map);
    }
}
