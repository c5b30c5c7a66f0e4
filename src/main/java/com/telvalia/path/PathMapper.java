/*
 * Maps aliases from every module's path.xml and the root one to paths prefixed with their paths
 * folder.
 */
package com.telvalia.path;

import com.telvalia.module.ModuleMapper;

import java.util.Map;

/**
 * 解析path.xml，根据别名找path文件
 */
public class PathMapper {
    private static Map<String, Map<String, String>> map = ModuleMapper.loadAliases("path.xml", "path", "paths");

    // 根据别名返回路径
    public static String getPath(String alias) {
        return map.containsKey(alias) ? map.get(alias).get("path") : null;
    }
}
