/*
 * Runs query text through SqlHelper's Hibernate call, limited to the page number and size fixed at
 * construction, with AliasTransformer shaping each row into the returned map.
 */
package com.telvalia.path;

import com.af.path.ISqlRunner;
import com.telvalia.sql.AliasTransformer;
import com.telvalia.util.SqlHelper;

import java.util.List;
import java.util.Map;

import org.hibernate.Session;

public class PagedSqlRunner  implements ISqlRunner {
	
	int pageNo;
	int pageSize;
	
	public PagedSqlRunner(int pageNo, int pageSize) {
		this.pageNo = pageNo;
		this.pageSize = pageSize;
	}

	@Override
	public List<Map<String, Object>> queryToList(Session session, String sql) {
		SqlHelper.HibernateSQLCall sqlCall = new SqlHelper.HibernateSQLCall(sql, pageNo, pageSize);
		sqlCall.transformer = AliasTransformer.INSTANCE;
		return (List<Map<String, Object>>) sqlCall.doInHibernate(session);
	}

}
