/*
 * Holds the parsed config.json as one shared static JSONObject; its dash-separated URL lists are
 * matched against request URIs by substring.
 */
package com.telvalia.filter;

import com.af.plugins.JsonTools;

import org.json.JSONObject;

/**
 * config.json 配置，放行地址包含 PassUrl 中的固定地址
 */
public class Config {
    public static JSONObject config = JsonTools.readJsonFile("config.json");

    static {
        String passUrls = String.join("-", PassUrl.PASSURL_ARRAY);
        String configured = config.optString("passurl_array");
        // An absent key yields an empty string, so only the fixed list is stored then, with no
        // leading dash.
        config.put("passurl_array", configured.isEmpty() ? passUrls : configured + "-" + passUrls);
    }

    /**
     * 返回数据是否需要经ResponseFilter处理(filterurl_array，以"-"分隔)
     */
    public static boolean filterCheck(String uri) {
        for (String item : config.optString("filterurl_array").split("-")) {
            // Empty pieces from doubled or trailing dashes are skipped, since every URI contains
            // the empty string.
            if (!item.isEmpty() && uri.contains(item)) {
                return true;
            }
        }
        return false;
    }
}
