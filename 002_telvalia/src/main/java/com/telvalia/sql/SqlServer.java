/*
 * Turns named, registered SQL or HQL templates into runnable statements and executes them on a
 * Hibernate session, returning rows as JSON. Named calls go through call(), which finds the
 * template path with SqlMapper, loads the text with ResourceHelper and evaluates it with
 * ExpressionHelper against the caller's parameters. The query overloads first normalize paging and
 * JSON input, then hand SqlHelper a zero-based page index, while raw-SQL methods skip the template
 * step. Every statement runs on assignedSession when it is set, otherwise on a session from
 * SessionPool. Cascading deletes walk the relation metadata in EntityServer.metaMap, removing
 * child rows and files named in a path column before the parent row.
 */
package com.telvalia.sql;

import com.af.util.Pair;
import com.telvalia.entity.EntityServer;
import com.telvalia.exception.FileNotFoundException;
import com.telvalia.transaction.SessionPool;
import com.telvalia.util.ExpressionHelper;
import com.telvalia.util.JsonHelper;
import com.telvalia.util.ResourceHelper;
import com.telvalia.util.ResourceType;
import com.telvalia.util.SqlHelper;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.json.JSONArray;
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

    public SessionFactory getSessionFactory(){
        return sessionFactory;
    }

    /**
     * When non-null, every query and update in this class runs on this session instead of a pooled
     * one, so callers that share it share its transaction. It stays in effect until it is
     * replaced. The class is a Spring component with default singleton scope, so the setting
     * applies to every user of the bean.
     */
    public Session assignedSession;//供驱动调用同一个驱动可使用设置同一个session传递事务

    public void setAssignedSession(Session session) {
        // Passing null switches later calls back to sessionPool.getSession().
        this.assignedSession = session;
    }

    /**
     * 返回包含sums对应key的数据和
     *
     * @param name
     * @return
     */
    public JSONObject queryTotal(String name, String jsonStr) throws Exception {
        // jsonStr is expected as {"data": {...}, "sums": ...}. A null or empty string, or one
        // without "data", yields empty parameters. When "sums" is absent, sums stays null and only
        // the row count is wrapped.
        JSONObject param=null;//查询条件
        Object sums=null;
        if (jsonStr != null && !jsonStr.isEmpty()) {
            JSONObject json = new JSONObject(jsonStr);
            if (json.has("data")) {
                param = json.getJSONObject("data");
            } else {
                param = new JSONObject();
            }
            if(json.has("sums")){
                sums = json.get("sums");
            }
        } else {
            param = new JSONObject();
        }
        Map<String, Object> params = JsonHelper.toMap(param);
        String sql = call(name, params);
        // Wraps the rendered statement in an aggregate select. For example, template "select a,b
        // from t order by a" with sums ["b"] becomes "select sum(b) b, count(*) n, 1 placeholder
        // from ( select a,b from t ) t_".
        sql = filterOutOrderBy(sql, sums);
        // 如果没有指定session，使用模板提供的session
        Session session = assignedSession == null ? sessionPool.getSession() : assignedSession;
        JSONArray array = SqlHelper.query(session, sql);
        // The aggregate select yields one row, which is returned; an empty result makes
        // getJSONObject(0) throw JSONException.
        return array.getJSONObject(0);
    }

    /**
     * 查询hql组合所有查总记录数
     * @param name
     * @param jsonStr
     * @return
     * @throws Exception
     */
    public JSONObject queryHqlTotal(String name, String jsonStr) throws Exception {
        // Same parameter handling as queryTotal but with no sums wrapping, so the HQL template
        // itself must produce the total as its first row.
        JSONObject param;//查询条件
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
        // 如果没有指定session，使用模板提供的session
        Session session = assignedSession == null?sessionPool.getSession():assignedSession;
        JSONArray array = SqlHelper.hqlQuery(session, sql);
        return array.getJSONObject(0);
    }

    public JSONArray query(String name,String jsonStr) throws Exception{
        // The target overload raises page number 0 to 1, so this returns the first 1000 rows.
        return query(name,0,1000,jsonStr);
    }

    /**
     * The return value reports only whether the path named an existing regular file. A failed
     * delete still returns true and shows only in the debug log, while a missing path or a
     * directory returns false.
     */
    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        if ((file.isFile() && file.exists())) {
            boolean succeedDelete = file.delete();
            if (succeedDelete) {
                log.debug("删除"+ filePath + "成功！");
            } else {
                log.debug("删除"+ filePath + "失败！");
            }
            return true;
        } else {
            log.debug("删除"+ filePath + "失败！");
            return false;
        }
    }
    /**
     * 默认取前1000条
     *
     * @param name   sql映射的key
     * @param params 用于绑定sql中的变量
     * @return
     * @throws Exception
     */
    public JSONArray query(String name, JSONObject params) throws Exception {
        Map<String, Object> map = JsonHelper.toMap(params);
        return query(name, 1, 1000, map);
    }

    public JSONArray query(String name, JSONObject params, Integer pageSize) throws Exception {
        Map<String, Object> map = JsonHelper.toMap(params);
        // A pageSize of zero or less means page 1 with up to 9999999 rows; a null pageSize throws
        // NullPointerException on unboxing.
        return pageSize <= 0?query(name, 1, 9999999, map):query(name, 1, pageSize, map);
    }

    /**
     * 默认取前1000条
     *
     * @param name   sql映射的key
     * @param params 用于绑定sql中的变量
     * @return
     * @throws Exception
     */
    public JSONArray query(String name, Map<String, Object> params) throws Exception {
        return query(name, 1, 1000, params);
    }
    public JSONArray query(String name, Map<String, Object> params, Integer pageSize) throws Exception {
        return pageSize <= 0?query(name, 1, 9999999, params):query(name, 1, pageSize, params);
    }

    /**
     * @param name     sql映射的key
     * @param pageNo   制定页号
     * @param pageSize 每页记录数，小于1时取1000
     * @param jsonStr
     * @return
     * @throws Exception
     */
    public JSONArray query(String name, int pageNo, int pageSize, String jsonStr) throws Exception {
        // Pages are numbered from 1, so values below 1 are raised to 1; a pageSize below 1 becomes
        // 1000.
        if (pageNo <= 0) {
            pageNo = 1;
        }
        if (pageSize < 1) {
            pageSize = 1000;
        }
        JSONObject param;//查询条件
        if (jsonStr != null && !jsonStr.isEmpty()) {
            // Unlike queryTotal, a non-empty jsonStr must contain a "data" object, or
            // getJSONObject throws JSONException.
            param = new JSONObject(jsonStr);
            param = param.getJSONObject("data");
        } else {
            param = new JSONObject();
        }
        Map<String, Object> params = param.toMap();
        return query(name, pageNo, pageSize, params);
    }

    /**
     * @param name     sql映射的key
     * @param pageNo   制定页号
     * @param pageSize 每页记录数
     * @param params   用于绑定sql中的变量
     * @return
     * @throws Exception
     */
    public JSONArray query(String name, int pageNo, int pageSize, Map<String, Object> params) throws Exception {
        // call() adds "sql" and "entity" entries to params, so the caller's map is changed and
        // must be mutable.
        String sql = call(name, params);
        Session session = assignedSession == null ? sessionPool.getSession() : assignedSession;
        // Converts the 1-based page number to the zero-based index SqlHelper takes; pageNo 3 with
        // pageSize 20 is passed as index 2, size 20.
        JSONArray array = SqlHelper.query(session, sql, pageNo - 1, pageSize);
        log.info("SQL[" + name + "] Result: \n" + array.toString());
        return array;
    }

    /**
     * Renders the template with the given parameters without executing it.
     */
    public String getSQL(String name, JSONObject params) {
        Map<String, Object> map = JsonHelper.toMap(params);
        return call(name, map);
    }

    /**
     * 执行SQL语句，没有计算总数
     *
     * @param sql
     * @return
     * @throws Exception
     */
    @Deprecated
    public JSONArray query(String sql) throws Exception {
        return querySQL(sql);
    }

    public JSONArray querySQL(String sql) throws Exception {
        // The raw-SQL variants pass the text to SqlHelper unchanged; with no explicit size they
        // read page 1 of up to 9999999 rows.
        return querySQL(sql, 1, 9999999, false);
    }

    public JSONArray querySQL(String sql, boolean isNoLog) throws Exception {
        return querySQL(sql, 1, 9999999, isNoLog);
    }

    public JSONArray querySQL(String sql, Integer pageSize) throws Exception {
        return querySQL(sql, pageSize,false);
    }

    public JSONArray querySQL(String sql, Integer pageSize,boolean isNoLog) throws Exception {
        return pageSize <= 0?querySQL(sql, 1, 9999999, isNoLog):querySQL(sql, 1, pageSize, isNoLog);
    }

    /**
     * 执行SQL，没有计算总数
     *
     * @param sql
     * @param pageNo   页号，从1开始
     * @param pageSize 页尺寸
     * @return
     * @throws Exception
     */
    public JSONArray querySQL(String sql, int pageNo, int pageSize) throws Exception {
        return querySQL(sql, pageNo, pageSize, false);
    }

    public JSONArray querySQL(String sql, int pageNo, int pageSize, boolean isNoLog) throws Exception {
        Session session = assignedSession == null ? sessionPool.getSession() : assignedSession;
        JSONArray array = SqlHelper.query(session, sql, pageNo - 1, pageSize, isNoLog);
        // isNoLog suppresses the result dump here and is also passed on to SqlHelper.
        if (!isNoLog) {
            log.info("SQL Result: \n" + array.toString());
        }
        return array;
    }

    /**
     * SQL的执行，不返回记录集
     *
     * @param sql
     */
    public void run(String sql) throws NullPointerException {
        Session session = assignedSession == null ? sessionPool.getSession() : assignedSession;
        SqlHelper.bulkSQLUpdate(session, sql);
    }

    /**
     * SQL的执行，不返回记录集
     *
     * @param sql
     */
    public void run(String sql, Object... params) {
        // First escapes each literal % as %% so String.format leaves it alone, then turns each {}
        // into %s. For example, run("update t set n='{}' where c like 'A%'", "x") executes "update
        // t set n='x' where c like 'A%'". Values go in as plain text with no quoting. More {} than
        // arguments throws MissingFormatArgumentException, and extra arguments are ignored.
        String useSql = String.format(sql.replace("%","%%").replace("{}","%s"),params);
        Session session = assignedSession == null ? sessionPool.getSession() : assignedSession;
        SqlHelper.bulkSQLUpdate(session, useSql);
    }

    /**
     * Expects "DELETE FROM <table> ...", so the third whitespace-separated token is the table
     * name. For each child name from getChildName, the statement is rerun with the table swapped
     * by replaceFirst. For example, "DELETE FROM t_a WHERE id=1" with child t_b gives "DELETE FROM
     * t_b WHERE id=1". Each child is cascaded and deleted before the parent.
     */
    public void runDeleteSQL(Session session,String sql){
        EntityServer entityServer = new EntityServer();
        String[] sqlStr = sql.trim().split("\\s+" );
        List<String> childStr = entityServer.getChildName(sqlStr[2]);
        for(String childName : childStr){
            String sqlRes = sql.replaceFirst(sqlStr[2], childName);
            doCascade(session,sqlRes);
            SqlHelper.bulkSQLUpdate(session, sqlRes);
        }
        doCascade(session,sql);
        SqlHelper.bulkSQLUpdate(session, sql);
    }

    /**
     * Same pattern for "UPDATE <table> SET ...", where the second token is the table. Each child
     * table gets the identical update first, with no cascading.
     */
    public void runUpdateSQL(Session session,String sql){
        EntityServer entityServer = new EntityServer();
        String[] sqlStr = sql.trim().split("\\s+" );
        List<String> childStr = entityServer.getChildName(sqlStr[1]);
        for(String childName : childStr){
            String sqlRes = sql.replaceFirst(sqlStr[1], childName);
            SqlHelper.bulkSQLUpdate(session, sqlRes);
        }
        SqlHelper.bulkSQLUpdate(session, sql);
    }

    /**
     * SQL的查询，返回ResultSets
     *
     * @param sql
     * @return ResultSet
     */
    public ResultSet runQuerySQL(String sql) {
        // The ResultSet is returned open and its PreparedStatement is not closed here. The caller
        // owns closing both and must read the rows while the session's connection is usable.
        Session session = assignedSession == null?sessionPool.getSession():assignedSession;
        return session.doReturningWork(connection -> {
            PreparedStatement preparedStatement = connection.prepareStatement(sql);
            return preparedStatement.executeQuery();
        });
    }

    /**
     * 得到List类型的Map
     *
     * @param array
     * @return
     * @throws Exception
     */
    private static List<Map<String, Object>> saveList(JSONArray array) throws Exception {
        // Each element must be a JSONObject, otherwise the cast throws ClassCastException; the
        // list keeps array order.
        List<Map<String, Object>> set = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = (JSONObject) array.get(i);
            Map<String, Object> map = toMap(obj);
            set.add(map);
        }
        return set;
    }

    private static Map<String,Object> toMap(JSONObject object){
        return object.toMap();
    }

    /**
     * 返回list类型 默认不分页
     *
     * @param name 传入sql文件名称
     * @return pageSize 为0或负数 一页显示所有结果
     */
    public JSONArray query(String name,String jsonStr, Integer pageSize) throws Exception {
        // A non-positive pageSize returns page 1 with up to 9999999 rows; otherwise it returns the
        // first page of pageSize rows.
        return pageSize <= 0?query(name, 1, 9999999,jsonStr):query(name, 1, pageSize,jsonStr);
    }
    /**
     * 级联删除 通过当前删除对象获取子对象然后查询子对象的id 最后级联删除子对象
     * @param session
     * @param sql
     */
    public void doCascade(Session session, String sql){
        // Expects "DELETE FROM <table> WHERE ...". The first token is replaced by "SELECT
        // <idColName>", so "DELETE FROM t_a WHERE x=1" with id column id becomes "SELECT id FROM
        // t_a WHERE x=1". Each returned id is passed to cascadeDelete. A table absent from metaMap
        // makes get return null, which throws NullPointerException.
        sql = sql.trim();
        HashMap<String,HashMap<String,Object>> metaMap = EntityServer.metaMap;
        String[] sqlStr = sql.split("\\s+" );
        String idnum = (String)metaMap.get(sqlStr[2]).get("idColName");
        String resql = sql.replaceFirst(sqlStr[0], "SELECT "+idnum);
        try {
            // The id lookup runs through querySQL on assignedSession or a pooled session, while
            // cascadeDelete issues its deletes on the session passed in. Checked exceptions are
            // rethrown wrapped in RuntimeException.
            JSONArray value = querySQL(resql);
            if(value.length() > 0) {
                for (int j = 0; j < value.length(); j++) {
                    JSONObject job = value.getJSONObject(j);
                    String res = job.get(idnum).toString();
                    cascadeDelete(session, sqlStr[2],res );
                }
            }
        }catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * SQL的执行(不仅仅是更新)，返回更新记录条数
     *
     * @param sql
     * @return
     */
    public int runSQL(String sql) {
        Session session = assignedSession == null ? sessionPool.getSession() : assignedSession;
        // Returns the affected-row count that bulkSQLUpdate reports.
        return SqlHelper.bulkSQLUpdate(session, sql);
    }

    /**
     * SQL的执行(不仅仅是更新)，返回更新记录条数
     *
     * @param sql
     * @return
     */
    public int runSQL(String sql, Object... params) {
        // Same {} substitution as run(String, Object...), but returns the affected-row count.
        String useSql = String.format(sql.replace("%","%%").replace("{}","%s"),params);
        Session session = assignedSession == null ? sessionPool.getSession() : assignedSession;
        return SqlHelper.bulkSQLUpdate(session, useSql);
    }

    public String call(String sqlName, JSONObject json) throws Exception {
        Map<String, Object> param = JsonHelper.toMap(json);
        return call(sqlName, param);
    }

    /**
     * 得到绑定以后的sql语句（sql文件中的所有表达式都被求值）
     *
     * @param sqlName sql文件名称
     * @param params  参数map
     * @return 得到的sql语句
     */
    public String call(String sqlName, Map<String, Object> params) {
        //得到sql文件名
        String path = SqlMapper.getSql(sqlName);
        //从sql文件中获得sql
        String sql;
        // A name that SqlMapper does not know fails fast with a RuntimeException naming it.
        if (path == null) {
            throw new RuntimeException("sql语句未注册！" + sqlName);
        }
        try {
            sql = (String) ResourceHelper.getString(ResourceType.SQL, sqlName, path);
            // Turns "${" into "{" so both placeholder spellings reach ExpressionHelper in the same
            // form.
            if(sql.contains("${")){
                sql=sql.replace("${","{");
            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException(path + ".文件无配置");
        } catch (IOException io) {
            throw new RuntimeException(io);
        }
        //把表达式执行类加入参数中（方便sql表达式中调用）
        params.put("sql", this);
        params.put("entity",entityServer);
        sql = ExpressionHelper.run(sql, params).toString();

        return sql;
    }

    /**
     * 通过级联关系删除一个对象
     * @param session 事务
     * @param tableName 表名 通过级联关系删除的主表
     * @param idValue 主键值
     */
    public void cascadeDelete(Session session,String tableName,String idValue){
        // Deletes one row and everything reachable from it. First come files named in its path
        // column, then child rows from its one-to-one and one-to-many relations, and finally the
        // row itself by its id column. Child rows go through runDeleteSQL, so they cascade
        // further.
        HashMap<String,HashMap<String,Object>> metaMap = EntityServer.metaMap;
        String idNum = (String)metaMap.get(tableName).get("idColName");
        deleteFileDB(tableName,idValue);
        if(metaMap.containsKey(tableName)) {
            List<String> cascadeTable = new ArrayList<String>();
            // Copies the stored one-to-one map so that putAll of the one-to-many map leaves
            // metaMap unchanged; a key present in both keeps the one-to-many Pair.
            HashMap<String, Pair> cascadMap = new HashMap<String, Pair>((HashMap<String, Pair>) metaMap.get(tableName).get("onetoone"));
            HashMap<String, Pair> toManyMap = (HashMap<String, Pair>) metaMap.get(tableName).get("onetomany");
            cascadMap.putAll(toManyMap);
            Set<String> keys = cascadMap.keySet();
            Iterator<String> iter = keys.iterator();
            int i = 0;
            while (iter.hasNext()) {
                cascadeTable.add(iter.next());
                i++;
            }
            for (String table : cascadeTable) {
                Pair pair = cascadMap.get(table);
                // pair.col names the child's metaMap entry and DELETE target, and pair.type the
                // column compared with the parent id. With child tableName t_item, id column id,
                // numeric id type, pair.type order_id and idValue 7, the lookup is "SELECT id FROM
                // t_item WHERE order_id=7".
                String tableString = (String) metaMap.get(pair.col).get("tableName");
                String tableId = (String) metaMap.get(pair.col).get("idColName");
                String selSql;
                // Quoting of the parent id follows the child's idType metadata. The DELETE below
                // instead quotes according to the runtime type of each returned id.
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
                            String res = job.get(tableId).toString();
                            String sqlStr ;
                            if(job.get(tableId) instanceof String){
                                sqlStr = "DELETE FROM " + pair.col  + " WHERE " + tableId + "='" + res+"'";
                            }else {
                                sqlStr = "DELETE FROM " + pair.col  + " WHERE " + tableId + "=" + res;
                            }
                            runDeleteSQL(session,sqlStr);
                        }
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

        String delSql;
        // The final delete quotes idValue only when the table's own idType is "STRING".
        if("STRING".equals(metaMap.get(tableName).get("idType"))){
            delSql = "DELETE FROM "+tableName+" WHERE "+idNum+"= '"+idValue+"'";
        } else {
            delSql = "DELETE FROM "+tableName+" WHERE "+idNum+"="+idValue;
        }
        SqlHelper.bulkSQLUpdate(session, delSql);
    }
    /**
     * 删除表中该记录path列对应的服务器文件
     * @param tableName
     * @param idValue
     */
    public void deleteFileDB(String tableName,String idValue){
        // Acts only when the table's column metadata has a "path" column; each returned path is
        // handed to deleteFile.
        HashMap<String,HashMap<String,Object>> metaMap = EntityServer.metaMap;
        Map<String,Object> columns = (Map<String,Object>)metaMap.get(tableName).get("columns");
        if(columns!=null&&columns.containsKey("path")){
            String idNum = (String)metaMap.get(tableName).get("idColName");
            String selSql = "SELECT path FROM "+tableName+" WHERE "+idNum+"="+("STRING".equals(metaMap.get(tableName).get("idType")) ? "'"+idValue+"'" : idValue);
            try {
                JSONArray array = querySQL(selSql);
                if(array.length()>0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject job = array.getJSONObject(i);
                        String filePath = job.get("path").toString();
                        if (filePath != null) {
                            deleteFile(filePath);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure is printed and swallowed, so file cleanup problems do not stop the
                // row deletion that follows.
                e.printStackTrace();
            }
        }
    }

    /**
     * 执行hql查询 返回list类型
     *
     * @param name     sql映射的key
     * @param pageNo   指定精确的页数
     * @param pageSize 当前页，本页显示记录数（大于0，最大1000）
     * @return
     * @throws Exception
     */
    public JSONArray hqlQuery(String name, int pageNo, int pageSize, String jsonStr) throws Exception {
        if (pageNo <= 0) {
            pageNo = 1;
        }
        // pageSize is clamped to 1..1000, so anything outside that range, such as 5000 or 0,
        // becomes 1000. A non-empty jsonStr must contain "data".
        if (pageSize < 1 || pageSize > 1000) {
            pageSize = 1000;
        }
        JSONObject param=null;//查询条件
        if (jsonStr != null && !jsonStr.isEmpty()) {
            param = new JSONObject(jsonStr);
            param = param.getJSONObject("data");
        } else {
            param = new JSONObject();
        }
        Map<String, Object> params = JsonHelper.toMap(param);
        return hqlQuery(name, pageNo, pageSize, params);
    }

    /**
     * 执行hql查询 返回list类型，每页记录数不设上限
     * @return
     * @throws Exception
     */
    public JSONArray hqlQueryAll(String name, int pageNo, int pageSize, String jsonStr) throws Exception {
        if (pageNo <= 0) {
            pageNo = 1;
        }
        // Differs from hqlQuery only in having no upper bound on pageSize.
        if (pageSize < 1) {
            pageSize = 1000;
        }
        JSONObject param=null;//查询条件
        if (jsonStr != null && !jsonStr.isEmpty()) {
            param = new JSONObject(jsonStr);
            param = param.getJSONObject("data");
        } else {
            param = new JSONObject();
        }
        Map<String, Object> params = JsonHelper.toMap(param);
        return hqlQuery(name, pageNo, pageSize, params);
    }

    /**
     * 执行hql查询 返回list类型
     *
     * @param name     sql映射的key
     * @param pageNo   指定精确的页数
     * @param pageSize 本页显示记录数
     * @param params   用于配置sql中的变量
     * @return
     * @throws Exception
     */
    public JSONArray hqlQuery(String name, int pageNo, int pageSize, Map<String, Object> params) throws Exception {
        // HQL counterpart of the Map-based query overload. pageNo and pageSize are not normalized
        // here: pageNo minus one and pageSize go to SqlHelper exactly as given.
        String sql = call(name, params);
        Session session = assignedSession == null ? sessionPool.getSession() : assignedSession;
        JSONArray array = SqlHelper.hqlQuery(session, sql, pageNo - 1, pageSize);
        log.info("SQL[" + name + "] Result: \n" + array.toString());
        return array;
    }

    /**
     * 执行hql查询
     *
     * @param name
     * @return
     * @throws Exception
     */
    public JSONArray hqlQuery(String name, JSONObject params) throws Exception {
        // Runs the rendered HQL with no paging arguments.
        Map<String, Object> map = JsonHelper.toMap(params);
        String sql = call(name, map);
        Session session = assignedSession == null ? sessionPool.getSession() : assignedSession;
        return SqlHelper.hqlQuery(session, sql);
    }

    /**
     * 执行原生的hql查询
     *
     * @return
     * @throws Exception
     */
    public JSONArray hqlQuery(String hql) throws Exception {
        // Runs the given HQL as it stands, with no template lookup.
        Session session = assignedSession == null ? sessionPool.getSession() : assignedSession;
        return SqlHelper.hqlQuery(session, hql);
    }

    /**
     * 返回外部包装的求合hqlSQL语句
     *
     * @param source
     * @return
     */
    public String filterOutOrderBy(String source, Object sums) throws Exception {
        // The search is case-insensitive and uses the last "order by", so only a trailing ordering
        // is cut off; without one the whole statement is kept.
        int idx = source.toLowerCase().lastIndexOf("order by");
        if (idx == -1) {
            idx = source.length();
        }
        StringBuilder sql = new StringBuilder("select ");
        if(sums!=null){
            // A JSONArray lists column names that serve as both expression and alias. A JSONObject
            // maps alias to expression, so {"total":"a*b"} adds "sum(a*b) total, ". Array entries
            // that are not strings throw ClassCastException.
            if (sums instanceof JSONArray) {
                JSONArray arraySums = (JSONArray) sums;
                for (int i = 0; i < arraySums.length(); i++) {
                    String name = (String) arraySums.get(i);
                    sql.append("sum(").append(name).append(") ").append(name).append(", ");
                }
            } else if (sums instanceof JSONObject) {
                JSONObject objSums = (JSONObject) sums;
                Iterator<String> keys = objSums.keys();
                while (keys.hasNext()) {
                    String name = keys.next();
                    String value = objSums.getString(name);
                    sql.append("sum(").append(value).append(") ").append(name).append(", ");
                }
            }
        }
        if (idx != -1) {
            // The count and constant columns always close the select list, which absorbs the
            // trailing comma left after each sum.
            sql.append("count(*) n, 1 placeholder").append(" from (").append(" ").append(source, 0, idx).append(") t_");
        }
        return sql.toString();
    }



    /**
     * Dispatches on which keys the request has. "alias" runs a named HQL template, "cmd" or "cmd2"
     * run the "sql" text as an update, and anything else runs "sql" as a raw query. Each success
     * is wrapped as {"code":200,"data":...}.
     */
    public JSONObject action(JSONObject json) {
        JSONObject result = new JSONObject();
        try {
            if(json.has("alias")) {
                JSONObject data = new JSONObject();
                if(json.has("count")){
                    // With "count", the alias template is rendered with the whole request and run
                    // as HQL, and data.sum is the number of rows it returns.
                    String sumJSON = call(json.getString("alias"), json);
                    result.put("code", 200);
                    data.put("sum", hqlQuery(sumJSON).length());
                    result.put("data", data);
                }
                if (json.has("pageNo")) {
                    // Both alias branches require a "criteria" object; the paged one also requires
                    // "pageNo" and "pageSize".
                    Map<String, Object> params = toMap(json.getJSONObject("criteria"));
                    JSONArray array = hqlQuery(json.getString("alias"), json.getInt("pageNo"), json.getInt("pageSize"), params);
                    result.put("code", 200);
                    data.put("rows", array);
                    result.put("data", data);
                    log.debug("得到数据" + data);
                } else {
                    Map<String, Object> params = toMap(json.getJSONObject("criteria"));
                    // -1 for both values reaches the Map overload, which does not normalize them,
                    // so SqlHelper receives page index -2 and size -1.
                    JSONArray array = hqlQuery(json.getString("alias"), -1, -1, params);
                    result.put("code", 200);
                    data.put("rows", array);
                    result.put("data", data);
                    log.debug("得到数据" + data);
                }
            } else if(json.has("cmd")){
                run(json.getString("sql"));
                result.put("code", 200);
                result.put("data", "");
            } else if(json.has("cmd2")){
                // Passes "del" as the only argument, so each {} in the statement becomes the text
                // del.
                run(json.getString("sql"),"del");
                result.put("code", 200);
                result.put("data", "");
            } else {
                JSONArray rows = querySQL(json.getString("sql"));
                result.put("code", 200);
                result.put("data", rows);
            }
            return result;
        }catch (RuntimeException e) {
            // RuntimeExceptions pass through unchanged; checked exceptions are wrapped with a
            // generic message and keep the original as cause.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("执行错误！", e);
        }
    }

}
