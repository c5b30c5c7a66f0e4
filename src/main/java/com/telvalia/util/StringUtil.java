package com.telvalia.util;

import com.af.plugins.JsonTools;
import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class StringUtil {
	
	/**
	 * @Title: hasLength
	 * @Description: TODO(判断字符串是否为null或空串，不是返回true)
	 * @param str 
	 * @return boolean
	 */
    public static boolean hasLength(String str) {
        // Whitespace-only text such as "  " counts as having no length.
        return (str != null && !"".equals(str.trim()));
    }
    
    /**
     * @Title: isBlank
     * @Description: TODO(判断字符串为null或者空串返回true)
     * @param str
     * @return boolean
     */
    public static boolean isBlank(String str) {
        return !StringUtil.hasLength(str);
    }
    
    /**
     * @Title: listToJsonArray
     * @Description: TODO(将List转换为JsonArray对象)
     * @param list
     * @return JSONArray
     */
    public static JSONArray listToJsonArray(List<Object> list) {
    	return new JSONArray(list);
    }
    
    /**
     * @Title: jsonArrayToList
     * @Description: TODO(将JSONArray转换为List对象<String>)
     * @param jsonArray
     * @return List<String>
     */
    public static List<String> jsonArrayToList(JSONArray jsonArray) {
    	// Round-trips through JSON text, so non-string elements come back as their text form, e.g.
    	// 12 becomes "12".
    	return JSON.parseArray(jsonArray.toString(), String.class);
    }
    
    /**
     * @Title: jsonArrayToLists
     * @Description: TODO(JSONArray转化为List<Object>)
     * @param jsonArray
     * @return List<Object>
     */
    public static List<Object> jsonArrayToLists(JSONArray jsonArray) {
    	return JSON.parseArray(jsonArray.toString(), Object.class);
    }
    
    /**
     * @Title: mapToJsonObject
     * @Description: TODO(将Map转换为JSONObject对象)
     * @param map
     * @return JSONObject
     */
    public static JSONObject mapToJsonObject(Map<Object, Object> map) {
    	return new JSONObject(map);
    }
    
    /**
     * @Title: jsonObjectToMap
     * @Description: TODO(将JSONObject对象转换为Map对象)
     * @param jsonObject
     * @return Map<String,Object>
     */
    public static Map<String, Object> jsonObjectToMap(JSONObject jsonObject) {
    	return JsonTools.toHashMap(jsonObject);
    }
    
    /**
     * @Title: jsonArrayToSet
     * @Description: TODO(将JSONArray转化为Set集合)
     * @param jsonArray
     * @return Set
     */
    public static Set jsonArrayToSet(JSONArray jsonArray) {
    	// Every element must be a JSONObject or getJSONObject throws; duplicates are dropped only
    	// when JSONObject equality says so.
    	Set<JSONObject> set = new HashSet<JSONObject>();
    	if(jsonArray.length() > 0) {
    		for(int i=0;i<jsonArray.length();i++) {
    			JSONObject jsonObject = jsonArray.getJSONObject(i);
    			set.add(jsonObject);
    		}
    	}
    	return set;
    }
    
    /**
     * @Title: setToJSONArray
     * @Description: TODO(Set转换为JSONArray)
     * @param set
     * @return JSONArray
     */
    public static JSONArray setToJSONArray(Set set) {
    	JSONArray jsonArray = new JSONArray();
    	for(Object object : set) {
    		// Every element is stored as its String.valueOf text, so a JSONObject from
    		// jsonArrayToSet comes back as a JSON string, not an object; null becomes "null".
    		jsonArray.put(String.valueOf(object));
    	}
    	return jsonArray;
    }
  
    /**
     * @Title: stringToboolean
     * @Description: TODO(String转换为boolean)
     * @param string 待转换的字符串
     * @return boolean 转换后的Boolean值
     */
    public static boolean stringToboolean(String string) {
    	// Only "true" in any letter case gives true; null, "yes" and "1" all give false.
    	return Boolean.valueOf(string);
    }

    /**
     * @Title: booleanToString
     * @Description: TODO(boolean 转 String)
     * @param tf 布尔类型输入
     * @return String
     */
    public static String booleanToString(boolean tf) {
    	return String.valueOf(tf);
    }
    
    /**
     * @Title: stringToLong
     * @Description: TODO(String 转换为 Long)
     * @param string
     * @return Long
     */
    public static Long stringToLong(String string) {
    	// Throws NumberFormatException on null, blank or out-of-range text such as
    	// "9223372036854775808".
    	return Long.valueOf(string);
    }
    
    /**
     * @Title: stringToInteger
     * @Description: TODO(String 转换为Integer)
     * @param string
     * @return Integer
     */
    public static Integer stringToInteger(String string) {
    	// Throws NumberFormatException on null, surrounding spaces or values above 2147483647.
    	return Integer.valueOf(string);
    }
    
    /**
     * @Title: integerToString
     * @Description: TODO(Integer 转换为 String)
     * @param integer
     * @return String
     */
    public static String integerToString(Integer integer) {
    	// A null Integer yields the text "null", not null.
    	return String.valueOf(integer);
    }
    
    /**
     * @Title: stringTobytes
     * @Description: TODO(String转换为byte[])
     * @param string
     * @return byte[]
     */
    public static byte[] stringTobytes(String string) {
    	// Encodes with the platform default charset, so the bytes for non-ASCII text can differ
    	// between machines.
    	return string.getBytes();
    }
    
    /**
     * @Title: bytesToString
     * @Description: TODO(byte[]转换为String)
     * @param bytes
     * @return String
     */
    public static String bytesToString(byte[] bytes) {
    	// Gives the bracketed list of signed byte values, e.g. "[104, 105]" for "hi", not the
    	// decoded text; it is not the inverse of stringTobytes.
    	return Arrays.toString(bytes);
    }
}
