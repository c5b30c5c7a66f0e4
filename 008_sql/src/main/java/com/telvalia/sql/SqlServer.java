/*
 * Runs database work for named SQL and HQL statements and for raw statement strings. A name is
 * resolved by call: SqlMapper maps it to a resource path, and the text is read and prefixed with
 * $. ExpressionHelper then evaluates it against the caller's parameters plus this server and the
 * EntityServer, and SqlHelper executes the resulting string. Every execution uses assignedSession
 * when set, otherwise a session from SessionPool. Delete statements can also cascade:
 * entityServer.metaMap is used to find child rows and file paths before the parent row is deleted,
 * and action dispatches JSON requests onto these methods.
 */
package com.telvalia.sql;

import com.af.util.Pair;
import com.telvalia.entity.EntityServer;
import com.telvalia.exception.FileNotFoundException;
import com.telvalia.transaction.SessionPool;
import com.telvalia.util.ExpressionHelper;
import com.telvalia.util.JsonHelper;
import com.telvalia.util.ResourceHelper;
import com.telvalia.util.SqlHelper;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.jdbc.ReturningWork;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SqlServer {
	static Logger log = Logger.getLogger(SqlServer.class);

	@Autowired
	public SessionFactory sessionFactory;
	@Autowired
	private SessionPool sessionPool;
	@Autowired
	public EntityServer entityServer;
	/**
	 * When non-null, every method below uses this session instead of asking sessionPool for one,
	 * so a caller can pin a series of calls to one session; it stays set until replaced.
	 */
	public Session assignedSession;

	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	public void setAssignedSession(Session assignedSession) {
		this.assignedSession = assignedSession;
	}

	/**
	 * Expects cretia like {"data":{...},"sums":[...]}; both keys are optional here, unlike the
	 * paged String overload.
	 */
	public JSONObject queryTotal(String sqlName, String cretia) throws Exception {
		JSONObject data = null;
		Object sums = null;

		// 如果条件不为空
		if (cretia != null && !cretia.isEmpty()) {
			JSONObject json = new JSONObject(cretia);

			// 得到查询条件
			if (json.has("data"))
				data = json.getJSONObject("data");

			// 合计字段
			if (json.has("sums"))
				sums = json.get("sums");
		}

		// 得到查询sql
		Map<String, Object> params = JsonHelper.toMap(data);
		String sql = call(sqlName, params);

		// 包裹成 "select sum(col_1), sum(col_2) from sql"形式
		sql = filterOutOrderBy(sql, sums);

		// 查询统计
		Session session = assignedSession == null ? sessionPool.getSession() : assignedSession;
		JSONArray array = SqlHelper.query(session, sql);
		// getJSONObject(0) throws JSONException if the wrapped query returned no row.
		return array.getJSONObject(0);
	}

	/**
	 * Same flow as queryTotal, but the named HQL runs unchanged with no sums wrapper, so the
	 * template itself has to produce the total row.
	 */
	public JSONObject queryHqlTotal(String sqlName, String cretia) throws Exception {
		Map<String, Object> params;
		JSONObject data = null;

		// 如果条件不为空
		if (cretia != null && !cretia.isEmpty()) {
			JSONObject json = new JSONObject(cretia);

			// 得到查询条件
			if (json.has("data"))
				data = json.getJSONObject("data");
		}

		// 得到查询sql
		params = JsonHelper.toMap(data);
		String sql = call(sqlName, params);

		// 查询统计
		Session session = assignedSession == null ? sessionPool.getSession() : assignedSession;
		JSONArray array = SqlHelper.hqlQuery(session, sql);
		return array.getJSONObject(0);

	}

	/**
	 * Default window is page 1 with 1000 rows; the String-criteria overload requires a data key
	 * whenever cretia is non-empty.
	 */
	public JSONArray query(String sqlName, String cretia) throws Exception {
		// 取前1000条记录
		return query(sqlName, 1, 1000, cretia);
	}

	/**
	 * 删除单个文件
	 * 
	 * @param fileName 要删除的文件的文件名
	 * @return 单个文件删除成功返回true，否则返回false
	 */
	public static boolean deleteFile(String fileName) {
		// Only an existing regular file counts: a directory or missing path returns false, as does
		// a failed delete, and both outcomes are printed to standard output.
		File file = new File(fileName);
		if (file.isFile() && file.exists()) {
			boolean succeedDelete = file.delete();
			if (succeedDelete) {
				System.out.println("删除" + fileName + "成功！");
				return true;
			} else {
				System.out.println("删除" + fileName + "失败！");
				return false;
			}
		} else {
			System.out.println("删除" + fileName + "失败！");
			return false;
		}
	}

	// 根据sql名称查询数据，不分页
	public JSONArray query(String sqlName, JSONObject data) throws Exception {
		Map<String, Object> params = JsonHelper.toMap(data);
		return query(sqlName, 1, 1000, params);
	}

	// 需要传长度
	public JSONArray query(String sqlName, JSONObject data, Integer limit) throws Exception {
		// A limit of zero or less means all rows, approximated by a page size of 9999999; a null
		// limit throws NullPointerException when unboxed.
		Map<String, Object> params = JsonHelper.toMap(data);
		// 查询所有
		if (limit <= 0)
			return query(sqlName, 1, 9999999, params);
		return query(sqlName, 1, limit, params);
	}

	// 取前1000条记录
	public JSONArray query(String sqlName, Map<String, Object> data) throws Exception {
		return query(sqlName, 1, 1000, data);
	}

	// 需要传长度
	public JSONArray query(String sqlName, Map<String, Object> data, Integer limit) throws Exception {
		// 查询所有
		if (limit <= 0)
			return query(sqlName, 1, 9999999, data);
		return query(sqlName, 1, limit, data);
	}

	/**
	 * 根据sql名称查询数据
	 * 
	 * @param sqlName   sql语句名称
	 * @param pageNo    第几页
	 * @param pageSize  每页条数
	 * @param cretia    查询条件({data:{查询参数对象}})
	 * @return
	 */
	public JSONArray query(String sqlName, int pageNo, int pageSize, String cretia) throws Exception {
		// 获取页码及页面尺寸
		if (pageNo <= 0)
			pageNo = 1;
		// Non-positive page numbers become 1 and page sizes below 1 become 1000, with no upper
		// cap, unlike hqlQuery.
		if (pageSize < 1)
			pageSize = 1000;
		JSONObject data = null;

		// 如果条件不为空
		if (cretia != null && !cretia.isEmpty()) {
			// A non-empty cretia must contain a data object; getJSONObject throws JSONException
			// otherwise.
			data = new JSONObject(cretia);
			// 得到查询条件
			data = data.getJSONObject("data");
		}
		Map<String, Object> params = JsonHelper.toMap(data);
		// 查询
		return query(sqlName, pageNo, pageSize, params);
	}

	/**
	 * 根据sql名称查询数据
	 * 
	 * @param sqlName sql语句名称
	 * @param pageNo  第几页
	 * @param params  参数
	 * @return
	 */
	public JSONArray query(String sqlName, int pageNo, int pageSize, Map<String, Object> params) throws Exception {
		// 得到带条件的sql语句
		String sql = call(sqlName, params);
		// 得到结果
		Session session = assignedSession == null ? sessionPool.getSession() : assignedSession;
		// Callers count pages from 1; SqlHelper receives pageNo - 1, so page 1 is passed as 0.
		JSONArray array = SqlHelper.query(session, sql, pageNo - 1, pageSize);
		// The full result is logged at info level on every call.
		log.info(array.toString());
		return array;
	}

	// 直接运行sql
	public JSONArray query(String sql) throws Exception {
		Session session = assignedSession == null ? sessionPool.getSession() : assignedSession;
		// Raw SQL runs without paging and without template evaluation.
		JSONArray array = SqlHelper.query(session, sql);
		log.info(array.toString());
		return array;
	}

	public void run(String sql) throws NullPointerException {
		// 执行sql
		Session session = assignedSession == null ? sessionPool.getSession() : assignedSession;
		// Runs as a bulk update with no child-table or cascade handling.
		SqlHelper.bulkSQLUpdate(session, sql);
	}

	public void run(String sql, String flag) throws NullPointerException {
		Session session = assignedSession == null ? sessionPool.getSession() : assignedSession;
		// The first whitespace-separated word picks the path; the comparison is case-sensitive, so
		// only lowercase delete or update reach the child-table handling, and anything else,
		// DELETE included, goes straight to bulkSQLUpdate.
		String[] sqlStr = sql.trim().split("\\s+");
		if ("delete".equals(sqlStr[0])) {
			runDeleteSQL(session, sql);
		} else if ("update".equals(sqlStr[0])) {
			runUpdateSQL(session, sql);
		} else {
			SqlHelper.bulkSQLUpdate(session, sql);
		}
	}

	// 执行删除sql，包括子表
	public void runDeleteSQL(Session session, String sql) {
		// Child table names are looked up through a newly constructed EntityServer, while
		// doCascade reads the injected one.
		EntityServer entityServer = new EntityServer();
		String[] sqlStr = sql.trim().split("\\s+");
		// 存储所有的子表名
		List<String> childStr = entityServer.getChildName(sqlStr[2]);
		for (String str : childStr) {
			// replaceFirst treats the table name as a regular expression and swaps only its first
			// occurrence.
			String sqlRes = sql.replaceFirst(sqlStr[2], str);
			// Each child statement first cascades through doCascade and then runs; the parent
			// statement takes the same two steps last.
			doCascade(session, sqlRes);
			SqlHelper.bulkSQLUpdate(session, sqlRes);
		}
		doCascade(session, sql);
		SqlHelper.bulkSQLUpdate(session, sql);
	}

	// 执行更新sql，包括子表
	public void runUpdateSQL(Session session, String sql) {
		EntityServer entityServer = new EntityServer();
		String[] sqlStr = sql.trim().split("\\s+");
		// 存储所有的子表名
		List<String> childStr = entityServer.getChildName(sqlStr[1]);
		for (String str : childStr) {
			String sqlRes = sql.replaceFirst(sqlStr[1], str);
			SqlHelper.bulkSQLUpdate(session, sqlRes);
		}
		SqlHelper.bulkSQLUpdate(session, sql);
	}

	public ResultSet runQuerySQL(String sql) {
		// 执行sql
		Session session = assignedSession == null ? sessionPool.getSession() : assignedSession;
		// Returns the raw JDBC ResultSet from the session's connection rather than a JSONArray,
		// with no template evaluation.
		return (ResultSet) session.doReturningWork(new ReturningWork<Object>() {
			@Override
			public Object execute(Connection connection) throws SQLException {
				PreparedStatement preparedStatement = connection.prepareStatement(sql);
				return preparedStatement.executeQuery();
			};
		});
	}

	// 将JSONArray转为list
	private static List<Map<String, Object>> saveList(JSONArray json) throws Exception {

		// Every element is cast to JSONObject, so an array of plain values throws
		// ClassCastException.
		List<Map<String, Object>> set = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < json.length(); i++) {
			JSONObject obj = (JSONObject) json.get(i);
			Map<String, Object> map = toMap(obj);
			set.add(map);
		}
		return set;
	}

	private static Map<String, Object> toMap(JSONObject json) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		// 判空
		if (json == null) {
			return map;
		}
		// 键值对
		for (Iterator iter = json.keys(); iter.hasNext();) {
			String key = (String) iter.next();
			Object value;
			try {
				value = json.get(key);
			} catch (JSONException ex) {
				throw new RuntimeException("数据错误，key: " + key, ex);
			}
			// 值为数组
			if (value instanceof JSONArray) {
				// 存成set
				List<Map<String, Object>> set = saveList((JSONArray) value);
				map.put(key, set);
			} else
			// 值为JSONObject
			if (value instanceof JSONObject) {
				Map<String, Object> set = toMap((JSONObject) value);
				map.put(key, set);
			} else
			// 值为普通数据
			{
				map.put(key, value);
			}
		}
		return map;
	}

	public JSONArray query(String sqlName, String data, Integer limit) throws Exception {
		// 查询所有
		if (limit <= 0)
			return query(sqlName, 1, 9999999, data);
		return query(sqlName, 1, limit, data);
	}

	public void doCascade(Session session, String sql) {
		sql = sql.trim();// 解决空格问题
		HashMap<String, HashMap<String, Object>> metaMap = entityServer.metaMap;
		String[] sqlStr = sql.split("\\s+");
		// 得到idColName
		String idnum = (String) metaMap.get(sqlStr[2]).get("idColName");
		// 变成select语句
		String resql = sql.replaceFirst(sqlStr[0], "SELECT " + idnum);
		try {
			JSONArray value = query(resql);
			if (value.length() > 0) {
				for (int j = 0; j < value.length(); j++) {
					JSONObject job = value.getJSONObject(j);
					String res = job.get(idnum).toString();
					// Each matched id is cascaded before the caller runs the original delete, so
					// dependent rows and files go first.
					cascadeDelete(session, sqlStr[2], res);
				}
			}
		} catch (Exception e) {
			// Checked failures are rethrown unchecked, which stops the whole delete chain.
			throw new RuntimeException(e);
		}

	}

	public int runSQL(String sql) {
		Session session = assignedSession == null ? sessionPool.getSession() : assignedSession;
		// Returns the int that bulkSQLUpdate reports.
		return SqlHelper.bulkSQLUpdate(session, sql);
	}

	/**
	 * 根据sql名称得到sql语句
	 * 
	 * @param sqlName sql语句名称
	 * @param obj     参数
	 * @return 完整sql语句
	 */
	public String call(String sqlName, JSONObject obj) throws Exception {
		// 得到参数
		Map<String, Object> params = JsonHelper.toMap(obj);
		return call(sqlName, params);
	}

	/**
	 * 根据sql名称得到sql语句
	 * 
	 * @param sqlName sql语句全称
	 * @param params  参数
	 * @return 完整sql语句
	 */
	public String call(String sqlName, Map<String, Object> params) {
		// 根据设置，得到文件路径
		String path = SqlMapper.getSql(sqlName);

		// 判断是否存在
		if (path == null) {
			// An unregistered name fails before any file access.
			throw new RuntimeException("sql语句未注册！" + sqlName);
		}

		String sql = null;
		// 读取文件内容
		try {
			sql = ResourceHelper.getString(path);
		} catch (FileNotFoundException e) {
			// A missing file is reported with its path; other read errors are wrapped as they are.
			throw new RuntimeException(path + ".文件无配置");
		} catch (IOException io) {
			throw new RuntimeException(io);
		}

		// 防止在使用表达式处理字符串时出现的问题：把回车换行符之类的统一换为\n
		sql = sql.replace("\r\n", "\n");

		// 添加$，告诉表达式处理器这是个动态语句，需要处理
		sql = "$" + sql;

		// 把sql server加入到上下文环境，以便sql语句可以访问方法及服务
		params.put("sql", this);
		// The caller's map is modified in place: keys sql and entity are overwritten so templates
		// can call these services, and any caller value under either key is lost.
		params.put("entity", entityServer);

		// 处理sql语句中的表达式，比如：${@name}，把@name换成实际值
		sql = ExpressionHelper.run(sql, params).toString();

		return sql;
	}

	// 级联删除专用
	public void cascadeDelete(Session session, String tableName, String idValue) {
		HashMap<String, HashMap<String, Object>> metaMap = entityServer.metaMap;
		// id名称
		String idNum = (String) metaMap.get(tableName).get("idColName");
		// Files named in the row's path column are removed first, while the row still exists to be
		// read.
		deleteFileDB(tableName, idValue);
		if (metaMap.containsKey(tableName)) {
			List<String> cascadeTable = new ArrayList<>();
			// onetoone and onetomany merge into one map; onetomany entries replace onetoone
			// entries with the same key, and both must be present, since copying a null map
			// throws.
			HashMap<String, Pair> cascadMap = new HashMap<String, Pair>((HashMap<String, Pair>) metaMap.get(tableName).get("onetoone"));
			cascadMap.putAll((HashMap<String, Pair>) metaMap.get(tableName).get("onetomany"));
			Set<String> keys = cascadMap.keySet();
			int i = 0;
			for (Iterator<String> iter = keys.iterator(); iter.hasNext();) {
				cascadeTable.add(iter.next());
				i++;
			}
			for (String str : cascadeTable) {
				Pair pair = cascadMap.get(str);
				// pair.col is the child's metaMap key and the table used in the DELETE, metaMap's
				// tableName is used in the SELECT, and pair.type is the child column compared with
				// the parent id.
				String tableString = (String) metaMap.get(pair.col).get("tableName");
				// 子表的id名
				String tableId = (String) metaMap.get(pair.col).get("idColName");
				String selSql = null;
				// id如果为字符串型则加引号
				if ("STRING".equals(metaMap.get(pair.col).get("idType"))) {
					// Quoting follows the child entity's idType. Example: child items with
					// idColName cid, pair.type order_id, parent id 7 and STRING idType gives
					// SELECT cid FROM items WHERE order_id='7'.
					selSql = "SELECT " + tableId + " FROM " + tableString + " WHERE " + pair.type + "='" + idValue
							+ "'";
				} else {
					selSql = "SELECT " + tableId + " FROM " + tableString + " WHERE " + pair.type + "=" + idValue;
				}
				try {
					JSONArray array = query(selSql);
					if (array.length() > 0) {
						for (int j = 0; j < array.length(); j++) {
							JSONObject job = array.getJSONObject(j);
							String res = job.get(tableId).toString();
							String sqlStr;
							// 子表id为字符串型加上引号
							if (job.get(tableId) instanceof String) {
								sqlStr = "DELETE FROM " + pair.col + " WHERE " + tableId + "='" + res + "'";
							} else {
								sqlStr = "DELETE FROM " + pair.col + " WHERE " + tableId + "=" + res;
							}
							// Going through runDeleteSQL makes this recursive: each child row
							// cascades to its own children and child tables before it is removed.
							runDeleteSQL(session, sqlStr);
						}
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		// 父表id为字符串型加入引号
		String delSql = null;
		// The parent row is deleted only after every dependent row; quoting follows the parent's
		// idType.
		if ("STRING".equals(metaMap.get(tableName).get("idType"))) {
			delSql = "DELETE FROM " + tableName + " WHERE " + idNum + "= '" + idValue + "'";
		} else {
			delSql = "DELETE FROM " + tableName + " WHERE " + idNum + "=" + idValue;
		}
		// 删除父表
		SqlHelper.bulkSQLUpdate(session, delSql);
	}

	// 删除文件
	public void deleteFileDB(String tableName, String idValue) {
		HashMap<String, HashMap<String, Object>> metaMap = entityServer.metaMap;
		// Only entities whose columns map has a path key own files; for others nothing is read.
		Map<String, Object> columns = (Map<String, Object>) metaMap.get(tableName).get("columns");
		if (columns != null && columns.containsKey("path")) {
			String idNum = (String) metaMap.get(tableName).get("idColName");
			String selSql = "SELECT path FROM " + tableName + " WHERE " + idNum + "=" + ("STRING".equals(metaMap.get(tableName).get("idType")) ? "'" + idValue + "'" : idValue);
			try {
				JSONArray array = query(selSql);
				if (array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject job = array.getJSONObject(i);
						String filePath = job.get("path").toString();
						if (filePath != null)
							deleteFile(filePath);
					}
				}
			} catch (Exception e) {
				// Failures are only printed, so a file lookup error never stops the database
				// delete that follows.
				e.printStackTrace();
			}
		}
	}

	// ---------------------------hql操作---------------------------

	public JSONArray hqlQuery(String hqlName, int pageNo, int pageSize, String cretia) throws Exception {
		// 获取页码及页面尺寸
		if (pageNo <= 0)
			pageNo = 1;
		// HQL pages are capped: page sizes below 1 or above 1000 become 1000.
		if (pageSize < 1 || pageSize > 1000)
			pageSize = 1000;
		JSONObject data = null;

		// 如果条件不为空
		if (cretia != null && !cretia.isEmpty()) {
			data = new JSONObject(cretia);
			// 得到查询条件
			data = data.getJSONObject("data");
		}
		// 将数据转为map
		Map<String, Object> params = JsonHelper.toMap(data);
		// 根据sql名称去数据
		return hqlQuery(hqlName, pageNo, pageSize, params);
	}

	// 不做pagesize限制
	public JSONArray hqlQueryAll(String hqlName, int pageNo, int pageSize, String cretia) throws Exception {
		// 获取页码及页面尺寸
		if (pageNo <= 0)
			pageNo = 1;
		// Same as hqlQuery except that page sizes above 1000 pass through unchanged.
		if (pageSize < 1)
			pageSize = 1000;
		JSONObject data = null;

		// 如果条件不为空
		if (cretia != null && !cretia.isEmpty()) {
			data = new JSONObject(cretia);
			// 得到查询条件
			data = data.getJSONObject("data");
		}
		// 将数据转为map
		Map<String, Object> params = JsonHelper.toMap(data);
		// 根据sql名称去数据
		return hqlQuery(hqlName, pageNo, pageSize, params);
	}

	// 根据sql名称查询结果
	public JSONArray hqlQuery(String sqlName, int pageNo, int pageSize, Map<String, Object> params) throws Exception {
		// 得到带条件的sql语句
		String sql = call(sqlName, params);
		// 得到结果
		Session session = assignedSession == null ? sessionPool.getSession() : assignedSession;

		// No normalization happens in this overload, so action's -1, -1 reach SqlHelper as page -2
		// and size -1.
		JSONArray array = SqlHelper.hqlQuery(session, sql, pageNo - 1, pageSize);
		log.info(array.toString());
		return array;
	}

	// 根据hql查询出数据
	public JSONArray hqlQuery(String sqlName, JSONObject obj) throws Exception {
		// 将JSONObject转为map
		Map<String, Object> params = JsonHelper.toMap(obj);
		// 得到带条件的sql语句
		String sql = call(sqlName, params);
		// 得到结果
		Session session = assignedSession == null ? sessionPool.getSession() : assignedSession;
		// Unlike the paged overload, the evaluated HQL runs without page arguments.
		return SqlHelper.hqlQuery(session, sql);

	}

	// 直接用hql语句查数据
	public JSONArray hqlQuery(String sql) throws Exception {
		Session session = assignedSession == null ? sessionPool.getSession() : assignedSession;
		return SqlHelper.hqlQuery(session, sql);
	}

	// 包裹成 "select sum(col_1), sum(col_2) from (" + sql + ") t_";
	public String filterOutOrderBy(String sql, Object sums) throws Exception {
		// The last order by, matched case-insensitively, marks where the inner query is cut, since
		// ordering is dropped from the subquery.
		int idx = sql.toLowerCase().lastIndexOf("order by");
		// 没有排序字段
		if (idx == -1)
			idx = sql.length();

		// 生成统计语句
		StringBuilder sb = new StringBuilder("select ");
		if (sums != null) {
			// 如果是数组形式：["sum_1", "sum_2"]
			if (sums instanceof JSONArray) {
				JSONArray arraySums = (JSONArray) sums;
				for (int i = 0; i < arraySums.length(); i++) {
					// Array form: each name is both the summed column and its alias.
					String name = (String) arraySums.get(i);
					// sum(name) name
					sb.append("sum(").append(name).append(") ").append(name).append(", ");
				}
			}
			// 如果是对象形式：{"别名": "字段名"...}
			else if (sums instanceof JSONObject) {
				JSONObject objSums = (JSONObject) sums;
				for (Iterator<String> keys = objSums.keys(); keys.hasNext();) {
					String name = keys.next();
					String value = objSums.getString(name);
					// Object form: keys are aliases and values the summed expressions, e.g.
					// {"total":"amount"} appends sum(amount) total, .
					sb.append("sum(").append(value).append(") ").append(name).append(", ");
				}
			}
		}

		// 去掉排序字段，并包裹结果集
		if (idx != -1)
			sb.append("count(*) n, 1 placeholder from ( ").append(sql, 0, idx).append(") t_");

		return sb.toString();

	}

	// 根据传入的json执行动作
	public JSONObject action(JSONObject json) {
		// Request shapes: alias runs a named HQL, cmd runs sql as a bulk update, cmd2 runs it
		// through the keyword-based cascading path, and anything else queries sql directly;
		// success carries code 200.
		JSONObject result = new JSONObject();
		try {
			// hql语句
			if (json.has("alias")) {
				JSONObject data = new JSONObject();
				// 计算总数
				if (json.has("count")) {
					// 运行sql
					String sumJSON = call(json.getString("alias"), json);
					result.put("code", 200);
					// 得到总数
					data.put("sum", hqlQuery(sumJSON).length());
					result.put("data", data);
				}
				if (json.has("pageNo")) {
					// 准备条件
					Map<String, Object> params = toMap(json.getJSONObject("criteria"));
					// 得到数据
					JSONArray array = hqlQuery(json.getString("alias"), json.getInt("pageNo"), json.getInt("pageSize"),
							params);
					result.put("code", 200);
					// 将数据加入到data中
					data.put("rows", array);
					result.put("data", data);
					log.info("得到数据" + data.toString());
				} else {
					// 准备条件
					Map<String, Object> params = toMap(json.getJSONObject("criteria"));
					// 得到数据
					JSONArray array = hqlQuery(json.getString("alias"), -1, -1, params);
					result.put("code", 200);
					// 将数据加入到data中
					data.put("rows", array);
					result.put("data", data);
					log.info("得到数据" + data.toString());
				}
			} else
			// sql语句
			if (json.has("cmd")) {
				// 执行sql
				run(json.getString("sql"));
				result.put("code", 200);
				result.put("data", "");
			}else if(json.has("cmd2")){
				//执行sql，删除子表
				run(json.getString("sql"),"del");
				result.put("code", 200);
				result.put("data", "");
			}
			
			else {
				// 查询结果
				JSONArray rows = query(json.getString("sql"));
				result.put("code", 200);
				result.put("data", rows);
			}
			return result;
		} catch (RuntimeException e) {
			// Unchecked exceptions pass through untouched; checked ones are wrapped with a generic
			// message.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("执行错误！", e);
		}
	}
}
