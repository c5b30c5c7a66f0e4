package com.telvalia.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.telvalia.ContextTest;
import com.telvalia.ThreadResource;
import com.telvalia.entity.EntityServer;
import com.telvalia.rs.TransactionService;

import org.hibernate.Session;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import standin.StandInServer;

public class SessionPoolTest extends ContextTest {
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private SessionPool sessionPool;
    @Autowired
    private EntityServer entityServer;

    @After
    public void clean() throws Exception {
        // Reset here as well, because saveInSlot clears the binding only when partialSave
        // succeeds.
        ThreadResource.SessionId.set(null);
        jdbc("delete from t_user where f_name like 'tx-%'");
    }

    // 在事务中保存一个用户
    private int saveInSlot(String name) throws Exception {
        int slot = transactionService.getSession();
        ThreadResource.SessionId.set(slot);
        // The name is pasted into JSON text between single quotes, so it must not contain a quote
        // itself.
        entityServer.partialSave("t_user", "{f_name: '" + name + "'}");
        ThreadResource.SessionId.set(null);
        return slot;
    }

    private long count(String name) throws Exception {
        return ((Number) jdbc("select count(*) from t_user where f_name = '" + name + "'")).longValue();
    }

    @Test
    public void commitAndRollbackWithRemoteParticipant() throws Exception {
        StandInServer remote = new StandInServer(18082, "stubs/users.json");
        try {
            int slot = saveInSlot("tx-commit");
            int remoteId = sessionPool.createCallSession(slot, "http://localhost:18082/rs/trans");
            // A count of zero shows the save is still pending inside the slot's session and has
            // not reached the table.
            assertEquals(0, count("tx-commit"));
            // Taken before commit so the test can check afterwards that this same session object
            // was closed.
            Session session = sessionPool.getSession(slot);
            transactionService.commit(slot);
            // 提交后关闭会话，释放连接
            assertFalse(session.isOpen());
            assertEquals(1, count("tx-commit"));
            assertEquals("commit", remote.transactions.get(remoteId));

            int again = saveInSlot("tx-rollback");
            // 提交后位置已释放
            assertEquals(slot, again);
            remoteId = sessionPool.createCallSession(again, "http://localhost:18082/rs/trans");
            session = sessionPool.getSession(again);
            transactionService.rollback(again);
            assertFalse(session.isOpen());
            assertEquals(0, count("tx-rollback"));
            assertEquals("rollback", remote.transactions.get(remoteId));
            // After rollback the slot is free again, and this call takes it once more, so the next
            // line rolls it back to leave it released.
            assertEquals(slot, transactionService.getSession());
            transactionService.rollback(slot);
        } finally {
            remote.stop();
        }
    }
}
