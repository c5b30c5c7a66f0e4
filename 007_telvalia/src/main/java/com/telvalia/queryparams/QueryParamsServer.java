/*
 * Turns a JSON configuration for a list page into stored query metadata, and later turns that
 * metadata plus submitted search values into full SELECT and COUNT SQL text. getQueryParamsInfo
 * parses the configuration in one pass. It builds the SELECT column list, the table column and
 * form item descriptions, and the map of searchable columns, and it records each LEFT JOIN the
 * columns need. getQuerySQL loads that metadata by name through QueryParamsMapper and
 * ResourceHelper, has getValue append one WHERE predicate per submitted value, and then writes the
 * joins in their recorded order. putJoinCondition and getShouldJoinTableAlias share the
 * canJoinTableNameObject map, which holds each join once with its insertion index and a flag for
 * whether the COUNT query needs it.
 */
package com.telvalia.queryparams;

import com.telvalia.entity.EntityServer;
import com.telvalia.exception.FileNotFoundException;
import com.telvalia.rs.mapper.WebException;
import com.telvalia.util.ResourceHelper;
import com.telvalia.util.ResourceType;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component, but every method is static, so callers invoke them on the
 * class without an instance.
 */
@Component
public class QueryParamsServer {

    /**
     * Used only for the debug timing messages in getQuerySQL.
     */
    private static final Logger LOGGER = Logger.getLogger(QueryParamsServer.class);

    /**
     * SQL语句的每一列中必须使用点号获取所属表
     * <br/>
     * 中间不能有空格
     *
     * @param source 完整的JSON数据
     * @return 需要存入文件缓存的JSON信息
     */
    public static JSONObject getQueryParamsInfo(String source) {
        // The configuration needs top-level keys tableName, joinArray, column and orderBy, because
        // getString, getJSONObject and getJSONArray throw JSONException when a key is absent;
        // condition is the only optional one.
        JSONObject realQueryParamsMap = new JSONObject(source);
        //查询字段SQL
        StringBuilder sql = new StringBuilder("SELECT ");
        //查询结果数量SQL
        StringBuilder countSql = new StringBuilder("SELECT COUNT(0) n");

        //获取查询的表名称和别名
        String tableName = realQueryParamsMap.getString("tableName");
        // The alias is the text after the first space, so "sys_user u" gives "u"; with no space,
        // indexOf returns -1 and the whole name becomes the alias.
        final String tableAliasName = tableName.substring(tableName.indexOf(' ') + 1);
        //获取表名称的配置集合
        JSONObject joinTableNameObject = realQueryParamsMap.getJSONObject("joinArray");
        //获取表单项配置数据集合
        JSONArray queryColumnArray = realQueryParamsMap.getJSONArray("column");

        //表连接语句信息
        JSONObject canJoinTableNameObject = new JSONObject();
        //表单查询选择列
        JSONObject selectColumnArray = new JSONObject();
        //需要展示的列
        final JSONArray showColumnArray = new JSONArray(queryColumnArray.length());
        //生成的表单
        final JSONArray formItemArray = new JSONArray(queryColumnArray.length());

        // Each column passes through four independent mode checks, so one column can feed several
        // outputs; the ALL mode feeds the SELECT list, the search map, the table columns and the
        // form items.
        for (Object columnItem : queryColumnArray) {
            final JSONObject column = (JSONObject) columnItem;

            //获取查询列Key
            final String key = column.getString("key");
            //真实列名在点号之后开始
            int index = key.indexOf('.');
            // For key "u.name" the dot is at 1, so index becomes 2 and realKey is "name"; a key
            // with no dot keeps the whole key as realKey.
            if (index != -1) {
                index++;
            }else{
                index = 0;
            }
            //查询项的真实列名称
            final String realKey = key.substring(index);

            //获取数据模式
            DataModeEnum dataModeEnum;
            if (column.has("dataMode")) {
                String dataMode = column.getString("dataMode");
                dataModeEnum = DataModeEnum.toType(dataMode);
                //非法模式
                if (dataModeEnum == null) {
                    // An unknown mode aborts the whole parse with a 500 WebException, so no
                    // partial metadata is returned.
                    throw new WebException(500, "列[" + key + "]无法被处理，因为这个数据模式不存在：" + dataMode);
                }
            } else {
                //默认是全选模式
                dataModeEnum = DataModeEnum.ALL;
            }

            //如果可以出现在SQL语句中
            if (dataModeEnum == DataModeEnum.ALL || dataModeEnum == DataModeEnum.TABLE ||
                    dataModeEnum == DataModeEnum.ONLY_QUERY || dataModeEnum == DataModeEnum.TABLE_FORM) {
                // Reached only for the modes ALL, TABLE, ONLY_QUERY and TABLE_FORM, which are the
                // modes that put the column into the SELECT list.
                String columnName = null;

                //默认值显示
                if (column.has("default")) {
                    //获取当前方言环境
                    String dialect = null;
                    try {
                        // If the dialect lookup throws, the stack trace is printed and dialect
                        // stays null.
                        dialect = EntityServer.findDialect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The default is always written as a quoted string literal, so a numeric
                    // default 0 becomes '0' in the SQL.
                    String defaultValue = String.valueOf(column.get("default"));
                    // Key "u.status" with default 0 on MySQL gives "IFNULL(u.status,'0') status".
                    // The alias makes the result column carry the bare realKey, which is the name
                    // used as dataIndex and form model. Any dialect name other than MySQL or
                    // Oracle falls through to ISNULL.
                    switch (dialect) {
                        case "MySQL":
                            columnName = "IFNULL(" + key + ",'" + defaultValue + "') " + realKey;
                            break;
                        case "Oracle":
                            columnName = "NVL(" + key + ",'" + defaultValue + "') " + realKey;
                            break;
                        case "SqlServer":
                        default:
                            columnName = "ISNULL(" + key + ",'" + defaultValue + "') " + realKey;
                            break;
                    }
                } else {
                    columnName = key;
                }

                // Every column is followed by a comma; the last one is deleted after the loop,
                // before FROM is added.
                sql.append("\n\t").append(columnName).append(",");

                //获取连接表
                String joinTableAlias = key.substring(0, key.indexOf('.'));
                // The table that owns the column is registered with useJoinByCount false, because
                // selected columns matter only to the data query. The key must contain a dot here,
                // and putJoinCondition ignores the main table's own alias.
                putJoinCondition(joinTableAlias, tableAliasName, joinTableNameObject, canJoinTableNameObject, false);
            }

            //可以生成表单列
            if (dataModeEnum == DataModeEnum.ALL || dataModeEnum == DataModeEnum.FORM ||
                    dataModeEnum == DataModeEnum.TABLE_FORM || dataModeEnum == DataModeEnum.ONLY_CONDITION) {
                // Reached for ALL, FORM, TABLE_FORM and ONLY_CONDITION, the modes that make the
                // column searchable; without a queryType the column is matched with EQUALS.
                QueryTypeEnum queryTypeEnum;
                if (column.has("queryType")) {
                    String queryType = column.getString("queryType");
                    queryTypeEnum = QueryTypeEnum.toType(queryType);
                    if (queryTypeEnum == null) {
                        throw new WebException(500, "列[" + key + "]无法生成表单项，因为这个表单查询类型不存在：" + queryType);
                    }
                } else {
                    queryTypeEnum = QueryTypeEnum.EQUALS;
                }

                //添加到查询条件候选项中
                JSONObject selectColumnItem = new JSONObject();
                // The enum's value string is stored rather than the enum, and getValue validates
                // and converts it back with QueryTypeEnum.is and toType.
                selectColumnItem.put("queryType", queryTypeEnum.getValue());
                selectColumnItem.put("key", key);
                //Key保存的是真实的查询列名
                selectColumnArray.put(realKey, selectColumnItem);
            }

            //需要显示在表格中
            if (dataModeEnum == DataModeEnum.ALL || dataModeEnum == DataModeEnum.TABLE ||
                    dataModeEnum == DataModeEnum.ONLY_TABLE || dataModeEnum == DataModeEnum.TABLE_FORM) {
                // The table column descriptor uses the configured title and the bare realKey,
                // which matches the alias given to the column in the SELECT list.
                JSONObject item = new JSONObject();
                item.put("title", column.getString("title"));
                item.put("dataIndex", realKey);

                int width = 0;
                //插槽参数
                JSONObject slot;
                // With no slot configured, an ellipsis slot of 16 characters is assumed, and that
                // also sets the default width.
                if (!column.has("slot")) {
                    slot = new JSONObject();
                    slot.put("type", "ellipsis");
                    slot.put("value", 16);
                } else {
                    slot = column.getJSONObject("slot");
                }
                JSONObject scopedSlots = new JSONObject();
                scopedSlots.put("customRender", realKey);
                item.put("scopedSlots", scopedSlots);
                // The same scopedSlots object is placed under both the scopedSlots and the slots
                // keys.
                item.put("slots", scopedSlots);

                // The check can fail only for a configured slot, because the default slot always
                // has a type.
                if (!slot.has("type")) {
                    throw new WebException(500, "列[" + key + "]无法适用插槽，因为没有指定插槽类型参数");
                }

                String slotType = slot.getString("type");
                SlotTypeEnum slotTypeEnum = SlotTypeEnum.toType(slotType);
                if (slotTypeEnum == null) {
                    throw new WebException(500, "列[" + key + "]无法适用插槽，因为这个插槽类型不存在：" + slotType);
                }
                item.put("slotType", slotType);

                // DATE_TIME gets a fixed width of 160. ELLIPSIS derives its width from the
                // character count. BADGE and any other slot type leave width at 0.
                switch (slotTypeEnum) {
                    case DATE_TIME:
                        width = 160;
                        break;
                    case ELLIPSIS:
                        int ellipsisValue = slot.getInt("value");
                        // The width is 7 per character plus 20 plus 32, so the default value 16
                        // gives 112 + 52 = 164. The sum is already an integer, so setScale(0,
                        // ROUND_UP) leaves it unchanged.
                        BigDecimal b = new BigDecimal(String.valueOf(ellipsisValue * 7 + 20 + 32));
                        width = b.setScale(0,BigDecimal.ROUND_UP).intValue();
                        item.put("slotValue", ellipsisValue);
                        break;
                    case BADGE:
                        // The badge key map is passed through as its string form, for example a
                        // nested JSON object serialized as text.
                        item.put("slotKeyMap", String.valueOf(slot.get("keyMap")));
                        break;
                }
                // A configured width always overrides the computed one. Width is written only when
                // positive, so a column whose width stays 0 gets no width entry.
                if (column.has("width")) {
                    width = column.getInt("width");
                }
                if (width > 0) {
                    item.put("width", width);
                }
                // The fixed value is checked against ColumnFixedTypeEnum, but the raw configured
                // string is what gets stored.
                if (column.has("fixed")) {
                    String fixedType = column.getString("fixed");
                    ColumnFixedTypeEnum columnFixedTypeEnum = ColumnFixedTypeEnum.toType(fixedType);
                    if (columnFixedTypeEnum == null) {
                        throw new WebException(500, "列[" + key + "]无法适用固定列，因为这个固定列类型不存在：" + fixedType);
                    }
                    item.put("fixed", fixedType);
                }
                showColumnArray.put(item);
            }

            //会显示在表单详情中
            if (dataModeEnum == DataModeEnum.ALL || dataModeEnum == DataModeEnum.FORM || dataModeEnum == DataModeEnum.ONLY_FORM) {
                // Reached for ALL, FORM and ONLY_FORM, which are the modes shown in the detail
                // form; without a formType the item is an INPUT.
                FormTypeEnum formTypeEnum;
                if (column.has("formType")) {
                    String formType = column.getString("formType");
                    formTypeEnum = FormTypeEnum.toType(formType);
                    if (formTypeEnum == null) {
                        throw new WebException(500, "列[" + key + "]无法生成表单项，因为这个表单类型不存在：" + formType);
                    }
                } else {
                    formTypeEnum = FormTypeEnum.INPUT;
                }

                JSONObject item = new JSONObject();
                item.put("model", realKey);
                item.put("type", formTypeEnum.getValue());
                item.put("name", column.getString("title"));
                // An array selectKey is stored as keys and any other value as keyName, so the
                // consumer can tell a list of options from a single lookup name.
                if (column.has("selectKey")) {
                    Object selectKey = column.get("selectKey");
                    if (selectKey instanceof JSONArray) {
                        item.put("keys", selectKey);
                    } else {
                        item.put("keyName", selectKey);
                    }
                }
                // A rule with a type must name a known RuleTypeEnum. A rule without one gets the
                // STRING value written into the parsed configuration object itself before it is
                // stored.
                if (column.has("rule")) {
                    JSONObject ruleObject = column.getJSONObject("rule");
                    if (ruleObject.has("type")) {
                        String ruleType = ruleObject.getString("type");
                        RuleTypeEnum ruleTypeEnum = RuleTypeEnum.toType(ruleType);
                        if (ruleTypeEnum == null) {
                            throw new WebException(500, "列[" + key + "]无法生成表单项，因为这个表单校验类型不存在：" + ruleType);
                        }
                    } else {
                        //默认的规则
                        ruleObject.put("type", RuleTypeEnum.STRING.getValue());
                    }
                    item.put("rule", ruleObject);
                }
                if (column.has("placeholder")) {
                    item.put("placeholder", column.getString("placeholder"));
                }
                formItemArray.put(item);
            }
        }

        //排序列
        String orderBy = realQueryParamsMap.getString("orderBy");
        //获取排序表
        String joinTableAlias = orderBy.substring(0, orderBy.indexOf('.'));
        // The ORDER BY column's table must be joined for the data query, so orderBy must contain a
        // dot, as in "u.create_time".
        putJoinCondition(joinTableAlias, tableAliasName, joinTableNameObject, canJoinTableNameObject, false);

        //固定查询条件
        String conditionStr;
        // The fixed condition lands in the WHERE of both queries, so the tables it lists under
        // join are registered with useJoinByCount true. Each entry is a table alias, not a join
        // clause.
        if (realQueryParamsMap.has("condition")) {
            JSONObject condition = realQueryParamsMap.getJSONObject("condition");
            conditionStr = condition.getString("value");
            if (condition.has("join")) {
                JSONArray joinArray = condition.getJSONArray("join");
                for (Object item : joinArray) {
                    String joinItem = item.toString();
                    putJoinCondition(joinItem, tableAliasName, joinTableNameObject, canJoinTableNameObject, true);
                }
            }
        } else {
            // "1=1" gives getValue a condition it can always extend with "AND" predicates.
            conditionStr = "1=1";
        }

        //去除最后的逗号
        sql.deleteCharAt(sql.length() - 1);
        // Both queries get only the main table here; getQuerySQL appends the recorded joins after
        // this FROM when it builds the final SQL.
        sql.append("\n").append("FROM ").append(tableName);
        countSql.append("\n").append("FROM ").append(tableName);

        // These keys are the stored metadata that getQuerySQL reads back by name, so renaming any
        // of them breaks loading.
        JSONObject result = new JSONObject();
        result.put("tableAliasName", tableAliasName);
        result.put("countSql", countSql.toString());
        result.put("querySql", sql.toString());
        result.put("joinTableNameObject", joinTableNameObject);
        result.put("canJoinTableNameObject", canJoinTableNameObject);
        result.put("selectColumn", selectColumnArray);
        result.put("orderBy", orderBy);
        result.put("condition", conditionStr);
        result.put("columnJson", showColumnArray);
        result.put("formJson", formItemArray);
        return result;
    }

    /**
     * 将连接表的连接语句插入到可用连接表集合中
     *
     * @param joinTableAlias       连接表名别名
     * @param tableAliasName       主表名别名
     * @param joinTableNameObject  连接表名所有信息
     * @param canJoinTableNameObject 连接语句信息所有信息
     * @param useJoinByCount 是否用于count
     */
    public static void putJoinCondition(String joinTableAlias, String tableAliasName,
                                        JSONObject joinTableNameObject, JSONObject canJoinTableNameObject, Boolean useJoinByCount) {
        //连接表名与表名一致
        if (joinTableAlias.equals(tableAliasName)) {
            // The main table is already in FROM, so its alias is never added as a join.
            return;
        }
        //在连接语句配置表内
        if (joinTableNameObject.has(joinTableAlias)) {
            // First registration of this alias: any table it depends on is registered first, then
            // the alias itself is recorded.
            if (!canJoinTableNameObject.has(joinTableAlias)) {
                //连接语句产生
                String joinCondition = joinTableNameObject.getString(joinTableAlias);
                // The dependency is found by parsing the ON clause (any case), so the configured
                // join text must contain " on " followed by two alias.column operands, for example
                // "dept d on d.id = u.dept_id" gives "d" and "u".
                String shouldJoinTableAlias = getShouldJoinTableAlias(joinTableAlias, tableAliasName, joinCondition);
                // The recursion gives a dependency a smaller index. For example, with main table
                // "u", if "r" joins on "d" and "d" joins on "u", registering "r" first stores "d"
                // at index 0 and "r" at index 1.
                if (shouldJoinTableAlias != null) {
                    //先插入依赖表，并且进行真正的表连接
                    putJoinCondition(shouldJoinTableAlias, tableAliasName, joinTableNameObject, canJoinTableNameObject,useJoinByCount);
                }
                JSONObject params = new JSONObject();
                params.put("useJoinByCount",useJoinByCount);
                // The index is the map size before insertion, so the indexes are always 0..n-1
                // with no gaps; getQuerySQL uses them as array positions to keep this order.
                params.put("index", canJoinTableNameObject.length());

                // The stored clause is the configured join text with "LEFT JOIN " in front, so the
                // configuration holds only "table alias on ...".
                params.put("value","LEFT JOIN " + joinCondition);
                canJoinTableNameObject.put(joinTableAlias,params);
            } else {
                //存在过，可能中间需要设置以前存在过的连接语句的允许使用
                JSONObject params = canJoinTableNameObject.getJSONObject(joinTableAlias);
                // On a repeat registration the flag takes the value passed by the latest call.
                params.put("useJoinByCount", useJoinByCount);
                if(useJoinByCount){
                    // When an existing join becomes needed by the COUNT query, the table it
                    // depends on must also be joined there. The stored value still contains " on
                    // ", so the same parse applies.
                    String joinCondition = params.getString("value");
                    String shouldJoinTableAlias = getShouldJoinTableAlias(joinTableAlias, tableAliasName, joinCondition);
                    if (shouldJoinTableAlias != null) {
                        //先插入依赖表，并且设置依赖表可以使用
                        params = canJoinTableNameObject.getJSONObject(shouldJoinTableAlias);
                        params.put("useJoinByCount", true);
                        //并且获取依赖需要依赖的表
                        putJoinCondition(shouldJoinTableAlias, tableAliasName, joinTableNameObject, canJoinTableNameObject,true);
                    }
                }
            }
        } else {
            // Every alias other than the main table's must have a join clause configured in
            // joinArray.
            throw new WebException(500, "在组织JOIN表达式时，没有找到关于表别名[" + joinTableAlias + "]的JOIN表达式配置信息");
        }
    }

    /**
     * 判断表达式的依赖表
     *
     * @param joinTableAlias 需要依赖其他表的表别名
     * @param tableAliasName 主表表别名
     * @param joinCondition  用于匹配的语句
     * @return 需要匹配的表别名
     */
    private static String getShouldJoinTableAlias(String joinTableAlias, String tableAliasName,
                                                  String joinCondition) {
        //at上的t1.name = at1.name
        String onCondition = joinCondition.substring(joinCondition.toLowerCase().indexOf(" on ") + 4);
        //t1.name = at1.name
        String canJoinTableAliasA = onCondition.substring(0, onCondition.indexOf("."));
        //获取最后一个等于号后面的表别名
        String canJoinTableAliasB = onCondition.substring(onCondition.lastIndexOf("=") + 1, onCondition.lastIndexOf(".")).trim();

        // "dept d on d.id = u.dept_id" gives onCondition "d.id = u.dept_id", A = "d" (text before
        // the first dot) and B = "u" (text between the last '=' and the last dot, trimmed).
        // Because B is the main alias, null is returned. For "role r on r.id = d.role_id" with
        // main "u", neither side is "u", so the side that is not "r" is returned, which is "d".
        String shouldJoinTableAlias = null;
        if (!(canJoinTableAliasA.equals(tableAliasName) || canJoinTableAliasB.equals(tableAliasName))) {
            //不包含主表，说明依赖其他连接表
            if (canJoinTableAliasA.equals(joinTableAlias)) {
                shouldJoinTableAlias = canJoinTableAliasB;
            } else {
                shouldJoinTableAlias = canJoinTableAliasA;
            }
        }
        return shouldJoinTableAlias;
    }

    /**
     * 获取组合后的条件
     *
     * @param queryParamsName 查询表单名称
     * @param params          搜索关键词
     * @return 完整标准的SQL语句
     */
    public static JSONObject getQuerySQL(String queryParamsName, JSONObject params) throws Exception {
        // Each debug message reports milliseconds elapsed since this point, so the three timings
        // are cumulative.
        long begin = System.currentTimeMillis();

        //获取这张表单需要的映射
        String path = QueryParamsMapper.getQueryParams(queryParamsName);
        // The name must be known to QueryParamsMapper, which supplies the resource path for the
        // stored metadata.
        if (path == null) {
            throw new WebException(500, "查询参数文件未找到: " + queryParamsName);
        }
        JSONObject queryParamsMap;
        try {
            // The resource is expected to be the JSONObject that getQueryParamsInfo produced and
            // is cast directly.
            queryParamsMap = (JSONObject) ResourceHelper.getString(ResourceType.QUERY_PARAMS, queryParamsName, path);
        } catch (FileNotFoundException e) {
            // A missing file becomes a 500 WebException; other IO failures are rethrown unchecked.
            throw new WebException(500, path + ".文件无配置");
        } catch (IOException io) {
            throw new RuntimeException(io);
        }

        long end = System.currentTimeMillis();
        LOGGER.debug("读取查询参数文件，总耗时：" + (end - begin));

        //主表的别名
        String tableAliasName = queryParamsMap.getString("tableAliasName");
        //完整的SQL头
        StringBuilder querySql = new StringBuilder(queryParamsMap.getString("querySql"));
        //完整的TotalSQL头
        StringBuilder countSql = new StringBuilder(queryParamsMap.getString("countSql"));
        //连接表集合信息
        JSONObject joinTableNameObject = queryParamsMap.getJSONObject("joinTableNameObject");
        //可用的连接表集合
        JSONObject canJoinTableNameObject = queryParamsMap.getJSONObject("canJoinTableNameObject");
        //排序的列名称
        String orderBy = queryParamsMap.getString("orderBy");
        //固定查询条件
        String conditionStr = queryParamsMap.getString("condition");

        //组织完整的条件语句+以前的查询条件
        String whereCondition = getValue(queryParamsMap.getJSONObject("selectColumn"), params, tableAliasName,
                joinTableNameObject, canJoinTableNameObject, conditionStr);

        long end2 = System.currentTimeMillis();
        LOGGER.debug("组织表单查询条件，总耗时：" + (end2 - begin));


        //增加所有需要连接表的连接表达式
        Iterator<String> canJoinTableIterator = canJoinTableNameObject.keys();
        // The joins are placed by their stored index rather than by key iteration order. This puts
        // each dependency before the join that refers to it, and it relies on the indexes being
        // 0..n-1.
        JSONObject[] joinObjects = new JSONObject[canJoinTableNameObject.length()];
        while (canJoinTableIterator.hasNext()) {
            JSONObject joinObject = canJoinTableNameObject.getJSONObject(canJoinTableIterator.next());
            joinObjects[joinObject.getInt("index")] = joinObject;
        }
        //按插入顺序连接，依赖表总在前
        for (JSONObject joinObject : joinObjects) {
            String condition = joinObject.getString("value");
            querySql.append("\n\t").append(condition);
            // Joins flagged false serve only selected columns or ordering, so they are left out of
            // the COUNT query.
            if(joinObject.getBoolean("useJoinByCount")){
                countSql.append("\n\t").append(condition);
            }
        }

        //各个语句添加表达式
        querySql.append("\n")
                .append("WHERE ").append(whereCondition);
        // Both queries share the same WHERE text; only the data query gets ORDER BY.
        countSql.append("\n")
                .append("WHERE ").append(whereCondition);
        querySql.append("\nORDER BY ").append(orderBy);

        JSONObject result = new JSONObject();
        result.put("querySql", querySql.toString());
        result.put("countSql", countSql.toString());

        long end3 = System.currentTimeMillis();
        LOGGER.debug("得到结果，总耗时：" + (end3 - begin));

        return result;
    }

    /**
     * 获取单表使用的SQL语句
     *
     * @param queryParamsName 查询参数名称
     * @param params          搜索字段JSON数据
     * @return 字段、表格、条件分别进行拆分，查询SQL和数量SQL
     */
    public static JSONObject getSignleStyleQuerySQL(String queryParamsName, JSONObject params) throws Exception {
        // The pieces are cut at the first occurrence of SELECT, FROM and WHERE. For
        // "SELECT\n\tu.id\nFROM t u\nWHERE 1=1", items is "\n\tu.id\n", tableName is " t u\n"
        // including any joins, and condition is " 1=1"; countItems is " COUNT(0) n".
        JSONObject queryParams = getQuerySQL(queryParamsName, params);
        String querySql = queryParams.getString("querySql");
        String countSql = queryParams.getString("countSql");
        JSONObject result = new JSONObject();
        result.put("items", querySql.substring(querySql.indexOf("SELECT") + 6, querySql.indexOf("FROM")));
        result.put("tableName", querySql.substring(querySql.indexOf("FROM") + 4, querySql.indexOf("WHERE")));
        result.put("condition", querySql.substring(querySql.indexOf("WHERE") + 5));
        result.put("countItems", countSql.substring(countSql.indexOf("SELECT") + 6, countSql.indexOf("FROM")));
        result.put("countTableName", countSql.substring(countSql.indexOf("FROM") + 4, countSql.indexOf("WHERE")));
        result.put("countCondition", countSql.substring(countSql.indexOf("WHERE") + 5));
        result.put("querySql", querySql);
        result.put("countSql", countSql);

        return result;
    }

    /**
     * 获得实体类查询的参数值
     * <p>
     * 搜索参数有三部分组成：
     * 1.真实的查询列（包括主表、连接表）
     * 2.可以同步添加到结构JSON中的表连接语句集合
     * 3.总的查询条件文本
     *
     * @param queryMap               查询参数
     * @param params                 条件
     * @param tableAliasName         主表别名
     * @param joinTableNameObject    关联表信息
     * @param canJoinTableNameObject 可以使用的关联表集合
     * @param conditionStr           局部变量：传进来的条件语句
     * @return 总查询条件
     */
    public static String getValue(JSONObject queryMap, JSONObject params, String tableAliasName,
                                  JSONObject joinTableNameObject, JSONObject canJoinTableNameObject,
                                  String conditionStr) throws Exception {
        //真实的筛选条件
        StringBuilder condition = new StringBuilder(conditionStr);

        // Each submitted key must be a bare realKey present in the selectColumn map, otherwise the
        // whole request is rejected.
        final Iterator<String> iterator = params.keys();
        while (iterator.hasNext()) {
            final String key = iterator.next();
            // A JSON null becomes the text "null", which the comparison types below turn into IS
            // NULL.
            final String value = String.valueOf(params.get(key));

            // An empty value or the value 全部 (all) adds no predicate and registers no join.
            if (value.length() == 0 || value.equals("全部")) continue;

            if (queryMap.has(key)) {
                JSONObject queryParams = queryMap.getJSONObject(key);
                String queryTypeStr = queryParams.getString("queryType");
                if (!QueryTypeEnum.is(queryTypeStr)) {
                    throw new WebException(500, "表单字段[" + key + "]无法生成查询条件，因为配置的查询类型不存在：" + queryTypeStr);
                }
                QueryTypeEnum queryType = QueryTypeEnum.toType(queryTypeStr);
                String realKey = queryParams.getString("key");
                //单引号转义（MySQL下反斜杠也转义），防止值跳出字符串字面量
                String quotedValue = escapeSqlLiteral(value);

                // For key "name" configured as "u.name" with INNER_LIKE, the value ab'c gives "AND
                // u.name LIKE '%ab''c%'".
                switch (queryType) {
                    case EQUALS:
                    case NO_EQUALS:
                    case LESS_THAN:
                    case LESS_THAN_EQUALS:
                    case GREATER_THAN:
                    case GREATER_THAN_EQUALS:
                        String mark = queryType.getValue();
                        // For comparison types, the value NULL in any letter case produces IS NULL
                        // in place of a quoted comparison.
                        if (value.equalsIgnoreCase("NULL")) {
                            condition.append("\n\tAND ").append(realKey).append(" IS NULL");
                        } else {
                            condition.append("\n\tAND ").append(realKey).append(" ").append(mark).append(" '").append(quotedValue).append("'");
                        }
                        break;
                    case INNER_LIKE:
                        condition.append("\n\tAND ").append(realKey).append(" LIKE '%").append(quotedValue).append("%'");
                        break;
                    case LEFT_LIKE:
                        condition.append("\n\tAND ").append(realKey).append(" LIKE '%").append(quotedValue).append("'");
                        break;
                    case RIGHT_LIKE:
                        condition.append("\n\tAND ").append(realKey).append(" LIKE '").append(quotedValue).append("%'");
                        break;
                    case IN:
                        // IN and NOT IN use toInList, which quotes each item separately rather
                        // than the whole value.
                        condition.append("\n\tAND ").append(realKey).append(" IN (").append(toInList(value)).append(")");
                        break;
                    case NOT_IN:
                        condition.append("\n\tAND ").append(realKey).append(" NOT IN (").append(toInList(value)).append(")");
                        break;
                    case BETWEEN:
                        // The value must be JSON array text such as ["1","9"], which gives
                        // "BETWEEN '1' AND '9'". Items after the second are ignored, and fewer
                        // than two make array.get throw JSONException.
                        JSONArray array = new JSONArray(value);
                        condition.append("\n\tAND ").append(realKey)
                                .append(" BETWEEN '").append(escapeSqlLiteral(String.valueOf(array.get(0))))
                                .append("' AND '").append(escapeSqlLiteral(String.valueOf(array.get(1)))).append("'");
                        break;
                    default:
                        break;
                }

                // The predicate goes into both queries' WHERE, so its table is joined with the
                // count flag true. This also runs for a query type that appends no predicate, and
                // realKey must contain a dot.
                String joinTableAlias = realKey.substring(0, realKey.indexOf('.'));
                putJoinCondition(joinTableAlias, tableAliasName, joinTableNameObject, canJoinTableNameObject, true);
            } else {
                throw new WebException(500, "表单字段[" + key + "]无法生成查询条件，因为没有配置这个字段的相关信息");
            }
        }
        return condition.toString();
    }

    /**
     * 转义字符串字面量：单引号加倍，MySQL把反斜杠当转义符，所以反斜杠也加倍
     */
    private static String escapeSqlLiteral(String value) {
        // The dialect is looked up on every call. On MySQL, backslashes are doubled first and then
        // quotes, so a\'b becomes a\\''b; other dialects double only the quotes.
        return ("MySQL".equals(EntityServer.findDialect()) ? value.replace("\\", "\\\\") : value).replace("'", "''");
    }

    /**
     * 将逗号分隔的取值列表整理为由字符串字面量或数字组成的IN列表
     *
     * @param value 逗号分隔的取值，单项可以带单引号
     * @return IN列表内容
     */
    private static String toInList(String value) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        int n = value.length();
        // Scans items separated by commas, skipping leading whitespace before each one.
        while (i < n) {
            while (i < n && Character.isWhitespace(value.charAt(i))) i++;
            StringBuilder item = new StringBuilder();
            boolean quoted = false;
            // A quoted item runs to its closing quote, and a doubled quote inside stands for one
            // quote, so commas inside quotes stay part of the item. Any text after the closing
            // quote up to the next comma is discarded.
            if (i < n && value.charAt(i) == '\'') {
                quoted = true;
                i++;
                while (i < n) {
                    char c = value.charAt(i);
                    if (c == '\'') {
                        if (i + 1 < n && value.charAt(i + 1) == '\'') {
                            item.append('\'');
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    item.append(c);
                    i++;
                }
                while (i < n && value.charAt(i) != ',') i++;
            } else {
                while (i < n && value.charAt(i) != ',') {
                    item.append(value.charAt(i));
                    i++;
                }
            }
            // Steps past the comma, or past the end on the last item, which ends the loop.
            i++;
            // Unquoted items are trimmed and dropped when empty; a quoted item keeps its spaces,
            // and an empty quoted item is kept as ''.
            String text = quoted ? item.toString() : item.toString().trim();
            if (!quoted && text.isEmpty()) continue;
            if (out.length() > 0) out.append(",");
            // Only unquoted integers or decimals are written bare; all else is requoted with
            // quotes doubled (and backslashes on MySQL).
            if (!quoted && text.matches("-?\\d+(\\.\\d+)?")) {
                // Input "1, 'a,b', x, 2.5" yields "1,'a,b','x',2.5"; a value such as 1e3 fails the
                // pattern and is written quoted.
                out.append(text);
            } else {
                out.append("'").append(escapeSqlLiteral(text)).append("'");
            }
        }
        return out.toString();
    }

}
