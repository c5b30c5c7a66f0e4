/*
 * Hibernate result transformer that turns each tuple into a column-ordered map keyed by alias and
 * leaves the list as returned; the shared INSTANCE holds no state.
 */
package com.telvalia.sql;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.transform.ResultTransformer;

/**
 * 查询结果的每一行转为按别名取值的map
 */
public class AliasTransformer implements ResultTransformer {
    public static final AliasTransformer INSTANCE = new AliasTransformer();

    @Override
    public Object transformTuple(Object[] tuple, String[] aliases) {
        // hql直接查实体时，实体本身就是map
        if (tuple.length == 1 && tuple[0] instanceof Map && (aliases == null || aliases[0] == null)) {
            return tuple[0];
        }
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        for (int i = 0; i < tuple.length; i++) {
            // Missing aliases become col0, col1 and so on by position; a repeated alias keeps the
            // later value.
            String alias = aliases == null || aliases[i] == null ? "col" + i : aliases[i];
            row.put(alias, tuple[i]);
        }
        return row;
    }

    @Override
    public List transformList(List collection) {
        return collection;
    }
}
