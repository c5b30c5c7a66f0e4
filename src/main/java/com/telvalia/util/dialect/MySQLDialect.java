/*
 * Rewrites nvl/isnull and sysdate()/getdate() calls into MySQL's ifnull and now() using
 * case-listed regex replacements.
 */
package com.telvalia.util.dialect;

public class MySQLDialect extends DataSourceDialect {
    @Override
    public String getSql(String sql) {
        // nvl和isnull 换成 ifnull
        sql = sql.replaceAll("(nvl|NVL|isnull|ISNULL)", "ifnull").
                // sysdate和getdate 换成 now
                replaceAll("(sysdate|SYSDATE|getdate|GETDATE)\\(\\)", "now()");
        return sql;
    }

}
