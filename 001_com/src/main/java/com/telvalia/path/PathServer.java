/*
 * Turns a registered path name plus JSON parameters into path query text and runs it through
 * PathHelper on a Hibernate session. Every name-based query starts in call(), which loads the
 * path's resource text and evaluates it as an expression with the parameters. The session used is
 * assignedSession when set, else the factory's current session, while query(String) falls back to
 * the session pool instead. Paged queries take two steps: one fetches only the page's id column
 * and ordering, then the full path is rerun restricted to those ids.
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

@Component
public class PathServer {
    static Logger log = Logger.getLogger(PathServer.class);

    @Autowired
    public SessionFactory sessionFactory;

    @Autowired
    public SessionPool sessionPool;

    // session为null，则使用sessionFactory.getCurrentSession
    public Session assignedSession;

    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    /**
     * Once set, every query method here uses this session instead of the factory or pool session,
     * until it is set back to null.
     */
    public void setAssignedSession(Session session) {
        this.assignedSession = session;
    }

    /**
     * 用于，server端处理action请求
     *
     * @param name   路径名 action
     * @param params 参数 {id:"1234", user:{name:"user", userid: 123}}
     * @return 传入params到路径，返回路径查询结果，可能为[{}]，或者更负责的数据
     */
    public JSONArray query(String name, JSONObject params) {
        return query(name, params.toString());
    }

    /**
     * @param name    路径名
     * @param jsonStr 参数字符串，其中的data数据作为路径参数
     * @return 传入params到路径，查询后，返回该路径的查询结果
     */
    public JSONArray query(String name, String jsonStr) {
        // Only the data member of the JSON string becomes path parameters; a null or empty string,
        // or one without data, leaves param null before conversion.
        try {
            JSONObject param = null;
            if (jsonStr != null && !jsonStr.isEmpty()) {
                JSONObject json = new JSONObject(jsonStr);
                // 有data数据
                if (json.has("data")) {
                    param = json.getJSONObject("data");

                }
            }
            Map<String, Object> params = JsonHelper.toMap(param);
            String path = call(name, params);
            // 有关联session，则用关联session进行查询
            Session session = (assignedSession == null) ? sessionFactory.getCurrentSession() : assignedSession;
            // 返回查询结果
            return PathHelper.query(session, path);
        } catch (Exception e) {
            // Checked failures from parsing, evaluation or the query are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }


    /**
     * Builds the same path as query(String, String), rewrites its first line into a count, and
     * returns the first result row, which holds the count under the alias n.
     */
    public JSONObject queryTotal(String name, String str) throws Exception {
        JSONObject param = null;
        if (str != null && !str.isEmpty()) {
            JSONObject json = new JSONObject(str);
            // 有data数据
            if (json.has("data")) {
                param = json.getJSONObject("data");
            }
        }
        Map<String, Object> params = JsonHelper.toMap(param);
        String path = call(name, params);

        // 去掉排序，改为统计总数
        path = filterOutOrderBy(path);

        // 有关联session，则用关联session进行查询
        Session session = (assignedSession == null) ? sessionFactory.getCurrentSession() : assignedSession;

        // 返回查询结果
        JSONArray array = PathHelper.query(session, path);
        return array.getJSONObject(0);

    }

    /**
     * 分页查询
     *
     * @param name      路径名
     * @param pageIndex 当期页码
     * @param pageSize  每页数量
     * @param str       查询参数字符串
     * @return 传入params到路径，查询后，返回该路径的查询结果
     */
    public JSONArray query(String name, int pageIndex, int pageSize, String str) throws Exception {

        // Out-of-range values are clamped: pageIndex 0 or -3 becomes 1, and pageSize 0 becomes
        // 1000.
        if (pageIndex <= 0) {
            pageIndex = 1;
        }

        if (pageSize < 1) {
            pageSize = 1000;
        }

        JSONObject param = null;
        if (str != null && !str.isEmpty()) {
            // optJSONObject gives null when data is absent, so such a string queries with no
            // parameters.
            param = new JSONObject(str);
            param = param.optJSONObject("data");
        }

        Map<String, Object> params = JsonHelper.toMap(param);
        // 查询
        return query(name, pageIndex, pageSize, params);
    }

    /**
     * Paging takes two queries so the page limit counts rows of the main table only; for a first
     * line user[age>1].( with id column id, the first query is user[age>1].(id) for the page, then
     * the full path reruns as user[age>1][id in ('a',7)].( followed by its remaining lines.
     */
    public JSONArray query(String name, int pageIndex, int pageSize,
                           Map<String, Object> params) throws Exception {
        // 原sql
        String sql = call(name, params);

        Session session = null;
        // 有关联session，则用关联session进行查询
        session = (assignedSession == null) ? sessionFactory.getCurrentSession() : assignedSession;

        String tableName = getTableName(sql);
        // 获取相关表的id列
        HashMap<String, HashMap<String, Object>> metaMap = EntityServer.metaMap;
        // The id column name comes from entity metadata keyed by the table name parsed from the
        // first line.
        String tableId = (String) metaMap.get(tableName).get("idColName");

        //查询id的sql
        String findId = searchIdSql(sql, tableName, tableId);

        try {
            // PathHelper receives a zero-based page number, hence pageIndex - 1.
            JSONArray idArray = PathHelper.query(session, findId, pageIndex - 1, pageSize);

            log.debug(idArray.toString());
            // 拼接in之后的数组
            String res = getIdList(idArray, tableId);

            JSONArray array = new JSONArray();

            // 如果没有数据，直接返回空array
            if ("".equals(res)) return array;

            // This text replaces the first '.(' of line one, so it must end with '.(' to keep the
            // path's selection block intact.
            String replace = "[" + tableId + " in (" + res + ")].(\n";
            String sqlRes = querySql(sql, replace);
            array = PathHelper.query(session, sqlRes);
            return array;
        } catch (RuntimeException e) {
            log.error("path: " + name + "出错，原因 ：" + e.getMessage());
            throw e;
        }
    }

    /**
     * Joins the id column of each row with commas; string ids are quoted with inner quotes
     * doubled, so ids a'b and 7 give 'a''b',7, and no rows give an empty string.
     */
    public String getIdList(JSONArray idArray, String tableId) {
        // 查询
        log.debug("start into getIdList");
        StringBuilder result = new StringBuilder();
        if (idArray.length() > 0) {
            for (int j = 0; j < idArray.length(); j++) {
                JSONObject job = idArray.getJSONObject(j);
                // 因为一般id为字符串，这里加一个判断
                if (job.get(tableId) instanceof String) {
                    result.append("'").append(job.get(tableId).toString().replace("'", "''")).append("'");
                } else {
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
     * Only the first line is read; text after its last dot is replaced by a selection of the id
     * column plus, when the path contains order(, that clause up to its first closing parenthesis,
     * e.g. user[age>1].( with order(name desc) gives user[age>1].(id,order(name desc)).
     */
    public String searchIdSql(String sql, String tableName, String tableId) {
        // 只提取id，order，相关表
        // 先用java按行读去解析
        BufferedReader reader = new BufferedReader(new StringReader(sql));
        String line;
        try {
            String resSql;
            String tableNamei;
            if (sql.contains("order(")) {
                int startflag = sql.indexOf("order(");
                int endflag = sql.indexOf(")", startflag);
                String orderbystr = sql.substring(startflag, endflag + 1);

                line = reader.readLine();
                reader.close();
                tableNamei = StringUtils.substringBeforeLast(line, ".");
                resSql = tableNamei + ".(" + tableId + "," + orderbystr + ")";
            } else {
                // 没有排序，只查询id
                line = reader.readLine();
                reader.close();
                tableNamei = StringUtils.substringBeforeLast(line, ".");
                resSql = tableNamei + ".(" + tableId + ")";
            }
            return resSql;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces only the first '.(' of the first line and copies the remaining lines unchanged,
     * rejoined with \n.
     */
    public String querySql(String sql, String replaceStr) {
        BufferedReader reader = new BufferedReader(new StringReader(sql));
        String line;
        StringBuilder resSql;
        try {
            line = reader.readLine();
            // 替换首行第一个 ".("
            resSql = new StringBuilder(StringUtils.replaceOnce(line, ".(", replaceStr));
            while ((line = reader.readLine()) != null) {
                resSql.append("\n").append(line);
            }

            reader.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return resSql.toString();
    }

    /**
     * The table name is the first line's text before its first '[' if it has one, otherwise before
     * its first '.('; user[age>1].( gives user.
     */
    public String getTableName(String sql) {
        BufferedReader reader = new BufferedReader(new StringReader(sql));
        String line;
        String tableName;
        try {
            line = reader.readLine();
            reader.close();
            if (!line.contains("[")) {
                tableName = StringUtils.substringBefore(line, ".(");
            } else {
                tableName = StringUtils.substringBefore(line, "[");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return tableName;
    }

    /**
     * @param name   路径名
     * @param params 参数对象
     * @return 将参数对象传入路径，调用后返回路径sql语句，不转换结果
     */
    public String call(String name, Map<String, Object> params) {
        // 通过路径映射，得到路径
        String path = PathMapper.getPath(name);
        // Unregistered names fail at once with a RuntimeException naming the path.
        if (path == null) {
            throw new RuntimeException("path未注册，name=" + name);
        }
        String sql = null;
        try {
            // 文件路径有误，报无此文件
            sql = ResourceHelper.getString(path);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(path + ".文件无配置");
        } catch (IOException io) {
            throw new RuntimeException(io);
        }
        // Line ends are normalized so the line-by-line parsing in this class sees only \n, and the
        // whole text is prefixed with $ before ExpressionHelper evaluates it with the parameters
        // and this server under sql.
        sql = sql.replace("\r\n", "\n");
        sql = "$" + sql;
        // server写到参数中
        params.put("sql", this);
        // 把参数传入到路径中，调用后返回sql
        sql = ExpressionHelper.run(sql, params).toString();
        return sql;
    }

    /**
     * 查询总数时去掉排序及查询列，改为统计总数
     * @param source sql
     * @return 统计总数的sql语句
     */
    private String filterOutOrderBy(String source){

        BufferedReader reader = new BufferedReader(new StringReader(source));
        String line;

        try {
            line = reader.readLine();
            reader.close();

            // Only the first line survives: text up to its last dot is kept and the selection
            // replaced, so user[age>1].( becomes user[age>1].(count(*) n, group(null)) and later
            // lines, including any order clause, are dropped.
            int index = line.lastIndexOf('.');
            return line.substring(0,index) + ".(count(*) n, group(null))";
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @param sql sql语句
     * @return 执行sql
     */
    public JSONArray query(String sql) {
        // 关联会话，用关联会话查询
        Session session = (assignedSession == null) ? sessionPool.getSession() : assignedSession;
        // Unlike the name-based queries, raw text falls back to the session pool's session;
        // runtime exceptions pass through as they are, checked ones are wrapped.
        try {
            return PathHelper.query(session, sql);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 调用action类型的path，返回 {code:200}
     * alias: path
     * data: {}
     */
    public JSONObject action(JSONObject params) {
        // 取得参数
        String path = params.getString("alias");
        // org.json throws JSONException here when alias or data is missing.
        JSONObject data = params.getJSONObject("data");
        JSONObject param = new JSONObject();
        // 路径需要的参数
        param.put("data", data);
        // 调用路径
        JSONArray array = query(path, param);
        // The path's rows are added under data beside code 200.
        JSONObject result = new JSONObject("{code: 200}");
        result.put("data", array);
        return result;
    }
}
