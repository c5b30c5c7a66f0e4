/*
 * Checks state produced during context startup: entity metadata for t_user and rows seeded into
 * the parameter tables.
 */
package com.telvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.af.util.Pair;
import com.telvalia.entity.EntityServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * 启动：实体元数据已加载，param.json 的参数已写入
 */
public class StartupTest extends ContextTest {

    @Test
    public void metaDataLoadedAndParamsSeeded() throws Exception {
        HashMap<String, Object> md = EntityServer.metaMap.get("t_user");
        assertEquals("id", md.get("idColName"));
        assertEquals("version", md.get("verName"));
        // In a one-to-many Pair, col holds the child entity and type its foreign key column.
        Pair contacts = ((Map<String, Pair>) md.get("onetomany")).get("f_contacts");
        assertEquals("t_usercontact", contacts.col);
        assertEquals("f_user_id", contacts.type);
        assertTrue(((Map<?, ?>) md.get("sensitiveFields")).containsKey("f_phone"));
        // Two values are expected for the seeded parameter, counted through the join to its parent
        // row.
        assertEquals(2L, ((Number) jdbc("select count(*) from t_paramvalue v join t_parameter p on v.f_parameter_id = p.id where p.name = '用户类型'")).longValue());
        assertEquals("telvalia", jdbc("select value from t_singlevalue where name = '系统名称'"));
    }
}
