/*
 * Integration tests of EntityServer saves, updates, deletes, metadata and parameter seeding, plus
 * ExceptionLogManage error logging. Transactional tests roll back at the end, and their results
 * are read through SqlServer queries inside that transaction. The error-log test is not
 * transactional; it checks through the jdbc helper and removes its own rows afterwards.
 */
package com.telvalia.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.af.util.Pair;
import com.telvalia.ContextTest;
import com.telvalia.exception.ExceptionLogManage;
import com.telvalia.rs.mapper.WebException;
import com.telvalia.sql.SqlServer;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class EntityServerTest extends ContextTest {
    @Autowired
    private EntityServer entityServer;
    @Autowired
    private SqlServer sqlServer;
    @Autowired
    private ExceptionLogManage exceptionLogManage;

    /**
     * First row of a query; getJSONObject throws when the result is empty.
     */
    private JSONObject row(String sql) throws Exception {
        return sqlServer.querySQL(sql).getJSONObject(0);
    }

    @Test
    @Transactional
    public void saveTreeThenUpdateWithVersionCheck() throws Exception {
        // Saves a user with two nested contacts in one call; the returned JSON carries the new id,
        // and version starts at 1.
        int id = new JSONObject(entityServer.partialSave("t_user", "{f_name: 'es-A', f_age: 20, f_idnumber: '110', f_contacts: [{f_name: 'c1'}, {f_name: 'c2'}]}")).getInt("id");
        assertEquals(1, row("select version from t_user where id = " + id).getInt("version"));
        // Ordering by id makes index 0 the first contact inserted.
        JSONArray children = sqlServer.querySQL("select id, f_name from t_usercontact where f_user_id = " + id + " order by id");
        assertEquals(2, children.length());
        int child = children.getJSONObject(0).getInt("id");
        // Updates one contact by id and adds one without an id, while the second original contact
        // is left out of the list.
        entityServer.partialSave("t_user", "{id: " + id + ", version: 1, f_age: 21, f_contacts: [{id: " + child + ", f_name: 'c1x'}, {f_name: 'c3'}]}");
        JSONObject saved = row("select version, f_age from t_user where id = " + id);
        assertEquals(2, saved.getInt("version"));
        assertEquals(21, saved.getInt("f_age"));
        assertEquals("c1x", row("select f_name from t_usercontact where id = " + child).getString("f_name"));
        // Three rows, so omitted children are kept rather than deleted.
        assertEquals(3, sqlServer.querySQL("select id from t_usercontact where f_user_id = " + id).length());
        try {
            // Version 1 is now stale because the previous save raised it to 2.
            entityServer.partialSave("t_user", "{id: " + id + ", version: 1, f_age: 22}");
            fail("过期版本应被拒绝");
        } catch (WebException e) {
            // Rejection surfaces as a WebException carrying HTTP status 505.
            assertEquals(505, e.getResponse().getStatus());
        }
        // rules.json：f_idnumber 不可更新
        try {
            entityServer.partialSave("t_user", "{id: " + id + ", version: 2, f_idnumber: '120'}");
            fail("不可更新的字段应被拒绝");
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("f_idnumber"));
        }
        assertEquals("ok", entityServer.delete("t_usercontact", child + ""));
        assertEquals(2, sqlServer.querySQL("select id from t_usercontact where f_user_id = " + id).length());
    }

    @Test
    @Transactional
    public void hibernateSaveActionAndSubclass() throws Exception {
        // 过时的hibernate保存，值按属性类型转换
        Object id = entityServer.save("t_user", new JSONObject("{f_name: 'es-B', f_age: '33'}"));
        assertEquals(33, row("select f_age from t_user where id = " + id).getInt("f_age"));
        // action dispatches on method; an f_type of employee also writes a row to the t_employee
        // table.
        JSONObject result = entityServer.action(new JSONObject("{method: 'save', entity: 't_user', data: {f_name: 'es-C', f_type: 'employee', f_dept: '财务'}}"));
        assertEquals("财务", row("select f_dept from t_employee where id = " + result.getInt("id")).getString("f_dept"));
        assertEquals(Collections.singletonList("t_employee"), entityServer.getChildName("t_user"));
        // An unknown method yields an empty JSON object rather than an error.
        assertEquals(new JSONObject().toString(), entityServer.action(new JSONObject("{method: 'other'}")).toString());
        // 没有子类字段的更新只更新父表；鉴别值按列表中的整项匹配
        int user = result.getInt("id");
        entityServer.partialSave("t_user", "{id: " + user + ", version: 1, f_type: 'employee', f_name: 'es-C2'}");
        assertEquals("es-C2", row("select f_name from t_user where id = " + user).getString("f_name"));
        int other = new JSONObject(entityServer.partialSave("t_user", "{f_name: 'es-D', f_type: 'ee'}")).getInt("id");
        assertEquals(0, sqlServer.querySQL("select id from t_employee where id = " + other).length());
        // 子表只取当前父实体的外键，不取子类实体t_employee的
        int param = new JSONObject(entityServer.partialSave("t_parameter", "{name: 'es-P', f_paramvalues: [{name: 'v1'}]}")).getInt("id");
        // The t_employee foreign key column on the value row stays null.
        assertTrue(row("select f_employee_id from t_paramvalue where f_parameter_id = " + param).isNull("f_employee_id"));
    }

    // 主键、版本、多对一外键的列名与属性名不同；相互关联的实体都有元数据
    @Test
    @Transactional
    public void columnNamesDifferFromPropertyNames() throws Exception {
        int owner = new JSONObject(entityServer.partialSave("t_user", "{f_name: 'es-O'}")).getInt("id");
        // The many-to-one owner is given as an object holding its id here and as a bare id in the
        // next save; both are accepted.
        int id = new JSONObject(entityServer.partialSave("t_renamed", "{f_name: 'r1', f_owner: {id: " + owner + "}}")).getInt("id");
        int plain = new JSONObject(entityServer.partialSave("t_renamed", "{f_name: 'r2', f_owner: " + owner + "}")).getInt("id");
        // The key column is f_key although the property is id.
        assertEquals(owner, row("select f_owner_id from t_renamed where f_key = " + plain).getInt("f_owner_id"));
        entityServer.partialSave("t_renamed", "{id: " + id + ", version: 1, f_name: 'r3'}");
        // Fields left out of the update, like the owner, keep their values, and the version column
        // f_version rises to 2.
        JSONObject saved = row("select f_version, f_name, f_owner_id from t_renamed where f_key = " + id);
        assertEquals(2, saved.getInt("f_version"));
        assertEquals("r3", saved.getString("f_name"));
        assertEquals(owner, saved.getInt("f_owner_id"));
        entityServer.delete("t_renamed", id + "");
        assertEquals(0, sqlServer.querySQL("select f_key from t_renamed where f_key = " + id).length());
        // t_peer_b has metadata, and its one-to-many f_as uses foreign key column f_b_id.
        assertEquals("f_b_id", ((Pair) ((Map) EntityServer.metaMap.get("t_peer_b").get("onetomany")).get("f_as")).type);
    }

    // 主键取自父实体的一对一子实体，其下级的外键是父实体的id原值
    @Test
    @Transactional
    public void foreignIdOfOneToOneChild() throws Exception {
        String card = new JSONObject(entityServer.partialSave("t_card", "{f_name: 'card', f_detail: {f_text: 'd', f_items: [{f_name: 'i'}]}}")).getString("id");
        // The like pattern matches any f_detail_id containing the card id; the equality then
        // confirms it is exactly that id.
        assertEquals(card, row("select f_detail_id from t_carditem where f_detail_id like '%" + card + "%'").getString("f_detail_id"));
    }

    @Test
    @Transactional
    public void initParamSkipsExistingNames() throws Exception {
        sqlServer.runSQL("delete from t_singlevalue where name = '系统名称'");
        // initParam restores the missing entry, and the rollback then undoes the test's changes.
        entityServer.initParam();
        assertEquals(1, sqlServer.querySQL("select id from t_singlevalue where name = '系统名称'").length());
        assertEquals(1, sqlServer.querySQL("select id from t_parameter where name = '用户类型'").length());
    }

    /**
     * Not transactional: writeError's rows are checked over a separate connection, so they must
     * already be committed.
     */
    @Test
    public void errorLogCountsRepeats() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setContextPath("/telvalia");
        // Binds a mock request with a context path to the current thread before writeError runs;
        // finally unbinds it.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        // A random source path keeps this test's log rows apart from any others.
        String path = "test/" + UUID.randomUUID();
        try {
            RuntimeException e = new RuntimeException("出错了");
            exceptionLogManage.writeError(e, path, "/rs/x");
            assertEquals(1, ((Number) jdbc("select f_times from t_log where f_src = '" + path + "'")).intValue());
            exceptionLogManage.writeError(e, path, "/rs/x");
            // A repeat with the same source and error raises f_times on the existing row.
            assertEquals(2, ((Number) jdbc("select f_times from t_log where f_src = '" + path + "'")).intValue());
            // Still one row for the path, so repeats do not insert duplicates.
            assertEquals(1L, ((Number) jdbc("select count(*) from t_log where f_src = '" + path + "'")).longValue());
            // 带单引号的信息原样保存，再次出错时找得到
            RuntimeException quoted = new RuntimeException("it's");
            exceptionLogManage.writeError(quoted, path, "/rs/x");
            exceptionLogManage.writeError(quoted, path, "/rs/x");
            // In SQL, '' inside the literal is one quote, so the pattern ends in it's.
            assertEquals(2, ((Number) jdbc("select f_times from t_log where f_src = '" + path + "' and f_error_title like '%it''s'")).intValue());
        } finally {
            RequestContextHolder.resetRequestAttributes();
            // Cleanup runs through jdbc so it commits even if an assertion failed.
            jdbc("delete from t_log where f_src = '" + path + "'");
        }
    }
}
