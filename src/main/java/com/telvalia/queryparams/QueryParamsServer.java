/*
 * Turns a JSON list-page configuration into SQL fragments and front-end table and form
 * descriptions, then turns saved configurations plus submitted filter values into runnable query
 * and count SQL. getQueryParamsInfo walks each column once, appending select items, filterable
 * keys, table columns and form items, and records needed LEFT JOINs through putJoinCondition.
 * getQuerySQL reads that result back, calls getValue to build the WHERE text (which can add or
 * flag more joins), and only then appends the joins. Both steps share one JSONArray of join
 * entries, so joins added while building filters reach the final SQL. Configurations with a
 * "group" key yield form items only, with no SQL.
 */
package com.telvalia.queryparams;

import com.telvalia.entity.EntityServer;
import com.telvalia.queryparams.enums.AddOrEditTypeEnum;
import com.telvalia.queryparams.enums.ColumnFixedTypeEnum;
import com.telvalia.queryparams.enums.DataModeEnum;
import com.telvalia.queryparams.enums.FormTypeEnum;
import com.telvalia.queryparams.enums.QueryTypeEnum;
import com.telvalia.queryparams.enums.RuleTypeEnum;
import com.telvalia.queryparams.enums.SilencePurposeEnum;
import com.telvalia.queryparams.enums.SlotTypeEnum;
import com.telvalia.rs.mapper.WebException;
import com.telvalia.util.ResourceHelper;
import com.telvalia.util.ResourceType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.StringJoiner;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * 数据查询配置服务
 */
@Component
public class QueryParamsServer {

  private static final Logger LOGGER = Logger.getLogger(QueryParamsServer.class);

  /**
   * 得到【查询参数】配置信息
   * @param source 原始JSON数据字符串
   * @return 【查询参数】配置信息
   */
  public static JSONObject getQueryParamsInfo(String source) {
    // 转换成JSONObject，便于后续处理
    JSONObject realQueryParamsMap = new JSONObject(source);
    // A top-level "group" key marks a plain form configuration; it takes the form-only path and
    // none of the SQL keys below are read.
    if (realQueryParamsMap.has("group")) {
      return getSimpleFormInfo(realQueryParamsMap);
    } else {
      // 查询SQL配置
      StringBuilder sql = new StringBuilder("SELECT ");
      // 数量SQL配置
      StringBuilder countSql = new StringBuilder("SELECT COUNT(0) n");
      // 表名及表别名
      String tableName = realQueryParamsMap.getString("tableName");
      // The alias is the text after the first space: "sys_user u" gives "u". With no space indexOf
      // is -1, so the whole table name is used as the alias.
      String tableAliasName = tableName.substring(tableName.indexOf(' ') + 1);
      // 可进行关联的表名
      JSONObject joinTableNameObject = realQueryParamsMap.getJSONObject("joinArray");
      // 按钮状态配置
      JSONObject buttonState = realQueryParamsMap.has("buttonState") ? realQueryParamsMap.getJSONObject("buttonState") : null;
      // 列信息
      JSONArray queryColumnArray = realQueryParamsMap.getJSONArray("column");
      // 可关联的表名
      JSONArray canJoinTableNameObject = new JSONArray();
      // 查询表 SelectColumn map
      JSONObject selectColumnArray = new JSONObject();
      // 当前查询 column json
      JSONArray showColumnArray = new JSONArray(queryColumnArray.length());
      // 当前查询 formItem json
      JSONArray formItemArray = new JSONArray(queryColumnArray.length());
      // These locals are reused across loop iterations, so each must be reassigned for every
      // column before it is read.
      JSONObject column;
      String key;
      int index;
      String realKey;
      String columnAliasName;
      DataMode dataModeObject;
      for (Object columnItem : queryColumnArray) {
        column = (JSONObject) columnItem;
        // 列配置 key == table_field_name
        key = column.getString("key");
        // realKey drops the alias prefix: "u.name" gives "name", while a key with no dot is kept
        // whole.
        index = key.indexOf('.');
        index = index == -1 ? 0 : index + 1;
        realKey = key.substring(index);
        // Reset for each column because the table section uses null here to fall back to realKey;
        // a leftover alias from the previous column would mislabel this one.
        columnAliasName = null;
        // A dataModeArray, when present, overrides dataMode and sets each usage flag individually.
        JSONArray dataModeArray = column.has("dataModeArray") ? column.getJSONArray("dataModeArray") : null;
        if (dataModeArray == null) {
          // 数据模式
          DataModeEnum dataModeEnum;
          // Without dataMode the column takes part in every usage (ALL).
          if (!column.has("dataMode")) {
            dataModeEnum = DataModeEnum.ALL;
          } else {
            String dataMode = column.getString("dataMode");
            dataModeEnum = DataModeEnum.toType(dataMode);
            if (dataModeEnum == null) {
              throw new WebException(500, "列[" + key + "]无法被处理，因为这个数据模式不存在：" + dataMode);
            }
          }
          dataModeObject = dataModeEnum.getDataMode();
        } else {
          // 准备查询表单项
          boolean queryForm = false;
          // 表格
          boolean table = false;
          // 新增/修改表单
          boolean addOrEditForm = false;
          // 准备SQL查询项
          boolean sqlQueryItem = false;
          // 准备SQL查询条件
          boolean sqlQueryCondition = false;
          // Any entry other than the four named strings turns on the SQL query condition flag, so
          // misspelled entries end up there.
          for (Object item : dataModeArray) {
            switch ((String) item) {
              case "queryForm":
                queryForm = true;
                break;
              case "table":
                table = true;
                break;
              case "addOrEditForm":
                addOrEditForm = true;
                break;
              case "sqlQueryItem":
                sqlQueryItem = true;
                break;
              default:
                sqlQueryCondition = true;
                break;
            }
          }
          // Argument order must match the DataMode constructor: queryForm, table, addOrEditForm,
          // sqlQueryItem, sqlQueryCondition.
          dataModeObject = new DataMode(queryForm, table, addOrEditForm, sqlQueryItem, sqlQueryCondition);
        }
        /* 组织查询配置信息 */
        if (dataModeObject.isSqlQueryItem()) {
          // SQL query item keys must be written as alias.field; the alias is the text before the
          // first dot and becomes the select alias prefix, e.g. "d.name" gives "d_name".
          String joinTableAlias = key.substring(0, key.indexOf('.'));
          columnAliasName = joinTableAlias + '_' + realKey;
          String columnName;
          if (column.has("default")) {
            // The default is applied with the dialect's null function: IFNULL on MySQL, NVL on
            // Oracle, and ISNULL for any other dialect name, always as a quoted string.
            String dialect = EntityServer.findDialect();
            String defaultValue = String.valueOf(column.get("default"));
            switch (dialect) {
              case "MySQL":
                columnName = "IFNULL(" + key + ",'" + defaultValue + "') " + columnAliasName;
                break;
              case "Oracle":
                columnName = "NVL(" + key + ",'" + defaultValue + "') " + columnAliasName;
                break;
              default:
                columnName = "ISNULL(" + key + ",'" + defaultValue + "') " + columnAliasName;
                break;
            }
          } else {
            columnName = key + " " + columnAliasName;
          }
          // Each select item ends with a comma; the last one is removed after the loop, before
          // FROM is appended.
          sql.append("\n\t").append(columnName).append(",");
          // 组织可进行关联的表名
          putJoinCondition(joinTableAlias, tableAliasName, joinTableNameObject, canJoinTableNameObject, false);
        }
        /* 组织选中表配置 */
        if (dataModeObject.isSqlQueryCondition()) {
          // 表单项的设置，用于生成查询参数配置字符串
          QueryTypeEnum queryTypeEnum;
          // Columns without queryType are filtered by equality.
          if (column.has("queryType")) {
            String queryType = column.getString("queryType");
            queryTypeEnum = QueryTypeEnum.toType(queryType);
            if (queryTypeEnum == null) {
              throw new WebException(500, "列[" + key + "]无法生成表单项，因为这个表单查询类型不存在：" + queryType);
            }
          } else {
            queryTypeEnum = QueryTypeEnum.EQUALS;
          }
          JSONObject selectColumnItem = new JSONObject();
          selectColumnItem.put("queryType", queryTypeEnum.getValue());
          selectColumnItem.put("key", key);
          // Entries are keyed by the full alias.field key; getValue looks submitted field names up
          // in this map.
          selectColumnArray.put(key, selectColumnItem);
        }
        /* 组织列json */
        if (dataModeObject.isTable()) {
          // 当前项column json组织
          JSONObject item = new JSONObject();
          item.put("title", column.getString("title"));
          // dataIndex matches the SELECT alias when the column was selected, so the table reads
          // the value under the name the query returns.
          item.put("dataIndex", columnAliasName == null ? realKey : columnAliasName);
          // 适用插槽设置
          int width = 0;
          JSONObject slot;
          if (!column.has("slot")) {
            // Columns without a slot get an ellipsis slot of length 16, which makes the width 164
            // below.
            slot = new JSONObject();
            slot.put("type", "ellipsis");
            slot.put("value", 16);
          } else {
            slot = column.getJSONObject("slot");
          }
          JSONObject scopedSlots = new JSONObject();
          scopedSlots.put("customRender", columnAliasName == null ? realKey : columnAliasName);
          item.put("scopedSlots", scopedSlots);
          // slots and scopedSlots refer to the same object.
          item.put("slots", scopedSlots);
          if (!slot.has("type")) {
            throw new WebException(500, "列[" + key + "]无法适用插槽，因为没有指定插槽类型参数");
          }
          String slotType = slot.getString("type");
          SlotTypeEnum slotTypeEnum = SlotTypeEnum.toType(slotType);
          if (slotTypeEnum == null) {
            throw new WebException(500, "列[" + key + "]无法适用插槽，因为这个插槽类型不存在：" + slotType);
          }
          // 插槽helper
          item.put("slotType", slotType);
          // Computed widths are 160 for date-time, 130 for badge, derived from the length for
          // ellipsis, and 0 for any other slot type.
          switch (slotTypeEnum) {
            case DATE_TIME:
              width = 160;
              break;
            case ELLIPSIS:
              // Width is value*7+20+32; for the default value 16 that is 112+52 = 164. The sum is
              // already an integer, so rounding up leaves it unchanged.
              int ellipsisValue = slot.getInt("value");
              BigDecimal b = new BigDecimal(String.valueOf(ellipsisValue * 7 + 20 + 32));
              width = b.setScale(0, RoundingMode.UP).intValue();
              item.put("slotValue", ellipsisValue);
              break;
            case BADGE:
              item.put("slotKeyMap", String.valueOf(slot.get("keyMap")));
              width = 130;
              break;
            default:
              // Other slot types act as action links and show actionText, or "详情" when none is
              // configured.
              String actionText = slot.optString("actionText", "详情");
              item.put("slotValue", actionText);
              break;
          }
          // 列宽及固定列设置
          if (column.has("width")) {
            // An explicit width replaces the computed one; a resulting width of 0 is left out of
            // the item.
            width = column.getInt("width");
          }
          if (width > 0){
            item.put("width", width);
          }
          if (column.has("fixed")) {
            String fixedType = column.getString("fixed");
            ColumnFixedTypeEnum columnFixedTypeEnum = ColumnFixedTypeEnum.toType(fixedType);
            if (columnFixedTypeEnum == null) {
              throw new WebException(500, "列[" + key + "]无法适用固定列，因为这个固定列类型不存在：" + fixedType);
            }
            // The fixed value is only checked against ColumnFixedTypeEnum; the configured string
            // itself is passed on.
            item.put("fixed", fixedType);
          }
          showColumnArray.put(item);
        }
        /* 组织表单项json */
        // 组织表单项
        if (dataModeObject.isQueryForm() || dataModeObject.isAddOrEditForm()) {
          // 表单类型
          FormTypeEnum formTypeEnum;
          if (column.has("formType")) {
            String formType = column.getString("formType");
            formTypeEnum = FormTypeEnum.toType(formType);
            if (formTypeEnum == null) {
              throw new WebException(500, "列[" + key + "]无法生成表单项，因为这个表单类型不存在：" + formType);
            }
          } else {
            // Form type defaults to INPUT.
            formTypeEnum = FormTypeEnum.INPUT;
          }
          // 新增/修改场景
          AddOrEditTypeEnum addOrEditTypeEnum;
          // Columns in the add/edit form default to the ALL scenario; columns shown only in the
          // query form are marked NO.
          if (dataModeObject.isAddOrEditForm()) {
            if (column.has("addOrEdit")) {
              String addOrEditType = column.getString("addOrEdit");
              addOrEditTypeEnum = AddOrEditTypeEnum.toType(addOrEditType);
              if (addOrEditTypeEnum == null) {
                throw new WebException(500, "列[" + key + "]无法生成表单项，因为这个新增/修改场景类型不存在：" + addOrEditType);
              }
            } else {
              addOrEditTypeEnum = AddOrEditTypeEnum.ALL;
            }
          } else {
            addOrEditTypeEnum = AddOrEditTypeEnum.NO;
          }
          JSONObject item = new JSONObject();
          // File and image items require accept, resUploadMode, fileRootPath, stockAlias,
          // resUploadStock and acceptCount; org.json getters throw when any of them is missing,
          // while pathKey is optional.
          if (formTypeEnum == FormTypeEnum.FILE || formTypeEnum == FormTypeEnum.IMAGE) {
            item.put("accept", column.getJSONArray("accept"));
            item.put("resUploadMode", column.getString("resUploadMode"));
            item.put("fileRootPath", column.getString("fileRootPath"));
            item.put("stockAlias", column.getString("stockAlias"));
            item.put("resUploadStock", column.getInt("resUploadStock"));
            // With org.json, putting null removes the key, so pathKey, group and groupIndex are
            // simply absent when not configured.
            item.put("pathKey", column.has("pathKey") ? column.getString("pathKey") : null);
            item.put("acceptCount", column.getInt("acceptCount"));
          }
          // The form model replaces every dot with an underscore: "u.name" becomes "u_name".
          // getValue reverses this for keys without a dot by turning only the first underscore
          // back into a dot.
          item.put("model", key.replace('.', '_'));
          item.put("type", formTypeEnum.getValue());
          item.put("name", column.getString("title"));
          item.put("group", column.has("group") ? column.getString("group") : null);
          item.put("groupIndex", column.has("groupIndex") ? column.getInt("groupIndex") : null);
          if (column.has("selectKeyName")) {
            String selectKeyName = column.getString("selectKeyName");
            // selectKeyName must contain a dot; its alias is taken before the dot check below.
            String joinTableAlias = selectKeyName.substring(0, selectKeyName.indexOf('.'));
            index = selectKeyName.indexOf('.');
            index = index == -1 ? 0 : index + 1;
            String realSelectKey = selectKeyName.substring(index);
            // 当下拉框组织字段不是这个字段时，组织
            if (!selectKeyName.equals(key)) {
              // The dropdown's source field is selected as well, e.g. "d.name" becomes "d.name
              // d_name", its join is recorded, and it is registered for equality filtering so the
              // form can filter on it.
              sql.append("\n\t").append(selectKeyName).append(" ").append(joinTableAlias).append("_").append(realSelectKey).append(",");
              putJoinCondition(joinTableAlias, tableAliasName, joinTableNameObject, canJoinTableNameObject, false);
              JSONObject selectColumnItem = new JSONObject();
              selectColumnItem.put("queryType", QueryTypeEnum.EQUALS.getValue());
              selectColumnItem.put("key", selectKeyName);
              selectColumnArray.put(selectKeyName, selectColumnItem);
              // The form then binds to the source field instead of the column's own key.
              item.put("model", selectKeyName.replace('.', '_'));
            }
          }
          if (column.has("selectKey")) {
            Object selectKey = column.get("selectKey");
            // An array value yields a fixed option list (keys); anything else is passed as a key
            // name for looking options up.
            if (selectKey instanceof JSONArray) {
              item.put("keys", selectKey);
            } else {
              item.put("keyName", selectKey);
            }
            // lazyLoad is only read when selectKey is present.
            if (column.has("lazyLoad")) {
              item.put("lazyLoad", column.get("lazyLoad"));
            }
          }
          if (column.has("rule")) {
            JSONObject ruleObject = column.getJSONObject("rule");
            // An explicit rule type is validated only; a missing one is written into the column's
            // own rule object as STRING before the object is passed on.
            if (ruleObject.has("type")) {
              String ruleType = ruleObject.getString("type");
              RuleTypeEnum ruleTypeEnum = RuleTypeEnum.toType(ruleType);
              if (ruleTypeEnum == null) {
                throw new WebException(500, "列[" + key + "]无法生成表单项，因为这个表单校验类型不存在：" + ruleType);
              }
            } else {
              ruleObject.put("type", RuleTypeEnum.STRING.getValue());
            }
            item.put("rule", ruleObject);
          }
          if (column.has("placeholder")) {
            item.put("placeholder", column.getString("placeholder"));
          }
          // 新增/修改场景
          item.put("addOrEdit", addOrEditTypeEnum.getValue());
          // 只出现在新增修改弹窗中，不用在查询表单中展现
          item.put("isOnlyAddOrEdit", !dataModeObject.isQueryForm());
          // Silent-add fields must name their purpose; the CUSTOMIZE purpose additionally requires
          // silenceSource.
          if (addOrEditTypeEnum == AddOrEditTypeEnum.SILENCE_ADD) {
            if (!column.has("silencePurpose")) {
              throw new WebException(500, "列[" + key + "]无法生成表单项，因为静默新增场景必须指定字段用途");
            }
            String silencePurpose = column.getString("silencePurpose");
            SilencePurposeEnum silencePurposeEnum = SilencePurposeEnum.toType(silencePurpose);
            if (silencePurposeEnum == null) {
              throw new WebException(500, "列[" + key + "]无法生成表单项，因为这个静默新增场景指定的字段用途不存在：" + silencePurpose);
            }
            if (silencePurposeEnum == SilencePurposeEnum.CUSTOMIZE) {
              if (!column.has("silenceSource")) {
                throw new WebException(500, "列[" + key + "]无法生成表单项，因为静默新增场景的自定义字段用途必须指定业务逻辑名称(silenceSource)");
              }
              item.put("silenceSource", column.getString("silenceSource"));
            }
            item.put("silencePurpose", column.getString("silencePurpose"));
          }
          formItemArray.put(item);
        }
      }
      /* 组织排序语句及需连接表 */
      // 拼接关联表排序表名
      String orderBy = realQueryParamsMap.getString("orderBy");
      // orderBy must start with alias.field; its table must be joined for the query SQL, but not
      // for the count SQL, which has no ORDER BY.
      String joinTableAlias = orderBy.substring(0, orderBy.indexOf('.'));
      putJoinCondition(joinTableAlias, tableAliasName, joinTableNameObject, canJoinTableNameObject, false);
      /* 组织需连接表数据语句 */
      // 额外的查询条件配置
      String conditionStr;
      // The extra condition is written into both WHERE clauses, so its join aliases are flagged
      // for the count SQL as well. These calls come after all column and orderBy calls, so their
      // true flag is the last value written for those entries.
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
        // "1=1" gives getValue a base condition, so every filter it adds can start with AND.
        conditionStr = "1=1";
      }
      // Removes the last character: the trailing comma of the final select item, or the space
      // after SELECT when no column was selected.
      sql.deleteCharAt(sql.length() - 1);
      sql.append("\n").append("FROM ").append(tableName);
      // Both statements stop at FROM here; getQuerySQL appends the joins, WHERE and ORDER BY
      // later.
      countSql.append("\n").append("FROM ").append(tableName);
      // 结果
      JSONObject result = new JSONObject();
      result.put("tableName", tableName);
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
      result.put("buttonState", buttonState);
      return result;
    }
  }

  /**
   * 得到单一表单【查询参数】配置信息，不具备查询功能
   * @param realQueryParamsMap JSON
   * @return 【查询参数】配置信息
   */
  public static JSONObject getSimpleFormInfo(JSONObject realQueryParamsMap) {
    // 得到表单分组名
    String groupName = realQueryParamsMap.getString("group");
    // 描述
    String describe = realQueryParamsMap.getString("describe");
    // Builds only form items, with no SQL or table output; group and describe are required.
    JSONArray queryColumnArray = realQueryParamsMap.getJSONArray("column");
    JSONArray formItemArray = new JSONArray(queryColumnArray.length());
    for (Object columnItem : queryColumnArray) {
      JSONObject column = (JSONObject) columnItem;
      // 列配置 key == table_field_name
      String key = column.getString("key");
      // 表单类型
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
      item.put("model", key.replace('.', '_'));
      item.put("type", formTypeEnum.getValue());
      item.put("name", column.getString("title"));
      if (column.has("selectKey")) {
        // The value is stringified and checked for brackets, so a JSON array (or a string that
        // looks like one) becomes a keys list parsed again from text.
        String selectKey = String.valueOf(column.get("selectKey"));
        if (selectKey.startsWith("[") && selectKey.endsWith("]")) {
          item.put("keys", new JSONArray(selectKey));
        } else {
          item.put("keyName", selectKey);
        }
      }
      if (column.has("rule")) {
        JSONObject ruleObject = column.getJSONObject("rule");
        if (ruleObject.has("type")) {
          String ruleType = ruleObject.getString("type");
          RuleTypeEnum ruleTypeEnum = RuleTypeEnum.toType(ruleType);
          if (ruleTypeEnum == null) {
            throw new WebException(500, "列[" + key + "]无法生成表单项，因为这个表单校验类型不存在：" + ruleType);
          }
        } else {
          ruleObject.put("type", RuleTypeEnum.STRING.getValue());
        }
        item.put("rule", ruleObject);
      }
      if (column.has("placeholder")) {
        item.put("placeholder", column.getString("placeholder"));
      }
      // 新增/修改场景
      item.put("addOrEdit", AddOrEditTypeEnum.ALL.getValue());
      // Every simple-form field is add/edit only and applies in all scenarios.
      item.put("isOnlyAddOrEdit", true);
      formItemArray.put(item);
    }
    JSONObject columnResult = new JSONObject();
    columnResult.put("formJson", formItemArray);
    columnResult.put("groupName", groupName);
    columnResult.put("describe", describe);
    return columnResult;
  }

  /**
   * 组织真正使用的JOIN表信息
   *
   * @param joinTableAlias       需组织关联项的表名
   * @param tableAliasName       原始表名
   * @param joinTableNameObject  组织表达式配置
   * @param canJoinTableNameObject 真正使用的JOIN表达式配置
   * @param useJoinByCount       数量是否使用
   */
  public static void putJoinCondition(String joinTableAlias,
                                      String tableAliasName,
                                      JSONObject joinTableNameObject,
                                      JSONArray canJoinTableNameObject,
                                      Boolean useJoinByCount) {
    // The main table is always in FROM, so it never needs a join entry.
    if (joinTableAlias.equals(tableAliasName)) {
      return;
    }
    // Every alias that reaches here must be configured in joinArray; otherwise a WebException is
    // thrown.
    if (joinTableNameObject.has(joinTableAlias)) {
      JSONObject params = null;
      // Each alias gets at most one entry in canJoinTableNameObject, so repeated requests only
      // update the existing entry.
      boolean isContains = getCanJoinTableItem(canJoinTableNameObject, joinTableAlias) != null;
      if (!isContains) {
        // 添加
        String joinCondition = joinTableNameObject.getString(joinTableAlias);
        // 需组织表的表别名
        String shouldJoinTableAlias = getShouldJoinTableAlias(joinTableAlias, tableAliasName, joinCondition);
        // The table this join refers to is added first, so its LEFT JOIN appears earlier in the
        // SQL than the join that depends on it. Example: with main alias t, "r ON r.did = d.id"
        // adds d's entry before r's.
        if (shouldJoinTableAlias != null) {
          // 当表别名不为空时，在关联该表时，先将所依赖关系的表进行关联
          putJoinCondition(shouldJoinTableAlias, tableAliasName, joinTableNameObject, canJoinTableNameObject, useJoinByCount);
        }
        params = new JSONObject();
        params.put("alias", joinTableAlias);
        params.put("useJoinByCount", useJoinByCount);
        // The configured text follows LEFT JOIN as is, e.g. "d ON d.id = t.did" becomes "LEFT JOIN
        // d ON d.id = t.did".
        params.put("value", "LEFT JOIN " + joinCondition);
        canJoinTableNameObject.put(params);
      } else {
        // 修改
        params = getCanJoinTableItem(canJoinTableNameObject, joinTableAlias);
        // The containment check above guarantees the lookup finds an entry.
        assert params != null;
        // The flag is overwritten with the value passed in.
        params.put("useJoinByCount", useJoinByCount);
        // When the count SQL now needs this join, every table it depends on must be flagged too,
        // or the count SQL would reference an alias it never joined.
        if (useJoinByCount) {
          // 数量
          String joinCondition = params.getString("value");
          // 需组织表的表别名
          String shouldJoinTableAlias = getShouldJoinTableAlias(joinTableAlias, tableAliasName, joinCondition);
          if (shouldJoinTableAlias != null) {
            // 当表别名不为空时，在关联该表时，先将所依赖关系的表标记为需关联
            params = getCanJoinTableItem(canJoinTableNameObject, shouldJoinTableAlias);
            // The dependency was added before this entry, when the entry was first created, so it
            // is already in the array.
            assert params != null;
            params.put("useJoinByCount", true);
            // 继续以依赖关系表作为关联表，继续依赖关系的组织
            putJoinCondition(shouldJoinTableAlias, tableAliasName, joinTableNameObject, canJoinTableNameObject, true);
          }
        }
      }
    } else {
      // The message names the alias that has no join expression configured.
      throw new WebException(500, "在组织JOIN表达式时，没有找到关于表别名[" + joinTableAlias + "]的JOIN表达式配置信息");
    }
  }

  /**
   * 根据表别名得到当前JoinTATable对象
   *
   * @param canJoinTableNameObject 已配置JoinArray
   * @param alias                  表别名
   * @return JoinTATable对象
   */
  public static JSONObject getCanJoinTableItem(JSONArray canJoinTableNameObject, String alias) {
    // Linear scan that returns the first entry whose alias matches, or null; every entry must
    // carry an "alias" string.
    for (Object itemObject : canJoinTableNameObject) {
      JSONObject item = (JSONObject) itemObject;
      if (item.getString("alias").equals(alias)) {
        return item;
      }
    }
    return null;
  }

  /**
   * 得到需组织表的表别名
   *
   * @param joinTableAlias 需组织表别名
   * @param tableAliasName 原始表名
   * @param joinCondition  JOIN表达式
   * @return 需组织表的表别名
   */
  private static String getShouldJoinTableAlias(String joinTableAlias, String tableAliasName, String joinCondition) {
    // 需组织表的表别名
    String shouldJoinTableAlias;
    // The text after the first " on " is taken as the ON clause, skipping " on " itself. The
    // keyword is matched in any case, so "ON" also matches; "on" inside a table name or alias
    // is no word of its own and is passed over.
    String onCondition = joinCondition.substring(joinCondition.toLowerCase().indexOf(" on ") + 4);
    // ON a.id = b.id -> [a, b.id]
    String canJoinTableAliasA = onCondition.substring(0, onCondition.indexOf("."));
    // ON a.id = b.id -> id b(.)
    String canJoinTableAliasB = onCondition.substring(onCondition.lastIndexOf("=") + 1, onCondition.lastIndexOf(".")).trim();
    // 当JON中存在一侧是原始表别名时，则不调用本次递归
    if (canJoinTableAliasA.equals(tableAliasName) || canJoinTableAliasB.equals(tableAliasName)) {
      // A join whose ON side already names the main table depends on nothing else. Example: main
      // alias t, "d ON d.id = t.did" gives A = "d", B = "t", so null.
      shouldJoinTableAlias = null;
    } else {
      //如a,b表关联表为c，d则需要先关联ab表再关联CD表
      //获取之前需要先组好的表，只需组织一张表，若ab都在需组织表中，则可存在部分无效关联
      if (canJoinTableAliasA.equals(joinTableAlias)) {
        // Only one dependency is found: the alias on the other side of the last "=". Example: "r
        // ON r.did = d.id" for r gives A = "r", B = "d", so d is returned.
        shouldJoinTableAlias = canJoinTableAliasB;
      } else {
        // canJoinTableAliasB.equals(joinTableAlias)
        shouldJoinTableAlias = canJoinTableAliasA;
      }
    }
    return shouldJoinTableAlias;
  }

  /**
   * 由配置的 queryParams json 转换成 可用的 sql
   *
   * @param queryParamsName 配置名称
   * @param params          查询条件数据
   * @return 可用的 sql
   */
  public static JSONObject getQuerySQL(String queryParamsName, JSONObject params) throws Exception {
    // 查询参数配置
    JSONObject queryParamsMap = (JSONObject) ResourceHelper.getString(ResourceType.QUERY_PARAMS, queryParamsName, null);
    // The named resource is cast to JSONObject and must carry the keys written by
    // getQueryParamsInfo.
    assert queryParamsMap != null;
    return getQuerySQL(queryParamsMap, params);
  }

  /**
   * 由配置的 queryParams json 转换成 可用的 sql
   *
   * @param queryParamsMap 查询参数配置
   * @param params         查询条件数据
   * @return 可用的 sql
   */
  public static JSONObject getQuerySQL(JSONObject queryParamsMap, JSONObject params) throws Exception {
    // 查询参数别名
    String tableAliasName = queryParamsMap.getString("tableAliasName");
    // 查询SQL配置
    StringBuilder querySql = new StringBuilder(queryParamsMap.getString("querySql"));
    // 数量SQL配置
    StringBuilder countSql = new StringBuilder(queryParamsMap.getString("countSql"));
    // 可进行关联的表名
    JSONObject joinTableNameObject = queryParamsMap.getJSONObject("joinTableNameObject");
    // 可关联的表名
    JSONArray canJoinTableNameObject = queryParamsMap.getJSONArray("canJoinTableNameObject");
    // 排序配置
    String orderBy = queryParamsMap.getString("orderBy");
    // 额外的查询条件配置
    String conditionStr = queryParamsMap.getString("condition");
    // 拼接查询参数
    String whereCondition = getValue(
            queryParamsMap.getJSONObject("selectColumn"),
            params,
            tableAliasName,
            joinTableNameObject,
            canJoinTableNameObject,
            conditionStr
    );
    // 组织关联表配置
    JSONObject joinObject;
    // canJoinTableNameObject is the array held inside queryParamsMap, so entries added or flagged
    // by getValue stay in that object.
    String condition;
    // Joins are appended only after getValue has run, because filters can add joins or flag them
    // for counting; reading the array earlier would miss them.
    for (Object item : canJoinTableNameObject) {
      joinObject = (JSONObject) item;
      condition = joinObject.getString("value");
      // SQL中加入配置JOIN
      querySql.append("\n\t").append(condition);
      // The count SQL only carries joins flagged for counting, i.e. those referenced by WHERE;
      // joins used only by select items or ORDER BY are left out.
      if (joinObject.getBoolean("useJoinByCount")) {
        countSql.append("\n\t").append(condition);
      }
    }
    // 查询SQL配置组织
    querySql.append("\n").append("WHERE ").append(whereCondition);
    // 数量SQL配置组织
    countSql.append("\n").append("WHERE ").append(whereCondition);
    // 排序配置组织
    querySql.append("\n").append("ORDER BY ").append(orderBy);
    // 结果
    JSONObject result = new JSONObject();
    result.put("querySql", querySql.toString());
    result.put("countSql", countSql.toString());
    return result;
  }

  /**
   * 由配置的 queryParams json 转换成 可用的 sql
   *
   * @param queryParamsName 配置名称
   * @param params          查询条件数据
   * @return 可用的 sql
   */
  public static JSONObject getSignleStyleQuerySQL(String queryParamsName, JSONObject params) throws Exception {
    // 查询参数配置
    JSONObject queryParams = getQuerySQL(queryParamsName, params);
    // The parts are cut from the SQL just built from the named configuration.
    return getSignleStyleQuerySQL(queryParams);
  }

  /**
   * Splits built SQL into pieces by the first occurrence of each keyword; the offsets 6, 4 and 5
   * are the lengths of SELECT, FROM and WHERE. Whitespace and newlines around each piece are kept.
   */
  public static JSONObject getSignleStyleQuerySQL(JSONObject queryParams) {
    String querySql = queryParams.getString("querySql");
    String countSql = queryParams.getString("countSql");
    JSONObject result = new JSONObject();
    result.put("items", querySql.substring(querySql.indexOf("SELECT") + 6, querySql.indexOf("FROM")));
    // The table part runs up to WHERE, so it includes every appended LEFT JOIN.
    result.put("tableName", querySql.substring(querySql.indexOf("FROM") + 4, querySql.indexOf("WHERE")));
    // The query condition runs to the end of the text, so it also contains the ORDER BY clause.
    result.put("condition", querySql.substring(querySql.indexOf("WHERE") + 5));
    result.put("countItems", countSql.substring(countSql.indexOf("SELECT") + 6, countSql.indexOf("FROM")));
    result.put("countTableName", countSql.substring(countSql.indexOf("FROM") + 4, countSql.indexOf("WHERE")));
    result.put("countCondition", countSql.substring(countSql.indexOf("WHERE") + 5));
    result.put("querySql", querySql);
    result.put("countSql", countSql);
    return result;
  }

  /**
   * 由列信息及查询表单信息得到真正的查询条件SQL语句，用以拼接在查询SQL语句后方Where关键字的后面
   *
   * @param queryMap               查询配置信息
   * @param params                 条件参数（前端传递过来的）实际来自表单
   * @param tableAliasName         原表名
   * @param joinTableNameObject    可进行关联的表名
   * @param canJoinTableNameObject 真正配置的JOIN表达式
   * @param conditionStr           附加的查询条件语句
   * @return 查询条件SQL语句
   */
  public static String getValue(JSONObject queryMap,
                                JSONObject params,
                                String tableAliasName,
                                JSONObject joinTableNameObject,
                                JSONArray canJoinTableNameObject,
                                String conditionStr) throws Exception {
    // Starts from the configured condition ("1=1" when none), and each accepted filter adds a
    // "\n\tAND ..." line.
    StringBuilder condition = new StringBuilder(conditionStr);
    Iterator<String> iterator = params.keys();
    String key;
    String value;
    while (iterator.hasNext()) {
      key = iterator.next();
      // Every value is stringified; a JSON null becomes "null", which the comparison cases below
      // treat as IS NULL.
      value = String.valueOf(params.get(key));
      // 值有效性处理
      if (value.length() != 0 && !value.equals("全部")) {
        // Simple form models arrive without a dot; only the first underscore is turned back:
        // "u_user_name" becomes "u.user_name".
        if (key.indexOf('.') == -1) {
          // 兼容简单表单情况
          key = key.replaceFirst("_", ".");
        }
        // Any non-empty submitted field must be registered in selectColumn; otherwise a
        // WebException is thrown.
        if (queryMap.has(key)) {
          JSONObject queryParams = queryMap.getJSONObject(key);
          // 查询类型
          String queryTypeStr = queryParams.getString("queryType");
          if (!QueryTypeEnum.is(queryTypeStr)) {
            throw new WebException(500, "表单字段[" + key + "]无法生成查询条件，因为配置的查询类型不存在：" + queryTypeStr);
          }
          QueryTypeEnum queryType = QueryTypeEnum.toType(queryTypeStr);
          // realKey is the column used in SQL, which is always written as alias.field.
          String realKey = queryParams.getString("key");
          switch (queryType) {
            // 无需进行字符转换类型处理的情况
            case EQUALS:
            case NO_EQUALS:
            case LESS_THAN:
            case LESS_THAN_EQUALS:
            case GREATER_THAN:
            case GREATER_THAN_EQUALS:
              // 组织查询条件
              String mark = queryType.getValue();
              // Case-insensitive, so "NULL" and "null" both yield "IS NULL" instead of a
              // comparison with the text.
              if (value.equalsIgnoreCase("NULL")) {
                // IS NULL 处理
                condition.append("\n\tAND ").append(realKey).append(" IS NULL");
              } else {
                // Example: queryType mark ">=" with value "5" appends "AND u.age >= '5'"; the
                // value is escaped inside quotes.
                condition.append("\n\tAND ").append(realKey).append(" ").append(mark).append(" '").append(escapeSqlLiteral(value)).append("'");
              }
              break;
            case INNER_LIKE:
              // INNER_LIKE wraps the value in % on both sides, LEFT_LIKE only before it and
              // RIGHT_LIKE only after it.
              condition.append("\n\tAND ").append(realKey).append(" LIKE '%").append(escapeSqlLiteral(value)).append("%'");
              break;
            case LEFT_LIKE:
              condition.append("\n\tAND ").append(realKey).append(" LIKE '%").append(escapeSqlLiteral(value)).append("'");
              break;
            case RIGHT_LIKE:
              condition.append("\n\tAND ").append(realKey).append(" LIKE '").append(escapeSqlLiteral(value)).append("%'");
              break;
            case IN:
              // The value is a comma-separated list that may be quoted, turned into string
              // literals by toSqlInList.
              condition.append("\n\tAND ").append(realKey).append(" IN (").append(toSqlInList(value)).append(")");
              break;
            case NOT_IN:
              condition.append("\n\tAND ").append(realKey).append(" NOT IN (").append(toSqlInList(value)).append(")");
              break;
            case BETWEEN:
              // between 处理
              JSONArray array = new JSONArray(value);
              condition.append("\n\tAND ").append(realKey)
                      .append(" BETWEEN '").append(escapeSqlLiteral(String.valueOf(array.get(0))))
                      .append("' AND '").append(escapeSqlLiteral(String.valueOf(array.get(1))))
                      .append("'");
              break;
            default:
              break;
          }
          // Filters use the WHERE clause of both statements, so the filter's table is joined and
          // flagged for the count SQL.
          String joinTableAlias = realKey.substring(0, realKey.indexOf('.'));
          // 组织需关联表
          putJoinCondition(joinTableAlias, tableAliasName, joinTableNameObject, canJoinTableNameObject, true);
        } else {
          throw new WebException(500, "表单字段[" + key + "]无法生成查询条件，因为没有配置这个字段的相关信息");
        }
      }
    }
    return condition.toString();
  }

  /**
   * 转义单引号（MySQL下还有反斜杠），防止值跳出SQL字符串字面量
   */
  private static String escapeSqlLiteral(String value) {
    // Doubling single quotes keeps the value inside its literal. Example: O'Brien becomes
    // O''Brien. MySQL also reads a backslash as an escape, so there backslashes are doubled too.
    return ("MySQL".equals(EntityServer.findDialect()) ? value.replace("\\", "\\\\") : value).replace("'", "''");
  }

  /**
   * 将逗号分隔的值列表（可带单引号）组织为 IN 子句中的字符串字面量列表
   */
  private static String toSqlInList(String value) {
    // Splits on commas outside single quotes, skips whitespace outside quotes and returns each
    // item as an escaped literal. Example: "a, 'b,c', 'it''s'" gives 'a','b,c','it''s'.
    StringJoiner list = new StringJoiner(",");
    StringBuilder item = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '\'') {
        // Inside quotes a doubled quote stands for one literal quote character and does not end
        // the quoted part.
        if (quoted && i + 1 < value.length() && value.charAt(i + 1) == '\'') {
          item.append(c);
          i++;
        } else {
          quoted = !quoted;
        }
      } else if (c == ',' && !quoted) {
        // An unquoted comma closes the current item; empty items still produce ''.
        list.add("'" + escapeSqlLiteral(item.toString()) + "'");
        item.setLength(0);
      } else if (quoted || !Character.isWhitespace(c)) {
        // Whitespace inside quotes is kept; outside quotes it is dropped.
        item.append(c);
      }
    }
    // The last item is always added, so an empty input yields a single ''.
    list.add("'" + escapeSqlLiteral(item.toString()) + "'");
    return list.toString();
  }
}
