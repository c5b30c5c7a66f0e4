/*
 * Saves a t_ownid row through the entity server, checks the generated string key, then loads the
 * row back through the Hibernate session by entity name.
 */
package com.telvalia.sql;

import static org.junit.Assert.*;

import com.telvalia.ContextTest;
import com.telvalia.entity.EntityServer;

import java.util.Map;
import java.util.UUID;

import org.hibernate.SessionFactory;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

// t_ownid 的主键由 GetOwnId 生成：表名 + UUID
@Transactional
public class GetOwnIdTest extends ContextTest {
    @Autowired
    private EntityServer entityServer;
    @Autowired
    private SessionFactory sessionFactory;

    @Test
    public void savedEntityGetsTableNameAndUuid() throws Exception {
        String name = "t7-" + UUID.randomUUID();
        String id = (String) entityServer.save("t_ownid", new JSONObject().put("f_name", name));
        assertTrue(id, id.startsWith("t_ownid"));
        // Throws, failing the test, if the rest of the key is not a well-formed UUID.
        UUID.fromString(id.substring("t_ownid".length()));
        // The entity is read by name and comes back as a Map of column values.
        Map<?, ?> row = (Map<?, ?>) sessionFactory.getCurrentSession().get("t_ownid", id);
        assertEquals(name, row.get("f_name"));
    }
}
