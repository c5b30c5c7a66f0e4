package com.af.plugins;

import com.telvalia.util.ResourceHelper;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 替身：代替厂商库中的 com.af.plugins.JsonTools（registry 中没有），只含调用到的成员。
 */
public class JsonTools {

    // 读取类路径下的json文件
    public static JSONObject readJsonFile(String path) {
        try {
            return new JSONObject(ResourceHelper.getString(path));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static HashMap<String, Object> toHashMap(JSONObject json) {
        return new HashMap<String, Object>(json.toMap());
    }
}
