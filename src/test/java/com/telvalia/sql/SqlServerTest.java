/*
 * Exercises the SQL service against three users saved before each test inside a transaction that
 * is rolled back afterward: sq-A with two contacts, sq-B, and sq-C with employee fields. The tests
 * cover named queries with paging and totals, raw SQL and HQL, template expansion, cascading
 * delete and the action request forms. The condition f_name like 'sq-%' keeps other rows in the
 * table out of the counts.
 */
package com.telvalia.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvalia.ContextTest;
import com.telvalia.entity.EntityServer;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class SqlServerTest extends ContextTest {
    @Autowired
    private SqlServer sqlServer;
    @Autowired
    private EntityServer entityServer;

    private static final String DATA = "{data: {condition: \"f_name like 'sq-%'\"}}";
    /**
     * Id of sq-A, the user with contacts, used by the total and delete tests.
     */
    private int firstId;

    @Before
    public void users() throws Exception {
        firstId = save("{f_name: 'sq-A', f_age: 30, f_contacts: [{f_name: 'c1'}, {f_name: 'c2'}]}");
        save("{f_name: 'sq-B', f_age: 31}");
        // The employee type and department are expected to place sq-C in the t_employee subclass
        // table too.
        save("{f_name: 'sq-C', f_age: 32, f_type: 'employee', f_dept: '研发'}");
    }

    private int save(String row) throws Exception {
        return new JSONObject(entityServer.partialSave("t_user", row)).getInt("id");
    }

    @Test
    public void namedQueryFillsTemplateAndPages() throws Exception {
        JSONArray all = sqlServer.query("userList", DATA);
        assertEquals(3, all.length());
        assertEquals("sq-A", all.getJSONObject(0).getString("f_name"));
        // Page 2 of size 1 is the second user in order, sq-B.
        JSONArray page = sqlServer.query("userList", 2, 1, DATA);
        assertEquals(1, page.length());
        assertEquals("sq-B", page.getJSONObject(0).getString("f_name"));
    }

    @Test
    public void totalWithSumsAndWithoutOrderBy() throws Exception {
        // sums lists columns to total alongside the count: 30 + 31 + 32 = 93.
        JSONObject total = sqlServer.queryTotal("userList", "{data: {condition: \"f_name like 'sq-%'\"}, sums: ['f_age']}");
        assertEquals(3, total.getInt("n"));
        assertEquals(93, total.getInt("f_age"));
        // 没有order by的语句整句保留
        assertEquals(2, sqlServer.queryTotal("userContacts", "{data: {id: " + firstId + "}}").getInt("n"));
    }

    @Test
    public void rawSqlAndHql() throws Exception {
        // runSQL returns the affected row count; run's result is not checked.
        assertEquals(1, sqlServer.runSQL("update t_user set f_age = 40 where f_name = 'sq-A'"));
        sqlServer.run("update t_user set f_age = 41 where f_name = 'sq-B'");
        // 带参数的语句中的%原样保留
        assertEquals(1, sqlServer.runSQL("update t_user set f_age = {} where f_name like 'sq-C%'", 42));
        // 40 + 41 = 81 confirms that both updates above took effect.
        assertEquals(81, sqlServer.querySQL("select sum(f_age) s from t_user where f_age in (40, 41) and f_name like 'sq-%'").getJSONObject(0).getInt("s"));
        JSONArray rows = sqlServer.hqlQuery("userHql", new JSONObject("{condition: \"u.f_name like 'sq-%'\"}"));
        assertEquals(3, rows.length());
        // The first HQL row carries sq-A's age of 40 from the update above.
        assertEquals(40, rows.getJSONObject(0).getInt("f_age"));
    }

    @Test
    public void expressionFilesAndPlugins() {
        // #Exp 文件是表达式，嵌套模板
        assertEquals("select count(*) n from t_user where f_age >= 31", sqlServer.getSQL("userCount", new JSONObject("{age: 31}")));
        // 插件和实体服务在模板中可调用
        assertEquals("select '3' n, 'MySQL' dialect\n", sqlServer.getSQL("pluginSql", new JSONObject("{word: 'a,b,c'}")));
        // A template variable missing from the data raises a RuntimeException that names it; the
        // early return passes the test, and reaching the end fails it.
        try {
            sqlServer.getSQL("userList", new JSONObject());
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("未定义的变量：condition"));
            return;
        }
        throw new AssertionError("缺少参数应报错");
    }

    @Test
    public void deleteCascadesToChildrenAndSubclasses() throws Exception {
        int employee = sqlServer.querySQL("select id from t_user where f_name = 'sq-C'").getJSONObject(0).getInt("id");
        // sq-C's department is stored in the subclass table t_employee under the same id.
        assertEquals("研发", sqlServer.querySQL("select f_dept from t_employee where id = " + employee).getJSONObject(0).getString("f_dept"));
        // With the extra del argument, the delete is expected to cascade, removing sq-A's contacts
        // and sq-C's t_employee row.
        sqlServer.run("delete from t_user where id = " + firstId, "del");
        sqlServer.run("delete from t_user where id = " + employee, "del");
        assertEquals(0, sqlServer.querySQL("select id from t_usercontact where f_user_id = " + firstId).length());
        assertEquals(0, sqlServer.querySQL("select id from t_employee where id = " + employee).length());
        // Only sq-B remains.
        assertEquals(1, sqlServer.query("userList", DATA).length());
        // 级联删除不改动共享的实体元数据
        assertFalse(((Map) EntityServer.metaMap.get("t_user").get("onetoone")).containsKey("f_contacts"));
    }

    @Test
    public void actionForms() {
        JSONObject hql = sqlServer.action(new JSONObject("{alias: 'userHql', count: 1, condition: \"u.f_name like 'sq-%'\", criteria: {condition: \"u.f_name like 'sq-%'\"}}"));
        assertEquals(3, hql.getJSONObject("data").getJSONArray("rows").length());
        // 记录数是查询的结果，不是语句
        assertEquals(3, hql.getJSONObject("data").getInt("sum"));
        // Page 2 of size 2 skips sq-A and sq-B, leaving sq-C first.
        JSONObject paged = sqlServer.action(new JSONObject("{alias: 'userHql', pageNo: 2, pageSize: 2, criteria: {condition: \"u.f_name like 'sq-%'\"}}"));
        assertEquals("sq-C", paged.getJSONObject("data").getJSONArray("rows").getJSONObject(0).getString("f_name"));
        // With cmd set, the sql runs as an update and the response code is 200.
        assertEquals(200, sqlServer.action(new JSONObject("{cmd: 1, sql: \"update t_user set f_age = 50 where f_name = 'sq-B'\"}")).getInt("code"));
        // cmd2 also runs the statement; the query below shows that sq-A is gone.
        sqlServer.action(new JSONObject("{cmd2: 1, sql: 'delete from t_user where id = " + firstId + "'}"));
        // Without a cmd flag the sql runs as a query and data holds its rows; 50 on the first row
        // is sq-B's age from the cmd update.
        JSONArray rows = sqlServer.action(new JSONObject("{sql: \"select f_age from t_user where f_name like 'sq-%' order by id\"}")).getJSONArray("data");
        assertEquals(2, rows.length());
        assertEquals(50, rows.getJSONObject(0).getInt("f_age"));
    }
}
