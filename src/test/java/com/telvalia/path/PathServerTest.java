/*
 * Runs path queries against two users saved before each test; Spring's test support rolls the
 * class-level transaction back afterward. The named userPath takes an age in its data and is
 * expected to return users ordered by name, with their contacts nested as arrays. The tests also
 * cover paging, totals, the action form, an inline path expression, a path with renamed columns,
 * and the id list used for paging.
 */
package com.telvalia.path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.telvalia.ContextTest;
import com.telvalia.entity.EntityServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class PathServerTest extends ContextTest {
    @Autowired
    private PathServer pathServer;
    @Autowired
    private EntityServer entityServer;

    /**
     * The age acts as a lower bound: 9001 matches both users, while 9002 in the action test
     * matches only pa-B.
     */
    private static final String DATA = "{data: {age: 9001}}";

    @Before
    public void users() throws Exception {
        // pa-B is saved first, so the name order checked below is not just insertion order.
        entityServer.partialSave("t_user", "{f_name: 'pa-B', f_age: 9002, f_contacts: [{f_name: 'b1'}, {f_name: 'b2'}]}");
        entityServer.partialSave("t_user", "{f_name: 'pa-A', f_age: 9001, f_contacts: [{f_name: 'a1'}]}");
    }

    @Test
    public void namedPathNestsChildren() {
        JSONArray rows = pathServer.query("userPath", DATA);
        assertEquals(2, rows.length());
        JSONObject first = rows.getJSONObject(0);
        assertEquals("pa-A", first.getString("f_name"));
        assertEquals("a1", first.getJSONArray("f_contacts").getJSONObject(0).getString("f_name"));
        assertEquals(2, rows.getJSONObject(1).getJSONArray("f_contacts").length());
        // The internal __id column is expected to be stripped from the output.
        assertFalse(first.has("__id"));
    }

    @Test
    public void pagesTotalAndAction() throws Exception {
        // The arguments are page number, then page size: page 2 of size 1 is the second user with
        // all of its contacts still nested, and page 3 is empty.
        JSONArray second = pathServer.query("userPath", 2, 1, DATA);
        assertEquals(1, second.length());
        assertEquals("pa-B", second.getJSONObject(0).getString("f_name"));
        assertEquals(2, second.getJSONObject(0).getJSONArray("f_contacts").length());
        assertEquals(0, pathServer.query("userPath", 3, 1, DATA).length());
        assertEquals(2, pathServer.queryTotal("userPath", DATA).getInt("n"));
        JSONObject result = pathServer.action(new JSONObject("{alias: 'userPath', data: {age: 9002}}"));
        assertEquals(200, result.getInt("code"));
        assertEquals(1, result.getJSONArray("data").length());
        // Inline form: a filter in brackets, then the selected columns and an order clause; only
        // f_name is returned, and descending order puts pa-B first.
        JSONArray names = pathServer.query("t_user[f_age >= 9001].(f_name, order(f_name desc))");
        assertEquals("{\"f_name\":\"pa-B\"}", names.getJSONObject(0).toString());
    }

    @Test
    public void linkItemsAliasesAndConditions() {
        JSONArray rows = pathServer.query("contactPath", "{data: {prefix: 'pa-'}}");
        JSONObject b = rows.getJSONObject(1);
        // years carries pa-B's age of 9002, so contactPath outputs the age under that alias.
        assertEquals(9002, b.getInt("years"));
        assertEquals("b2", b.getJSONArray("f_contacts").getJSONObject(0).getString("f_name"));
        // 只有写出的列，外键等内部列不输出
        assertEquals(3, b.length());
        assertEquals(2, b.getJSONArray("f_contacts").getJSONObject(0).length());
    }

    // 分页时字符串id中的单引号转义后拼入
    @Test
    public void stringIdsAreQuotedAndEscaped() {
        // Strings are wrapped in single quotes with each inner quote doubled, numbers are written
        // bare, and entries are joined by commas: o'1 and 2 give 'o''1',2.
        assertEquals("'o''1',2", pathServer.getIdList(new JSONArray("[{id: \"o'1\"}, {id: 2}]"), "id"));
    }
}
