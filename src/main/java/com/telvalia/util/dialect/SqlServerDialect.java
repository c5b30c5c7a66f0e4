/*
 * Rewrites nvl, the || concatenation operator and sysdate into SQL Server's isnull, + and
 * getdate().
 */
package com.telvalia.util.dialect;

public class SqlServerDialect extends DataSourceDialect {

	/**
	 * For example, nvl(a,'x')||b becomes isnull(a,'x')+b.
	 */
	@Override
	public String getSql(String sql) {
        // nvl换成 isnull
        sql = sql.replaceAll("(nvl|NVL)", "isnull").
                // || 换成 +
                replace("||", "+").
                // sysdate换成 getdate
                replaceAll("(sysdate|SYSDATE)", "getdate()");
        return sql;
	}

}
