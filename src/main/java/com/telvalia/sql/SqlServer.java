/*
 * Builds query text from named script files and runs it on a Hibernate session, returning rows as
 * JSON. A script's path comes from SqlMapper, and ExpressionHelper evaluates it with the caller's
 * parameters plus this object, the entity service and every plugin. Each call that touches the
 * database uses assignedSession when it is set, otherwise a session from SessionPool, so
 * setAssignedSession must be called before the calls that should share one session.
 * String-parameter entry points unwrap a "data" object, rewrite _cipher_(...) placeholders in its
 * "condition", and hand a Map to the overloads that call call() and then SqlHelper. Delete paths
 * read EntityServer.metaMap to remove related rows, and files named in a "path" column, before the
 * parent row itself; action dispatches a JSON request to one of these paths.
 */
package com.telvalia.sql;

import com.af.util.Pair;
import com.telvalia.entity.EntityServer;
import com.telvalia.exception.FileNotFoundException;
import com.telvalia.logic.PluginMapper;
import com.telvalia.transaction.SessionPool;
import com.telvalia.util.ExpressionHelper;
import com.telvalia.util.JsonHelper;
import com.telvalia.util.ResourceHelper;
import com.telvalia.util.SqlHelper;
import com.telvalia.util.SubstitutionCipherUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.jdbc.ReturningWork;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/*
 * sql 操作类 <br>
 * 提供 sql 的执行和查询同时返回格式化的 json
 */
@Component
public class SqlServer {
    static final Logger log = Logger.getLogger(SqlServer.class);

    @Autowired
    public SessionFactory sessionFactory;
    @Autowired
    private SessionPool sessionPool;
    @Autowired
    public EntityServer entityServer;
    /**
     * When non-null, every query and update method uses this session instead of taking one from
     * SessionPool; as a field of a Spring singleton it is seen by all callers of this bean.
     */
    public Session assignedSession;


    /**
     * 将Session的具体控制权交给第三方函数
     *
     * @return
     */
    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    /**
     * 设置固定session
     *
     * @param session 需要设置的session句柄
     */
    public void setAssignedSession(Session session) {
        this.assignedSession = session;
    }

    /**
     * 执行统计计算
     *
     * @param name    sql 文件名称
     * @param jsonStr json 格式，包含前台向后台传递的参数列信息<br>
     * @return
     * @throws Exception
     */
    public JSONObject queryTotal(String name, String jsonStr) throws Exception {
        // param becomes the "data" object, or an empty object when jsonStr or its "data" key is
        // absent; sums keeps the raw "sums" value, which filterOutOrderBy reads only when it is a
        // JSONArray or JSONObject.
        JSONObject param = null;
        Object sums = null;
        if (jsonStr != null && !jsonStr.isEmpty()) {
            JSONObject json = new JSONObject(jsonStr);
            if (json.has("data")) {
                param = json.getJSONObject("data");
            } else {
                param = new JSONObject();
            }
            if (json.has("sums")) {
                sums = json.get("sums");
            }
        } else {
            param = new JSONObject();
        }
        if (param.has("condition")) {
            // Matches a column, optionally alias-qualified, compared with = or LIKE (any case) to
            // a quoted _cipher_(text) literal; group 2 is the operator and group 4 the text, e.g.
            // a.name like '%_cipher_(abc)%' gives "like" and "abc".
            Pattern pattern = Pattern.compile("(\\w+(?:\\.\\w+)?)\\s*(=|like)\\s*'(%?)_cipher_\\((.*?)\\)(%?)'", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(param.getString("condition"));
            // 逐个处理匹配项，每个占位符换成自己内容的密文
            while (matcher.find()) {
                String operator = matcher.group(2);
                String content = matcher.group(4); // 提取第四个捕获组的内容
                System.out.println("提取到的字符是: " + content);
                String encryptData = SubstitutionCipherUtil.encrypt(content);
                String newContent = encryptData;
                // Any operator other than "=", including an upper-case LIKE, keeps the ciphertext
                // without its first three characters.
                if (!operator.equals("=")) {
                    newContent = encryptData.substring(3);
                }
                // Pattern.quote and quoteReplacement make both the placeholder and the ciphertext
                // literal, so regex characters in either are not interpreted; the surrounding
                // quotes and % signs stay in place.
                String result = param.getString("condition").replaceFirst(Pattern.quote("_cipher_(" + content + ")"), java.util.regex.Matcher.quoteReplacement(newContent));
                param.put("condition", result);
            }
        }

        Map<String, Object> params = JsonHelper.toMap(param);
        // call evaluates the named script into SQL, and filterOutOrderBy then wraps it in an outer
        // select that returns the requested sums plus a row count.
        String sql = call(name, params);
        sql = filterOutOrderBy(sql, sums);
        Session session = assignedSession == null ? sessionPool.getSession() : assignedSession;
        JSONArray array = SqlHelper.query(session, sql);
        // The wrapped query yields a single aggregate row; getJSONObject(0) throws a JSONException
        // if the result is empty.
        return array.getJSONObject(0);
    }

    /**
     * Unwraps "data" as queryTotal does but applies no cipher rewriting and no wrapping, so the
     * script itself must produce the aggregate HQL; only its first row is returned.
     */
    public JSONObject queryHqlTotal(String name, String jsonStr) throws Exception {
        JSONObject param;
        if (jsonStr != null && !jsonStr.isEmpty()) {
            JSONObject json = new JSONObject(jsonStr);
            if (json.has("data")) {
                param = json.getJSONObject("data");
            } else {
                param = new JSONObject();
            }
        } else {
            param = new JSONObject();
        }

        Map<String, Object> params = param.toMap();
        String sql = call(name, params);
        Session session = assignedSession == null ? sessionPool.getSession() : assignedSession;
        JSONArray array = SqlHelper.hqlQuery(session, sql);
        return array.getJSONObject(0);
    }

    public JSONArray query(String name, String jsonStr) throws Exception {
        // Defaults to page 1 with at most 1000 rows.
        return query(name, 1, 1000, jsonStr);
    }

    //删除单个文件
    public static boolean deleteFile(String filePath) {
        // 创建 File 对象
        File file = new File(filePath);

        // 检查文件是否存在
        if (file.isFile() && file.exists()) {
            // 删除文件
            boolean succeedDelete = file.delete();
            // The result of delete() only decides which debug message is logged; the method still
            // returns true below.
            if (succeedDelete) {
                log.debug("删除" + filePath + "成功！");
            } else {
                log.debug("删除" + filePath + "失败！");
            }
        } else {
            log.debug("删除" + filePath + "失败！");
            return false;
        }
        return true;
    }

    public JSONArray query(String name, JSONObject params) throws Exception {
        Map<String, Object> map = JsonHelper.toMap(params);
        return query(name, 1, 1000, map);
    }

    public JSONArray query(String name, JSONObject params, Integer pageSize) throws Exception {
        Map<String, Object> map = JsonHelper.toMap(params);
        // A pageSize of zero or less is treated as "all", using a single page of 9999999 rows.
        return pageSize <= 0 ? query(name, 1, 9999999, map) : query(name, 1, pageSize, map);
    }

    public JSONArray query(String name, Map<String, Object> params) throws Exception {
        return query(name, 1, 1000, params);
    }

    public JSONArray query(String name, Map<String, Object> params, Integer pageSize) throws Exception {
        return pageSize <= 0 ? query(name, 1, 9999999, params) : query(name, 1, pageSize, params);
    }

    /**
     * 执行查询
     *
     * @param name     sql 文件名称
     * @param pageNo   目标页码
     * @param pageSize 每页数量
     * @param jsonStr  json 格式，包含前台向后台传递的参数列信息
     * @return
     * @throws Exception
     */
    public JSONArray query(String name, int pageNo, int pageSize, String jsonStr) throws Exception {
        // pageNo is one-based here; the Map overload turns it into the zero-based index SqlHelper
        // expects.
        if (pageNo <= 0) {
            pageNo = 1;
        }
        if (pageSize < 1) {
            pageSize = 1000;
        }
        JSONObject param = null;
        if (jsonStr != null && !jsonStr.isEmpty()) {
            // A non-empty jsonStr must carry a "data" object; getJSONObject throws a JSONException
            // otherwise, unlike queryTotal, which falls back to an empty object.
            param = new JSONObject(jsonStr);
            param = param.getJSONObject("data");
        } else {
            param = new JSONObject();
        }
        // Same placeholder rewriting as in queryTotal, run before the parameters are turned into a
        // map.
        if (param.has("condition")) {
            Pattern pattern = Pattern.compile("(\\w+(?:\\.\\w+)?)\\s*(=|like)\\s*'(%?)_cipher_\\((.*?)\\)(%?)'", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(param.getString("condition"));
            // 逐个处理匹配项，每个占位符换成自己内容的密文
            while (matcher.find()) {
                String operator = matcher.group(2);
                String content = matcher.group(4); // 提取第四个捕获组的内容
                System.out.println("提取到的字符是: " + content);
                String encryptData = SubstitutionCipherUtil.encrypt(content);
                String newContent = encryptData;
                if (!operator.equals("=")) {
                    newContent = encryptData.substring(3);
                }
                String result = param.getString("condition").replaceFirst(Pattern.quote("_cipher_(" + content + ")"), java.util.regex.Matcher.quoteReplacement(newContent));
                param.put("condition", result);
            }

        }


        System.out.println(param);
        Map<String, Object> params = param.toMap();
        return query(name, pageNo, pageSize, params);
    }

    /**
     * 查询指定的sql语句
     *
     * @param name     sql 文件名称
     * @param pageNo   目标页码
     * @param pageSize 每页数量
     * @param params   参数列表
     * @return
     * @throws Exception
     */
    public JSONArray query(String name, int pageNo, int pageSize, Map<String, Object> params) throws Exception {
        // Every named SQL query ends here: the script is evaluated with params, which call also
        // extends with its own entries.
        String sql = call(name, params);

        Session session = assignedSession == null ? sessionPool.getSession() : assignedSession;
        // Converts to a zero-based page index, e.g. pageNo 3 with pageSize 20 asks SqlHelper for
        // index 2 of size 20.
        JSONArray array = SqlHelper.query(session, sql, pageNo - 1, pageSize);
        // Only results under 100 rows are written to the info log, so large results do not flood
        // it.
        if (array.length() < 100) {
            log.info("SQL[" + name + "] Result: \n" + array);
        }
        return array;
    }

    /**
     * 获得 sql 字符串
     *
     * @param name   sql 名称
     * @param params 参数，用于加入到 sql 语句中
     * @return
     */
    public String getSQL(String name, JSONObject params) {
        // Returns the generated statement without executing it.
        Map<String, Object> map = JsonHelper.toMap(params);
        return call(name, map);
    }

    /**
     * 执行sql
     *
     * @param sql
     * @return
     * @throws Exception
     */
    @Deprecated
    public JSONArray query(String sql) throws Exception {
        return querySQL(sql);
    }

    // 得到指定 sql 的结果
    public JSONArray querySQL(String sql) throws Exception {
        // Fetches up to 9999999 rows in one page and logs small results.
        return querySQL(sql, 1, 9999999, false);
    }

    public JSONArray querySQL(String sql, boolean isNoLog) throws Exception {
        return querySQL(sql, 1, 9999999, isNoLog);
    }

    public JSONArray querySQL(String sql, Integer pageSize) throws Exception {
        return querySQL(sql, pageSize, false);
    }

    public JSONArray querySQL(String sql, Integer pageSize, boolean isNoLog) throws Exception {
        return pageSize <= 0 ? querySQL(sql, 1, 9999999, isNoLog) : querySQL(sql, 1, pageSize, isNoLog);
    }

    // 得到指定 sql 的结果集合
    public JSONArray querySQL(String sql, int pageNo, int pageSize) throws Exception {
        return querySQL(sql, pageNo, pageSize, false);
    }

    /**
     * isNoLog is passed to SqlHelper and also suppresses the result logging below.
     */
    public JSONArray querySQL(String sql, int pageNo, int pageSize, boolean isNoLog) throws Exception {
        Session session = assignedSession == null ? sessionPool.getSession() : assignedSession;
        JSONArray array = SqlHelper.query(session, sql, pageNo - 1, pageSize, isNoLog);
        if (!isNoLog && array.length() < 100) {
            log.info("SQL Result: \n" + array);
        }
        return array;
    }

    /**
     * 执行指定的 sql
     *
     * @param sql sql 语句
     */
    public void run(String sql) throws NullPointerException {
        // Runs the statement through SqlHelper's bulk update and discards the affected-row count.
        Session session = assignedSession == null ? sessionPool.getSession() : assignedSession;
        SqlHelper.bulkSQLUpdate(session, sql);
    }

    public void run(String sql, Object... params) {
        // Existing % signs are doubled first so String.format keeps them literal, then each {}
        // becomes %s and is filled in order, e.g. ("update t set a='x%' where id={}", 5) becomes
        // "update t set a='x%' where id=5"; values are inserted as text, so the caller supplies
        // any quotes.
        sql = String.format(sql.replace("%", "%%").replace("{}", "%s"), params);
        Session session = assignedSession == null ? sessionPool.getSession() : assignedSession;
        SqlHelper.bulkSQLUpdate(session, sql);
    }

    public void run(String sql, String flag) throws NullPointerException {
        Session session = assignedSession == null ? sessionPool.getSession() : assignedSession;
        // The first word decides the route, compared case-sensitively, so only lower-case "delete"
        // or "update" reaches the cascading handlers; anything else runs as a plain bulk update.
        String[] sqlStr = sql.trim().split("\\s+");
        if ("delete".equals(sqlStr[0])) {
            runDeleteSQL(session, sql);
        } else if ("update".equals(sqlStr[0])) {
            runUpdateSQL(session, sql);
        } else {
            SqlHelper.bulkSQLUpdate(session, sql);
        }
    }

    /**
     * 删除数据包括子表数据的删除
     *
     * @param sql
     */
    public void runDeleteSQL(Session session, String sql) {
        EntityServer entityServer = new EntityServer();
        // Expects "delete from <table> ...", so token 2 is the table name and the key used by
        // getChildName and by doCascade.
        String sqlStr[] = sql.trim().split("\\s+");
        List<String> childStr = entityServer.getChildName(sqlStr[2]);
        String sqlRes;
        for (String childName : childStr) {
            // Swaps the table name for the child's, e.g. "delete from t_a where id=1" with child
            // t_b becomes "delete from t_b where id=1"; replaceFirst reads the table name as a
            // regex.
            sqlRes = sql.replaceFirst(sqlStr[2], childName);
            //处理级联删除问题
            doCascade(session, sqlRes);

            SqlHelper.bulkSQLUpdate(session, sqlRes);
        }
        // Child tables are processed before the parent, and doCascade runs before each delete so
        // its id lookup still finds the rows.
        doCascade(session, sql);
        SqlHelper.bulkSQLUpdate(session, sql);
    }

    /**
     * 子表数据的修改
     *
     * @param sql
     */
    public void runUpdateSQL(Session session, String sql) {
        EntityServer entityServer = new EntityServer();
        // Expects "update <table> set ...", so token 1 is the table name; children are updated
        // with the same statement before the parent, and no cascade is done.
        String sqlStr[] = sql.trim().split("\\s+");
        List<String> childStr = entityServer.getChildName(sqlStr[1]);
        String sqlRes;
        for (String childName : childStr) {
            sqlRes = sql.replaceFirst(sqlStr[1], childName);
            SqlHelper.bulkSQLUpdate(session, sqlRes);
        }
        SqlHelper.bulkSQLUpdate(session, sql);
    }

    /**
     * 执行sql,执行查询操作
     *
     * @param sql
     * @return
     */
    public ResultSet runQuerySQL(String sql) {
        Session session = assignedSession == null ? sessionPool.getSession() : assignedSession;
        // The ResultSet is returned open from inside doReturningWork; the caller reads and closes
        // it, and it is usable only while the underlying connection stays open.
        return (ResultSet) session.doReturningWork(new ReturningWork<Object>() {
            @Override
            public ResultSet execute(Connection connection) throws SQLException {
                PreparedStatement preparedStatement = connection.prepareStatement(sql);
                return preparedStatement.executeQuery();
            }

        });
    }

    /**
     * jsonarry 转换成 arraylist
     *
     * @param array
     * @return
     */
    private static List<Map<String, Object>> saveList(JSONArray array) {
        //创建一个set集合，保存List<HashMap>  key 相同
        List<Map<String, Object>> set = new ArrayList<>();
        // Each element must be a JSONObject, otherwise the cast throws a ClassCastException; the
        // order of rows is kept.
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = (JSONObject) array.get(i);
            Map<String, Object> map = toMap(obj);
            set.add(map);
        }
        return set;
    }

    private static Map<String, Object> toMap(JSONObject object) {
        return object.toMap();
    }

    /**
     * 执行查询
     *
     * @param name     sql 文件名称
     * @param jsonStr  json 格式，包含前台向后台传递的参数列信息<br>
     * @param pageSize 每页数量
     * @return
     * @throws Exception
     */
    public JSONArray query(String name, String jsonStr, Integer pageSize) throws Exception {
        // Same page-size rule as the Map overloads: zero or less means up to 9999999 rows on page
        // 1.
        return pageSize <= 0 ? query(name, 1, 9999999, jsonStr) : query(name, 1, pageSize, jsonStr);
    }

    /**
     * 级联删除
     *
     * @param sql
     */
    public void doCascade(Session session, String sql) {
        sql = sql.trim();

        HashMap<String, HashMap<String, Object>> metaMap = EntityServer.metaMap;
        String[] sqlStr = sql.split("\\s+");
        //获取到id
        String idnum = (String) metaMap.get(sqlStr[2]).get("idColName");
        String res;
        // 找到再这张表中，要删除的id
        String resql = sql.replaceFirst(sqlStr[0], "SELECT " + idnum);
        try {
            // querySQL picks assignedSession or a pooled session rather than the session argument,
            // which is only handed on to cascadeDelete.
            JSONArray value = querySQL(resql);
            if (value.length() > 0) {
                for (int j = 0; j < value.length(); j++) {
                    JSONObject job = value.getJSONObject(j);
                    res = job.get(idnum).toString();
                    // Each matching id is cascaded on its own: its files, its related rows and
                    // then the row itself are deleted.
                    cascadeDelete(session, sqlStr[2], res);
                }
            }
        } catch (Exception e) {
            // Checked exceptions from the lookup are wrapped so the method can be called without a
            // throws clause.
            throw new RuntimeException(e);
        }


    }


    /**
     * 执行指定的 Sql，行变化的数量
     *
     * @param sql 要执行的 sql 语句
     * @return
     */
    public int runSQL(String sql) {
        Session session = assignedSession == null ? sessionPool.getSession() : assignedSession;
        // Returns the affected-row count reported by SqlHelper's bulk update.
        return SqlHelper.bulkSQLUpdate(session, sql);
    }

    public int runSQL(String sql, Object... params) {
        // Uses the same {} substitution and % escaping as run(String, Object...).
        sql = String.format(sql.replace("%", "%%").replace("{}", "%s"), params);
        Session session = assignedSession == null ? sessionPool.getSession() : assignedSession;
        return SqlHelper.bulkSQLUpdate(session, sql);
    }

    // 调用文件
    public String call(String name, JSONObject json) {
        Map<String, Object> param = JsonHelper.toMap(json);
        return call(name, param);
    }

    public String call(String sqlName, Map<String, Object> params) {
        // 获得对应的脚本描述类
        String path = SqlMapper.getSql(sqlName);
        if (path == null) {
            throw new RuntimeException("sql语句未注册！" + sqlName);
        }
        try (InputStream is = ResourceHelper.getStream(path)) {
            // These entries are written into the caller's map, so it is changed in place; plugin
            // entries are added last and replace any existing keys of the same name.
            params.put("sql", this);
            params.put("entity", entityServer);
            params.putAll(PluginMapper.getPlugins());
            // The script's "language" attribute selects how ExpressionHelper evaluates it, and
            // getExpOrSql is passed to it as the preprocessing function.
            String language = SqlMapper.getAttr(sqlName, "language");
            return (String) ExpressionHelper.run(is, params, language, SqlServer::getExpOrSql);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(path + ".文件无配置");
        } catch (IOException io) {
            throw new RuntimeException(io);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    // sql,exp的预处理
    public static String getExpOrSql(String sql) {
        // Text beginning with "#Exp" loses those four characters and any other text is prefixed
        // with "$", e.g. "select 1" becomes "$select 1".
        if (sql.startsWith("#Exp")) {
            return sql.substring(4);
        }

        return "$" + sql;
    }

    public void cascadeDelete(Session session, String tableName, String idValue) {
        HashMap<String, HashMap<String, Object>> metaMap = EntityServer.metaMap;
        //获取到id
        String idNum = (String) metaMap.get(tableName).get("idColName");
        //删除服务器文件
        deleteFileDB(tableName, idValue);
        if (metaMap.containsKey(tableName)) {
            List<String> cascadeTable = new ArrayList<>();
            // Copies the one-to-one relations into a new map so adding the one-to-many ones leaves
            // metaMap unchanged; where a key is in both, the one-to-many Pair wins.
            HashMap<String, Pair> cascadMap = new HashMap<String, Pair>((HashMap<String, Pair>) metaMap.get(tableName).get("onetoone"));
            cascadMap.putAll((HashMap) metaMap.get(tableName).get("onetomany"));
            // 获取map中存储关联子表的表名
            //while循环获取子表表名
            Set<String> keys = cascadMap.keySet();
            Iterator<String> iter = keys.iterator();
            int i = 0;
            while (iter.hasNext()) {
                cascadeTable.add(iter.next());
                i++;
            }

            for (String cascadeName : cascadeTable) {
                Pair pair = cascadMap.get(cascadeName);
                // pair.col is read as the metaMap key of the related entity, and pair.type as its
                // column that holds the parent id.
                String tableString = (String) metaMap.get(pair.col).get("tableName");
                String tableId = (String) metaMap.get(pair.col).get("idColName");
                String selSql;
                // Whether the parent id is quoted depends on the idType of the related entity.
                if ("STRING".equals(metaMap.get(pair.col).get("idType"))) {
                    selSql = "SELECT " + tableId + " FROM " + tableString + " WHERE " + pair.type + "='" + idValue + "'";
                } else {
                    selSql = "SELECT " + tableId + " FROM " + tableString + " WHERE " + pair.type + "=" + idValue;
                }
                try {
                    JSONArray array = querySQL(selSql);
                    if (array.length() > 0) {
                        for (int j = 0; j < array.length(); j++) {
                            JSONObject job = array.getJSONObject(j);
                            String sqlStr;
                            String res = job.get(tableId).toString();
                            // The quoting follows the runtime type of the id in the JSON row; the
                            // statement names pair.col, so token 2 seen by runDeleteSQL and
                            // doCascade is again a metaMap key.
                            if (job.get(tableId) instanceof String) {
                                sqlStr = "DELETE FROM " + pair.col + " WHERE " + tableId + "=" + "'" + res + "'";
                            } else {
                                sqlStr = "DELETE FROM " + pair.col + " WHERE " + tableId + "=" + res;
                            }
                            //进行子表的删除，递归调用
                            runDeleteSQL(session, sqlStr);
                        }
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        String delSql;
        // The row itself is deleted last, after its related rows, with quoting chosen by this
        // entity's idType.
        if ("STRING".equals(metaMap.get(tableName).get("idType"))) {
            delSql = "DELETE FROM " + tableName + " WHERE " + idNum + "= '" + idValue + "'";
        } else {
            delSql = "DELETE FROM " + tableName + " WHERE " + idNum + "=" + idValue;
        }
        SqlHelper.bulkSQLUpdate(session, delSql);

    }

    public void deleteFileDB(String tableName, String idValue) {
        HashMap<String, HashMap<String, Object>> metaMap = EntityServer.metaMap;
        // Only entities whose "columns" metadata contains a "path" key have files to delete.
        Map<String, Object> columns = (Map<String, Object>) metaMap.get(tableName).get("columns");
        if (columns != null && columns.containsKey("path")) {
            String idNum = (String) metaMap.get(tableName).get("idColName");
            // Selects every stored path for this id, quoting the id when idType is "STRING".
            String selSql = "SELECT path FROM " + tableName + " WHERE " + idNum + "=" + ("STRING".equals(metaMap.get(tableName).get("idType")) ? "'" + idValue + "'" : idValue);
            //查询path的值 根据路径删除服务器文件
            try {
                JSONArray array = querySQL(selSql);
                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject job = array.getJSONObject(i);
                        String filePath = job.get("path").toString();
                        if (filePath != null) {
                            deleteFile(filePath);
                        }
                    }
                }
            } catch (Exception e) {
                // Errors are printed rather than thrown, so a failed file lookup does not stop the
                // row deletion that follows.
                e.printStackTrace();
            }
        }
    }


    public JSONArray hqlQuery(String name, int pageNo, int pageSize, String jsonStr) throws
            Exception {
        if (pageNo <= 0) {
            pageNo = 1;
        }
        // Page size is capped: values below 1 or above 1000 both become 1000.
        if (pageSize < 1 || pageSize > 1000) {
            pageSize = 1000;
        }
        JSONObject param = null;
        if (jsonStr != null && !jsonStr.isEmpty()) {
            param = new JSONObject(jsonStr);
            param = param.getJSONObject("data");
        } else {
            param = new JSONObject();
        }

        Map<String, Object> params = JsonHelper.toMap(param);
        return hqlQuery(name, pageNo, pageSize, params);
    }

    public JSONArray hqlQueryAll(String name, int pageNo, int pageSize, String jsonStr) throws
            Exception {
        if (pageNo <= 0) {
            pageNo = 1;
        }
        // Same as hqlQuery(String, int, int, String) except there is no upper limit on pageSize.
        if (pageSize < 1) {
            pageSize = 1000;
        }
        JSONObject param = null;
        if (jsonStr != null && !jsonStr.isEmpty()) {
            param = new JSONObject(jsonStr);
            param = param.getJSONObject("data");
        } else {
            param = new JSONObject();
        }

        Map<String, Object> params = JsonHelper.toMap(param);
        return hqlQuery(name, pageNo, pageSize, params);
    }

    public JSONArray hqlQuery(String name, int pageNo, int pageSize, Map<String, Object> params) throws Exception {
        String sql = call(name, params);
        Session session = assignedSession == null ? sessionPool.getSession() : assignedSession;
        // pageNo arrives one-based and is passed as a zero-based index, with no normalisation in
        // this overload.
        return SqlHelper.hqlQuery(session, sql, pageNo - 1, pageSize);
    }

    public JSONArray hqlQuery(String name, JSONObject params) throws Exception {
        Map<String, Object> map = JsonHelper.toMap(params);
        String sql = call(name, map);
        Session session = assignedSession == null ? sessionPool.getSession() : assignedSession;
        // Runs the generated HQL without paging.
        return SqlHelper.hqlQuery(session, sql);
    }

    public JSONArray hqlQuery(String hql) throws Exception {
        Session session = assignedSession == null ? sessionPool.getSession() : assignedSession;
        return SqlHelper.hqlQuery(session, hql);
    }

    public String filterOutOrderBy(String source, Object sums) {
        // The last "order by", in any case, marks where the source is cut; with none, the whole
        // text is kept.
        int idx = source.toLowerCase().lastIndexOf("order by");
        if (idx == -1) {
            idx = source.length();
        }
        StringBuilder sql = new StringBuilder();
        sql.append("select ");
        // 添加统计列
        if (sums != null) {
            String name;
            String value;
            // Each array entry is both the summed column and its alias; a non-string entry fails
            // the String cast.
            if (sums instanceof JSONArray) {
                JSONArray arraySums = (JSONArray) sums;
                // 遍历数据
                for (int i = 0; i < arraySums.length(); i++) {
                    name = (String) arraySums.get(i);
                    checkSumColumn(name);
                    sql.append("sum(").append(name).append(") ").append(name).append(", ");
                }

            } else if (sums instanceof JSONObject) {
                // Each key is the result alias and its value the column summed; both are
                // validated.
                JSONObject objSums = (JSONObject) sums;
                Iterator<String> keys = objSums.keys();
                while (keys.hasNext()) {
                    name = keys.next();
                    value = objSums.getString(name);
                    // name 为显示的名称，value为计算的字段名称
                    checkSumColumn(name);
                    checkSumColumn(value);
                    sql.append("sum(").append(value).append(") ").append(name).append(", ");
                }
            }
        }
        if (idx != -1) {
            // e.g. source "select a,b from t order by a" with sums ["a"] gives "select sum(a) a,
            // count(*) n, 1 placeholder from ( select a,b from t ) t_".
            sql.append("count(*) n, 1 placeholder from ( ").append(source, 0, idx).append(") t_");
        }
        return sql.toString();

    }

    // 统计列只能是列名（可带表别名），不能拼入其他SQL
    private static void checkSumColumn(String column) {
        // (?U) makes \w match Unicode letters and digits; one optional qualifier is allowed, so
        // "t.amount" passes while "sum(a)" or "a.b.c" throws.
        if (!column.matches("(?U)\\w+(\\.\\w+)?")) {
            throw new RuntimeException("统计列不合法：" + column);
        }
    }

    /**
     * Keys are tested in this order: "alias" for HQL scripts, then "cmd", then "cmd2", and
     * otherwise "sql" is run as a query; only the presence of "cmd" and "cmd2" matters, not their
     * values.
     */
    public JSONObject action(JSONObject json) {
        JSONObject result = new JSONObject();
        JSONObject data;
        try {
            // hql查询
            if (json.has("alias")) {
                JSONArray array;
                data = new JSONObject();
                // 取记录集数量
                if (json.has("count")) {
                    // The whole request object serves as the script parameters; the resulting HQL
                    // runs unpaged and "sum" is the number of rows returned.
                    String sumJSON = call(json.getString("alias"), json);
                    result.put("code", 200);
                    data.put("sum", hqlQuery(sumJSON).length());
                    result.put("data", data);
                }
                // "count" and "pageNo" may both be present, in which case data holds both "sum"
                // and "rows"; "criteria" and "pageSize" must be present here.
                if (json.has("pageNo")) {
                    // 分页查询
                    Map<String, Object> params = toMap(json.getJSONObject("criteria"));
                    array = hqlQuery(json.getString("alias"), json.getInt("pageNo"), json.getInt("pageSize"), params);
                    result.put("code", 200);
                    data.put("rows", array);
                    result.put("data", data);
                    log.debug("得到数据" + data);
                } else {
                    // 取全部数据
                    Map<String, Object> params = toMap(json.getJSONObject("criteria"));
                    // The Map overload does not normalise these values, so SqlHelper.hqlQuery
                    // receives page index -2 and size -1.
                    array = hqlQuery(json.getString("alias"), -1, -1, params);
                    result.put("code", 200);
                    data.put("rows", array);
                    result.put("data", data);
                    log.debug("得到数据" + data);
                }
            } else if (json.has("cmd")) {
                // "cmd" runs the "sql" text as a plain bulk update.
                run(json.getString("sql"));
                result.put("code", 200);
                result.put("data", "");
            } else if (json.has("cmd2")) {
                // "cmd2" goes through run(String, String), which sends lower-case delete and
                // update statements to the cascading handlers.
                run(json.getString("sql"), "del");
                result.put("code", 200);
                result.put("data", "");
            } else {
                // With no dispatch key, "sql" is run as a query of up to 9999999 rows and the rows
                // become "data".
                JSONArray rows = querySQL(json.getString("sql"));
                result.put("code", 200);
                result.put("data", rows);
            }
            return result;
        } catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged; checked ones are wrapped with a generic
            // message.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("执行错误！", e);
        }
    }

}
