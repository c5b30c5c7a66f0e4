package com.telvalia.logic;

import com.telvalia.module.ModuleMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * 解析plugins.xml，别名对应插件实例，供表达式调用
 */
public class PluginMapper {
    private static Map<String, Object> plugins;

    public static synchronized Map<String, Object> getPlugins() {
        if (plugins == null) {
            Map<String, Object> result = new HashMap<String, Object>();
            Map<String, Map<String, String>> map = ModuleMapper.loadAliases("plugins.xml", "plugin", "plugins");
            try {
                for (String alias : map.keySet()) {
                    result.put(alias, Class.forName(map.get(alias).get("class")).newInstance());
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            plugins = result;
        }
        return plugins;
    }
}
