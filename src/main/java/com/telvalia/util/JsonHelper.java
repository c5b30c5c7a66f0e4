/*
 * Turns JSON objects into plain maps and, for Hibernate dynamic-map entities, into maps whose
 * values match each mapped property's Java type. The entity variant first flattens the JSON, then
 * looks each key up in the entity's class metadata and converts its value through convert.
 */
package com.telvalia.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.type.Type;
import org.json.JSONObject;

/**
 * json与map转换
 */
public class JsonHelper {

    // json转为可修改的map，null时返回空map
    public static Map<String, Object> toMap(JSONObject json) {
        return json == null ? new HashMap<String, Object>() : json.toMap();
    }

    // json转为实体的动态map，值按实体属性类型转换
    public static Map<String, Object> toMap(JSONObject json, String entityName, SessionFactory factory) throws Exception {
        // A null json becomes an empty map here, so the result is an empty map too.
        return toMap(toMap(json), entityName, factory);
    }

    public static Map<String, Object> toMap(Map<String, Object> map, String entityName, SessionFactory factory) throws Exception {
        ClassMetadata cmd = factory.getClassMetadata(entityName);
        Map<String, Object> result = new HashMap<String, Object>();
        for (String key : map.keySet()) {
            Type type;
            if (key.equals(cmd.getIdentifierPropertyName())) {
                type = cmd.getIdentifierType();
            } else if (Arrays.asList(cmd.getPropertyNames()).contains(key)) {
                type = cmd.getPropertyType(key);
            } else {
                // Keys that are neither the identifier nor a mapped property are dropped from the
                // result.
                continue;
            }
            // 关联属性不转换
            if (type.isAssociationType()) {
                // The key is left out of the result altogether, not copied unconverted.
                continue;
            }
            result.put(key, convert(map.get(key), type.getReturnedClass()));
        }
        return result;
    }

    private static Object convert(Object value, Class<?> clazz) throws Exception {
        if (value == null || value == JSONObject.NULL || clazz.isInstance(value)) {
            return value == JSONObject.NULL ? null : value;
        }
        String text = value.toString();
        if (clazz == String.class) {
            return text;
        } else if (clazz == Integer.class) {
            // Parsing through BigDecimal accepts "33" and "33.0"; intValue drops any fraction, so
            // "33.7" gives 33.
            return new BigDecimal(text).intValue();
        } else if (clazz == Long.class) {
            return new BigDecimal(text).longValue();
        } else if (clazz == Double.class) {
            return Double.valueOf(text);
        } else if (clazz == BigDecimal.class) {
            return new BigDecimal(text);
        } else if (clazz == BigInteger.class) {
            return new BigInteger(text);
        } else if (clazz == Boolean.class) {
            // Only "1" or a case-insensitive "true" yields true; every other text yields false.
            return "1".equals(text) || Boolean.parseBoolean(text);
        } else if (Date.class.isAssignableFrom(clazz)) {
            // Text of ten characters or fewer uses the date-only pattern; longer text must also
            // carry hours, minutes and seconds.
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        }
        // Types not listed above pass through unchanged.
        return value;
    }
}
