package com.telvalia.util.dialect;

/**
 * 数据库方言父类
 * 所有数据库共同的方言，由子类实现
 */
public abstract class DataSourceDialect {
    /**
     * 得到适合本数据库方言的sql字符串
     *
     * @param sql 原始sql字符串
     * @return 改了方言的当前数据专用的sql字符串
     */
    public abstract String getSql(String sql);
}
