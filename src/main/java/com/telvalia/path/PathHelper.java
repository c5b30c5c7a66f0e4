/*
 * Translates a path expression into SQL: Parser builds a tree of Node objects, the root query runs
 * through a paging runner, and its rows become JSON. Each one-to-many link is filled by one extra
 * SQL query per level that fetches the children of all parent ids at once and groups them back by
 * foreign key. Entity metadata from EntityServer supplies table names, id columns and relations,
 * and temporary id and foreign-key aliases added to the SQL are stripped from the output.
 */
package com.telvalia.path;

import com.af.path.ISqlRunner;
import com.af.util.Pair;
import com.telvalia.entity.EntityServer;
import com.telvalia.sql.AliasTransformer;
import com.telvalia.util.SqlHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * path 语言：Root[条件][条件].(列, 列 别名, *, **, 关联.(列), order(列 [desc]), group(列|null))
 * 条件是sql，用and连接；* 为主表的列；** 为主表的列加上每个一对多关联的子数组
 */
public class PathHelper {
    static Logger log = Logger.getLogger(PathHelper.class);
    // 内部使用的主键、外键列别名，输出前去掉
    private static final String ID_KEY = "__id";
    private static final String FK_KEY = "__fk";

    // 查询全部
    public static JSONArray query(Session session, String path) {
        return query(session, path, new PagedSqlRunner(0, -1));
    }

    // 分页查询，page0从0开始
    public static JSONArray query(Session session, String path, int page0, int size) {
        return query(session, path, new PagedSqlRunner(page0, size));
    }

    private static JSONArray query(Session session, String path, ISqlRunner runner) {
        Node node = new Parser(path).node();
        String sql = node.sql(null);
        log.info("path生成的sql: " + sql);
        return node.toJson(session, runner.queryToList(session, sql));
    }

    // 一个实体及要取的内容
    private static class Node {
        String entity;
        List<String> conds = new ArrayList<String>();
        List<String> columns = new ArrayList<String>();
        boolean star;
        boolean starstar;
        Map<String, Node> links = new LinkedHashMap<String, Node>();
        String order;
        String group;

        /**
         * Returns null for an entity without metadata, which is allowed only for plain column
         * queries; the entity text is then used directly as the table name.
         */
        HashMap<String, Object> meta() {
            HashMap<String, Object> md = EntityServer.metaMap.get(entity);
            if (md == null && (starstar || !links.isEmpty())) {
                throw new RuntimeException("实体没有元数据，不能取关联：" + entity);
            }
            return md;
        }

        // 生成sql，fkCol不为空时按外键取子数据
        String sql(String fkCol) {
            HashMap<String, Object> md = meta();
            List<String> select = new ArrayList<String>();
            if (star || starstar) {
                select.add("*");
            }
            select.addAll(columns);
            // The id column is selected as __id whenever children may be attached, because toJson
            // groups child rows by it.
            if (starstar || !links.isEmpty()) {
                select.add(md.get("idColName") + " " + ID_KEY);
            }
            List<String> where = new ArrayList<String>();
            for (String cond : conds) {
                where.add("(" + cond + ")");
            }
            // Child queries select the foreign key as __fk and bind the parent ids as a list, e.g.
            // select ..., user_id __fk from ... where user_id in (:ids).
            if (fkCol != null) {
                select.add(fkCol + " " + FK_KEY);
                where.add(fkCol + " in (:ids)");
            }
            // Example: t_user[age>3].(name, order(name desc)) without metadata gives select name
            // from t_user where (age>3) order by name desc.
            StringBuilder sb = new StringBuilder("select ").append(String.join(", ", select))
                    .append(" from ").append(md == null ? entity : md.get("tableName"));
            if (!where.isEmpty()) {
                sb.append(" where ").append(String.join(" and ", where));
            }
            // group(null) is accepted and produces no group by clause.
            if (group != null && !"null".equals(group)) {
                sb.append(" group by ").append(group);
            }
            if (order != null) {
                sb.append(" order by ").append(order);
            }
            return sb.toString();
        }

        // 结果转json，并挂上子数据
        JSONArray toJson(Session session, List<Map<String, Object>> rows) {
            JSONArray array = SqlHelper.toJson(rows);
            Map<String, Node> all = new LinkedHashMap<String, Node>(links);
            // Keys of onetomany are relation names; for each Pair, col is used as the child entity
            // and type as its foreign-key column.
            HashMap<String, Pair> onetomany = starstar || !links.isEmpty() ? (HashMap<String, Pair>) meta().get("onetomany") : new HashMap<String, Pair>();
            // With ** every one-to-many relation not listed explicitly becomes a child that itself
            // uses **, so the whole relation tree below is loaded.
            if (starstar) {
                for (String link : onetomany.keySet()) {
                    if (!all.containsKey(link)) {
                        Node child = new Node();
                        child.entity = onetomany.get(link).col;
                        child.starstar = true;
                        all.put(link, child);
                    }
                }
            }
            for (String link : all.keySet()) {
                Pair pair = onetomany.get(link);
                if (pair == null) {
                    throw new RuntimeException(entity + "没有一对多关联：" + link);
                }
                Node child = all.get(link);
                // The child was parsed with the relation name as its entity; it is replaced here
                // by the related entity from metadata.
                child.entity = pair.col;
                List<Object> ids = new ArrayList<Object>();
                Map<String, JSONArray> groups = new HashMap<String, JSONArray>();
                // Every parent row gets an empty array under the link name first, so rows without
                // children still carry the key.
                for (int i = 0; i < array.length(); i++) {
                    Object id = array.getJSONObject(i).get(ID_KEY);
                    ids.add(id);
                    JSONArray children = new JSONArray();
                    groups.put(id.toString(), children);
                    array.getJSONObject(i).put(link, children);
                }
                // With no parent rows the child query is skipped, so no in list with zero ids is
                // ever bound.
                if (ids.isEmpty()) {
                    continue;
                }
                String sql = child.sql(pair.type);
                log.info("path生成的子sql: " + sql);
                List<Map<String, Object>> childRows = session.createSQLQuery(sql).setParameterList("ids", ids)
                        .setResultTransformer(AliasTransformer.INSTANCE).list();
                // Recursion fills the grandchildren before grouping; their __id is already gone,
                // and __fk is removed here as each row is placed under its parent's id.
                JSONArray children = child.toJson(session, childRows);
                for (int i = 0; i < children.length(); i++) {
                    JSONObject row = children.getJSONObject(i);
                    groups.get(row.remove(FK_KEY).toString()).put(row);
                }
            }
            // __id is removed only after all links are processed, because each link loop reads it.
            for (int i = 0; i < array.length(); i++) {
                array.getJSONObject(i).remove(ID_KEY);
            }
            return array;
        }
    }

    // path文本解析
    private static class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text.trim();
        }

        // 实体名[条件].(内容)
        Node node() {
            Node node = new Node();
            int start = pos;
            // The entity name runs to the first [ or ., so it can contain neither.
            while (pos < text.length() && text.charAt(pos) != '[' && text.charAt(pos) != '.') {
                pos++;
            }
            node.entity = text.substring(start, pos).trim();
            skipBlank();
            while (pos < text.length() && text.charAt(pos) == '[') {
                node.conds.add(enclosed('[', ']'));
                skipBlank();
            }
            if (!text.startsWith(".", pos)) {
                throw new RuntimeException("path格式错误，缺少.(：" + text);
            }
            pos++;
            skipBlank();
            // Items are classified in order: *, **, order(...), group(...), name.(...) as a linked
            // child parsed recursively, otherwise plain column text, so count(id) stays a column.
            for (String item : split(enclosed('(', ')'))) {
                item = item.trim();
                if ("*".equals(item)) {
                    node.star = true;
                } else if ("**".equals(item)) {
                    node.starstar = true;
                } else if (item.matches("(?s)order\\s*\\(.*\\)")) {
                    node.order = inner(item);
                } else if (item.matches("(?s)group\\s*\\(.*\\)")) {
                    node.group = inner(item);
                } else if (item.matches("(?s)\\w+\\s*\\.\\s*\\(.*\\)")) {
                    Node child = new Parser(item).node();
                    // Links are keyed by the name before .(, which toJson treats as the relation
                    // name.
                    node.links.put(child.entity, child);
                } else if (!item.isEmpty()) {
                    node.columns.add(item);
                }
            }
            return node;
        }

        private static String inner(String item) {
            // Takes the text between the first ( and the last ), e.g. order( a desc ) gives a
            // desc.
            return item.substring(item.indexOf('(') + 1, item.lastIndexOf(')')).trim();
        }

        // 取括号内的内容，跳过引号中的字符
        private String enclosed(char open, char close) {
            // Needs pos on the opening character; returns the text up to the matching close and
            // leaves pos after it. Single quotes switch off bracket counting, so [name=']'] yields
            // name=']'.
            int depth = 0;
            int start = pos + 1;
            boolean quoted = false;
            for (; pos < text.length(); pos++) {
                char c = text.charAt(pos);
                if (c == '\'') {
                    quoted = !quoted;
                } else if (!quoted && c == open) {
                    depth++;
                } else if (!quoted && c == close && --depth == 0) {
                    return text.substring(start, pos++);
                }
            }
            throw new RuntimeException("path格式错误，括号不匹配：" + text);
        }

        // 按顶层逗号拆分
        private static List<String> split(String items) {
            List<String> result = new ArrayList<String>();
            int depth = 0;
            int start = 0;
            boolean quoted = false;
            // Splits on commas outside quotes and parentheses: a, order(b, c), d gives three
            // items. An empty or trailing item comes back as an empty string, which node() skips.
            for (int i = 0; i < items.length(); i++) {
                char c = items.charAt(i);
                if (c == '\'') {
                    quoted = !quoted;
                } else if (!quoted && c == '(') {
                    depth++;
                } else if (!quoted && c == ')') {
                    depth--;
                } else if (!quoted && depth == 0 && c == ',') {
                    result.add(items.substring(start, i));
                    start = i + 1;
                }
            }
            result.add(items.substring(start));
            return result;
        }

        private void skipBlank() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
    }
}
