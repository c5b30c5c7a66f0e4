/*
 * Looks up attributes of sql.xml entries, gathered from every module and the root file, by alias.
 */
package com.telvalia.sql;

import com.telvalia.module.ModuleMapper;

import java.util.Map;

/**
 * 解析sql.xml，根据别名找sql文件
 */
public class SqlMapper {
    private static Map<String, Map<String, String>> map = ModuleMapper.loadAliases("sql.xml", "sql", "sqls");

    // 根据别名返回路径
    public static String getSql(String alias) {
        return getAttr(alias, "path");
    }

    // 根据别名，属性返回属性值
    public static String getAttr(String alias, String attr) {
        // An unknown alias or a missing attribute both yield null.
        return map.containsKey(alias) ? map.get(alias).get(attr) : null;
    }
}
