/*
 * Creates one object for each alias listed in plugins.xml across the modules and the project root,
 * once at class load, and hands out that shared map.
 */
package com.telvalia.logic;

import com.telvalia.module.ModuleMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * 解析plugins.xml，别名对应插件实例，供表达式调用
 */
public class PluginMapper {
    private static Map<String, Object> plugins = new HashMap<String, Object>();

    static {
        Map<String, Map<String, String>> map = ModuleMapper.loadAliases("plugins.xml", "plugin", "plugins");
        try {
            for (String alias : map.keySet()) {
                // Each class needs an accessible no-argument constructor; any failure stops class
                // initialisation.
                plugins.put(alias, Class.forName(map.get(alias).get("class")).newInstance());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Map<String, Object> getPlugins() {
        return plugins;
    }
}
