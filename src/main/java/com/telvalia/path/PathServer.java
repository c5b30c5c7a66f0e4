/*
 * Maps a registered alias to a resource file, evaluates that file as an expression with the
 * caller's parameters, and runs the resulting query text through PathHelper on a Hibernate
 * session. Paged queries use only the first line of that text: they fetch one page of ids from the
 * main entity, then add an id filter to that line and run the full query. queryTotal rewrites the
 * first line into a count. action wraps query for request objects that carry alias and data.
 */
package com.telvalia.path;

import com.telvalia.entity.EntityServer;
import com.telvalia.exception.FileNotFoundException;
import com.telvalia.transaction.SessionPool;
import com.telvalia.util.ExpressionHelper;
import com.telvalia.util.JsonHelper;
import com.telvalia.util.ResourceHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 可以直接调用的sql
 *
 * 后台接alias进来，参数放入data数据包，再放入json，再到PathServer.action方法获取alias和参数、触发query语句，返回数据
 */
@Component
public class PathServer {

	static Logger log = Logger.getLogger(PathServer.class);

	@Autowired
	public SessionFactory sessionFactory;

	@Autowired
	public SessionPool sessionPool;

	/**
	 * When non-null, every method that opens a session uses this one in place of the pool or the
	 * factory's current session.
	 */
	public Session assignedSession;

	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	public void setAssignedSession(Session session) {
		this.assignedSession = session;
	}

	public JSONArray query(String name, JSONObject params) {
		return query(name, params.toString());
	}

	/**
	 * 查询
	 *
	 * @param name 接口名称
	 * @param jsonText 参数字符串
	 *
	 * @return 接口返回结果
	 */
	public JSONArray query(String name, String jsonText) {
		try {
			JSONObject param = null;

			// Null or empty text, or JSON without a data key, leaves param null when it is handed
			// to JsonHelper.toMap.
			if (jsonText != null && !jsonText.isEmpty()) {
				JSONObject json = new JSONObject(jsonText);

				if (json.has("data")) {
					param = json.getJSONObject("data");
				}
			}
			// 参数
			Map<String, Object> params = JsonHelper.toMap(param);
			// 调用
			String path = call(name, params);
			// 取得会话
			Session session = assignedSession == null ? sessionPool.getSession() : assignedSession;
			// 会话取数据
			return PathHelper.query(session, path);
		} catch (Exception e) {
			// Every failure, checked or not, reaches the caller wrapped in a RuntimeException.
			throw new RuntimeException(e);
		}
	}

	public JSONObject queryTotal(String name, String jsonText) throws Exception {
		JSONObject param = null;

		if (jsonText != null && !jsonText.isEmpty()) {
			JSONObject json = new JSONObject(jsonText);

			if (json.has("data")) {
				param = json.getJSONObject("data");
			}
		}
		// 参数
		Map<String, Object> params = JsonHelper.toMap(param);
		// 调用
		String path = call(name, params);

		// Drops the selected columns and any later lines so the query returns a single count row.
		path = filterOutOrderBy(path);

		// 取得会话
		Session session = assignedSession == null ? sessionFactory.getCurrentSession() : assignedSession;
		// 取数据
		JSONArray array = PathHelper.query(session, path);

		// The count is read from the first row, e.g. {"n": 42}.
		return array.getJSONObject(0);
	}

	/**
	 * 分页查询
	 * @param name 接口
	 * @param pageNo 页号
	 * @param pageSize 页大小
	 * @param jsonText 参数字符串
	 *
	 * @return 分页结果
	 *
	 * @throws Exception 异常
	 */
	public JSONArray query(String name, int pageNo, int pageSize, String jsonText) throws Exception {
		// 避免用0做页号
		if (pageNo <= 0) {
			// Pages are 1-based here, so 0 or a negative page becomes page 1.
			pageNo = 1;
		}
		// 页大小无效时默认1000条
		if (pageSize < 1) {
			pageSize = 1000;
		}

		JSONObject param = null;

		if (jsonText != null && !jsonText.isEmpty()) {
			param = new JSONObject(jsonText);

			// optJSONObject yields null when data is absent or is not an object.
			param = param.optJSONObject("data");
		}

		// 参数
		Map<String, Object> params = JsonHelper.toMap(param);

		return query(name, pageNo, pageSize, params);
	}

	/**
	 * 1、分页时先只拿id，然后用拿到的id集合去拿该id对应的数据集
	 * 2、只取sql的第一行来处理，sql第一行是实体开头的
	 *
	 * @param name   接口
	 * @param pageNo 页号
	 * @param pageSize 页面大小
	 * @param params 参数
	 *
	 * @return 分页之后的数据
	 *
	 * @throws Exception
	 */
	public JSONArray query(String name, int pageNo, int pageSize, Map<String, Object> params) throws Exception {
		// 调用
		String sql = call(name, params);
		// 取得会话
		Session session = assignedSession == null ? sessionFactory.getCurrentSession() : assignedSession;
		//构建查询id列表sql
		String tableName = getTableName(sql);//1、拿表名
		HashMap<String, HashMap<String, Object>> metaMap = EntityServer.metaMap;
		// EntityServer.metaMap must hold an idColName entry for the entity named at the start of
		// the first line; otherwise get returns null and this throws NullPointerException.
		String tableId = (String) metaMap.get(tableName).get("idColName");
		String findId = searchIdSql(sql, tableName, tableId);
		try {
			//取页面id
			JSONArray idArray = PathHelper.query(session, findId, pageNo - 1, pageSize);
			log.info(idArray.toString());
			String res = getIdList(idArray, tableId);
			JSONArray array = new JSONArray();
			// An empty list means the main entity has no rows on this page, so the full query is
			// skipped.
			if ("".equals(res)) {
				//为空表明查询的第一个表没有数据，直接返回
				return array;
			} else {
				//不为空，拿sql中后面的sql拼接拿到的id查询分页数据
				String replace = "[" + tableId + " in (" + res + ")].(\n";
				String sqlRes = querySql(sql, replace);
				array = PathHelper.query(session, sqlRes);
				return array;
			}
		} catch (RuntimeException e) {
			log.error("path: " + name + "出错，原因 ：" + e.getMessage());
			throw e;
		}
	}

	/**
	 * 拼接出id列表
	 * @param idArray id查询出的返回结果
	 * @param tableId 实体的id名字
	 * @return 格式化的id结果集
	 */
	public String getIdList(JSONArray idArray,String tableId){
		StringBuilder result = new StringBuilder();
		if(idArray.length() > 0){
			for (int j = 0; j < idArray.length(); j++) {
				JSONObject job = idArray.getJSONObject(j);

				// String ids are quoted with inner quotes doubled, e.g. O'B becomes 'O''B'; other
				// values are written raw, e.g. 3,5.
				if (job.get(tableId) instanceof String) {
					// 字符串类型的id加引号
					result.append("'").append(job.get(tableId).toString().replace("'", "''")).append("'");
				} else {
					// 数值类型的id不加引号
					result.append(job.get(tableId).toString());
				}

				if (j < idArray.length() - 1) {
					result.append(",");
				}
			}
		}
		return result.toString();
	}

	/**
	 * 获取分页查询id的sql
	 * @param sql sql
	 * @param tableName 实体名
	 * @param tableId 实体id列名
	 * @return findid的sql
	 */
	public String searchIdSql(String sql,String tableName,String tableId){
		BufferedReader reader = new BufferedReader(new StringReader(sql));
		try{
			String resSql;
			// The order( segment is cut from its first occurrence anywhere in the text up to the
			// next ")", e.g. first line t_user.(name with order(age desc) and tableId id gives
			// t_user.(id,order(age desc)).
			if (sql.contains("order(")) {
				int startflag = sql.indexOf("order(");
				int endflag = sql.indexOf(")",startflag);
				String orderbystr = sql.substring(startflag, endflag + 1);
				String line = reader.readLine();
				reader.close();
				resSql = StringUtils.substringBeforeLast(line, ".") + ".(" + tableId + "," + orderbystr + ")";
			}else{
				String line = reader.readLine();
				reader.close();
				resSql = StringUtils.substringBeforeLast(line, ".") + ".(" + tableId + ")";
			}
			return resSql;
		}catch (Exception e){
			throw new RuntimeException(e);
		}
	}

	/**
	 * 替换sql，将数据换成指定的id范围
	 * @param sql 原sql
	 * @param replaceStr 需要替换的内容
	 * @return 替换之后的sql
	 */
	public String querySql(String sql, String replaceStr){
		BufferedReader reader = new BufferedReader(new StringReader(sql));
		StringBuilder resSql;
		try {
			String line = reader.readLine();
			// Only the first ".(" of the first line is replaced; the other lines are rejoined with
			// \n, and a trailing newline of the input is not kept.
			resSql = new StringBuilder(StringUtils.replaceOnce(line, ".(", replaceStr));
			while ((line = reader.readLine()) != null) {
				resSql.append("\n").append(line);
			}
			reader.close();
		}catch (Exception e){
			throw new RuntimeException(e);
		}
		return resSql.toString();
	}

	/**
	 * 从sql中取出主表名
	 * @param sql sql
	 * @return 实体名
	 */
	public String getTableName(String sql){
		BufferedReader reader = new BufferedReader(new StringReader(sql));
		try {
			String line = reader.readLine();
			reader.close();
			String tableName;
			// The name is the text before "[" when a filter is present, else before ".(", e.g.
			// t_user[state=1].( gives t_user.
			if (!line.contains("[")) {
				tableName = StringUtils.substringBefore(line, ".(");
			} else {
				tableName = StringUtils.substringBefore(line, "[");
			}
			return tableName;
		}catch (Exception e){
			throw new RuntimeException(e);
		}
	}

	/**
	 * 调用
	 * @param name   接口
	 * @param params 参数
	 *
	 * @return sql语句
	 */
	public String call(String name, Map<String, Object> params) {
		// 取出sql文件
		String path = PathMapper.getPath(name);

		// 找不到作为异常抛出，是注册的问题，跟使用没关系
		if (path == null) {
			// An unregistered alias is a setup error, not a usage error, so it is raised at once.
			throw new RuntimeException("path未注册，name=" + name);
		}

		String sql = null;

		try {
			sql = ResourceHelper.getString(path);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(path + ".文件无配置");
		} catch (IOException io) {
			throw new RuntimeException(io);
		}

		// 回车换行\r\n统一调整为\n
		sql = sql.replace("\r\n", "\n");

		sql = "$" + sql;

		// Mutates the caller's map: the key sql now holds this server for the expression to use
		// and overwrites any parameter of that name.
		params.put("sql", this);

		// 执行表达式，得到sql语句
		sql = ExpressionHelper.run(sql, params).toString();

		return sql;
	}

	/**
	 * 过滤order by，改成求总数
	 * @param source 原串
	 * @return 过滤之后的串
	 */
	private String filterOutOrderBy(String source) {
		BufferedReader reader = new BufferedReader(new StringReader(source));

		try {
			String line = reader.readLine();
			reader.close();
			// Cuts at the last dot of the first line, e.g. t_user[state=1].(name gives
			// t_user[state=1].(count(*) n, group(null)); a line with no dot gives index -1 and the
			// substring call fails.
			int index = line.lastIndexOf('.');
			return line.substring(0, index) + ".(count(*) n, group(null))";
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 处理sql
	 * @param sql sql语句
	 * @return 待查询的结果集
	 */
	public JSONArray query(String sql) {
		// Runs the given text as is, without alias lookup or evaluation; RuntimeExceptions pass
		// through unwrapped and any other exception is wrapped.
		Session session = assignedSession == null ? sessionPool.getSession() : assignedSession;
		try{
			return PathHelper.query(session, sql);
		}catch (RuntimeException e){
			throw e;
		}catch (Exception e1){
			throw new RuntimeException(e1);
		}

	}

	/**
	 * 处理接口
	 * @param params 参数
	 * @return 执行结果
	 */
	public JSONObject action(JSONObject params) {
		// alias and data must both be present, since getString and getJSONObject throw
		// JSONException otherwise; data is rewrapped as {data: ...} for query.
		String path = params.getString("alias");
		// 取得参数
		JSONObject data = params.getJSONObject("data");

		JSONObject param = new JSONObject();

		param.put("data", data);

		JSONArray array = query(path, param);

		// The result takes the form {"code":200,"data":[rows]}.
		JSONObject result = new JSONObject("{code: 200}");

		result.put("data", array);

		return result;
	}

}
