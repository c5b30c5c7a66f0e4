/*
 * Builds Oracle-style session temporary tables and SQL WHERE fragments from field definitions
 * produced by running a logic configuration through LogicServer. createTemporaryTable reads the
 * field entries under one key and turns each into a column, typed VARCHAR2(100) unless the entry
 * gives a type. It then creates a global temporary table with a random LS_ name and fills it with
 * an INSERT built from the caller's query. generateConditions walks every key of such a
 * configuration and adds an "and" clause for each field present in the model. Both methods log and
 * rethrow any failure.
 */
package com.telvalia.util;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.telvalia.logic.LogicServer;
import com.telvalia.sql.SqlServer;
import com.telvalia.transaction.SessionPool;
import com.telvalia.transaction.ThreadSession;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 单表操作
 */
@Component
@Transactional
public class SingleTableTool {

    static Logger log = Logger.getLogger(SingleTableTool.class);

    @Autowired
    private SqlServer sqlServer;
    @Autowired
    private LogicServer logicServer;
    @Autowired
    private ThreadSession tSession;
    @Autowired
    private SessionPool sessionPool;
    @Autowired
    private SessionFactory factory;

    /**
     * 随机生成一个表名
     */
    public static String temporaryName() {
        // The name is "LS_" followed by hutool's 24-character ObjectId, 27 characters in all,
        // uppercased.
        String name = "LS_" + IdUtil.objectId();
        name = name.toUpperCase();
        return name;
    }
    
    /**
     * 随机生成多个表名
     *
     * @param num 个数
     */
    public static ArrayList<String> temporaryName (int num) {
        ArrayList<String> ls = new ArrayList<>();
        // A count of zero or less returns an empty list.
        for (int i = 0; i < num; i++) {
            ls.add(temporaryName());
        }
        return ls;
    }

    /**
     * 专门用于单表配置中的占位符
     */
    public static String getPlaceholder() {
        // Matches the "{}" slot that hutool's StrUtil.format fills, which the SQL templates below
        // rely on.
        return "{}";
    }

    /**
     * 创建单表，并追加sql所查询到的数据
     */
    public String createTemporaryTable(String logicConfig, String keyName, String querySql) throws Exception {
        return createTemporaryTable(logicConfig, keyName, querySql, null);
    }

    /**
     * 创建单表，并追加sql所查询到的数据
     */
    public String createTemporaryTable(String logicConfig, String keyName, String querySql, String tableName) throws Exception {
        try {
            if (tableName == null) {
                // A caller-supplied name is used unchanged; only null triggers a random one.
                tableName = temporaryName();
            }
            // The configuration is run with empty parameters, and its result must be a JSONObject,
            // or the cast throws.
            JSONObject config = (JSONObject) logicServer.run(logicConfig, new JSONObject());
            JSONArray json = config.getJSONArray(keyName);
            StringBuilder fields = new StringBuilder();
            StringBuilder fieldsInto = new StringBuilder();
            for (int i = 0; i < json.length(); i++) {
                // Each array element must be a SimpleEntry of column name to settings object;
                // plain JSON values fail this cast.
                AbstractMap.SimpleEntry<String, JSONObject> row = (AbstractMap.SimpleEntry<String, JSONObject>) json.get(i);
                //字段名
                String field = row.getKey();
                //字段条件
                JSONObject value = row.getValue();
                //字段类型
                String defaultType = "VARCHAR2(100)";
                if (value.has("type")) {
                    defaultType = value.getString("type");
                }
                // Name and type are inserted verbatim; an entry ("CODE", {"type":"NUMBER"}) yields
                // "CODE NUMBER,".
                fields.append(StrUtil.format("{} {},", field, defaultType));
                fieldsInto.append(StrUtil.format("{},", field));
            }
            // Drops the trailing comma; an empty field list leaves no columns, and the CREATE
            // statement then fails.
            String fieldStr = StrUtil.removeSuffix(fields, ",");
            String fieldsIntoStr = StrUtil.removeSuffix(fieldsInto, ",");
            // PRESERVE ROWS keeps the inserted rows visible to the session after a commit, rather
            // than clearing them at commit.
            String createSqlTem = "CREATE GLOBAL TEMPORARY TABLE {} (\n{}) ON COMMIT PRESERVE ROWS";
            String createSql = StrUtil.format(createSqlTem, tableName, fieldStr);
            sqlServer.runSQL(createSql);
            String insertSqlTem = "insert into {} ({}) {}";
            // querySql follows the column list directly, so it must be a SELECT that returns the
            // columns in the same order, e.g. "insert into LS_X (CODE,NAME) select ...".
            String insertSql = StrUtil.format(insertSqlTem, tableName, fieldsIntoStr, querySql);
            int insertCount = sqlServer.runSQL(insertSql);
            // The value returned by runSQL for the INSERT is logged as the inserted row count.
            log.debug("执行INSERT语句结果:" + insertCount);
            return tableName;
        } catch (Exception e) {
            log.debug("创建一个临时表异常:", e);
            // The exception is rethrown unchanged, so the caller's transaction handling still sees
            // the failure.
            throw e;
        }
    }

    /**
     * 根据model生成查询条件
     */
    public JSONObject generateConditions(String logicConfig, JSONObject model) throws Exception {
        try {
            JSONObject result = new JSONObject();
            JSONObject config = (JSONObject) logicServer.run(logicConfig, new JSONObject());
            Iterator<String> keys = config.keys();
            while (keys.hasNext()) {
                String next = keys.next();
                JSONArray json = config.getJSONArray(next);
                // Starting from "1=1" lets every clause begin with "and"; a key with no matching
                // model fields yields just "1=1".
                StringBuilder condition = new StringBuilder("1=1");
                for (int i = 0; i < json.length(); i++) {
                    AbstractMap.SimpleEntry<String, JSONObject> row = (AbstractMap.SimpleEntry<String, JSONObject>) json.get(i);
                    //字段名
                    String field = row.getKey();
                    // A field is used only if the model has it and its value is not an empty
                    // string.
                    if (model.has(field) && !"".equals(model.get(field))) {
                        //字段条件
                        JSONObject value = row.getValue();
                        // The first "{}" takes the field and the second takes the value; by
                        // default NAME with value O'Brien becomes " and NAME = 'O''Brien'".
                        String joint = value.optString("joint", "= '{}'");
                        // A joint of "false" leaves the field out even when the model supplies a
                        // value.
                        if ("false".equals(joint)) {
                            continue;
                        }
                        // Doubling single quotes keeps the value inside its SQL string literal.
                        condition.append(StrUtil.format(" and {} " + joint, field, model.getString(field).replace("'", "''")));
                    }
                }
                // Maps each configuration key to its own condition built from the same model.
                result.put(next, condition);
            }
            return result;
        } catch (Exception e) {
            log.debug("生成查询条件异常:", e);
            throw e;
        }
    }

}
