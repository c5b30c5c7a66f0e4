/*
 * Runs native SQL or HQL through a Hibernate session, optionally one page at a time, and converts
 * the rows into a JSON array of objects. Both query paths set AliasTransformer before listing, and
 * toJson casts every row to a Map, so rows must come back keyed by column alias. HibernateSQLCall
 * holds one native query's text and paging so it can run later against a given session.
 */
package com.telvalia.util;

import com.telvalia.sql.AliasTransformer;

import java.sql.Clob;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.transform.ResultTransformer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 执行sql/hql，结果转为json
 */
public class SqlHelper {
    static Logger log = Logger.getLogger(SqlHelper.class);

    public static JSONArray query(Session session, String sql) {
        // A size of -1 disables paging, returning every row.
        return query(session, sql, 0, -1, false);
    }

    public static JSONArray query(Session session, String sql, int page0, int size) {
        return query(session, sql, page0, size, false);
    }

    /**
     * isNoLog true skips logging the statement text.
     */
    public static JSONArray query(Session session, String sql, int page0, int size, boolean isNoLog) {
        if (!isNoLog) {
            log.info("执行sql: " + sql);
        }
        HibernateSQLCall call = new HibernateSQLCall(sql, page0, size);
        call.transformer = AliasTransformer.INSTANCE;
        return toJson(call.doInHibernate(session));
    }

    public static JSONArray hqlQuery(Session session, String hql) {
        return hqlQuery(session, hql, 0, -1);
    }

    public static JSONArray hqlQuery(Session session, String hql, int page0, int size) {
        log.info("执行hql: " + hql);
        Query query = session.createQuery(hql);
        page(query, page0, size);
        query.setResultTransformer(AliasTransformer.INSTANCE);
        return toJson(query.list());
    }

    // 返回影响的行数
    public static int bulkSQLUpdate(Session session, String sql) {
        log.info("执行sql: " + sql);
        return session.createSQLQuery(sql).executeUpdate();
    }

    private static void page(Query query, int page0, int size) {
        if (size > 0) {
            // page0 is zero-based: page 2 with size 20 starts at row 40 and returns at most 20
            // rows.
            query.setFirstResult(page0 * size);
            query.setMaxResults(size);
        }
    }

    public static JSONArray toJson(List<?> list) {
        JSONArray array = new JSONArray();
        for (Object item : list) {
            JSONObject row = new JSONObject();
            // The cast means each row must be a Map; array rows would throw ClassCastException.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) item).entrySet()) {
                Object value = e.getValue();
                String key = e.getKey().toString();
                // 实体的类型标记和集合属性不输出
                if (key.startsWith("$") || value instanceof Collection) {
                    continue;
                }
                if (value instanceof Clob) {
                    // CLOB values are read into strings so the JSON holds their text.
                    value = ClobUtil.getClobString((Clob) value);
                }
                // org.json's put with null removes the key, so JSONObject.NULL keeps the column
                // present as null.
                row.put(key, value == null ? JSONObject.NULL : value);
            }
            array.put(row);
        }
        return array;
    }

    /**
     * 执行sql，按页取数据，size小于1时取全部
     */
    public static class HibernateSQLCall {
        /**
         * Optional; when left null the query returns Hibernate's default row shape.
         */
        public ResultTransformer transformer;
        private final String sql;
        private final int page0;
        private final int size;

        public HibernateSQLCall(String sql, int page0, int size) {
            this.sql = sql;
            this.page0 = page0;
            this.size = size;
        }

        public List doInHibernate(Session session) {
            Query query = session.createSQLQuery(sql);
            page(query, page0, size);
            if (transformer != null) {
                query.setResultTransformer(transformer);
            }
            return query.list();
        }
    }
}
