package com.telvalia.transaction;

import com.telvalia.ThreadResource;

import javassist.NotFoundException;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SessionPool {
    @Autowired
    private SessionFactory factory;
    @Autowired
    private ThreadSession tSession;
    // 保存session的池，按会话号取出对应的session
    private InnerSession[] sessions = new InnerSession[100];
    private static SessionPool instance;

    /**
     * 返回类对象
     */
    public static SessionPool getInstance() {
        return instance;
    }

    private SessionPool() {
        // The static instance is set by the one container-created bean; getInstance returns null
        // until then.
        instance = this;
    }

    /**
     * 放入新的会话连接<br>
     *
     * @return 会话号<br>
     * @throws NotFoundException 无可用会话位置<br>
     */
    public int createSession() throws NotFoundException {
        // 打开新的会话并开始事务
        org.hibernate.Session session = factory.openSession();
        // The transaction is opened before a slot is sought, so when all 100 slots are taken the
        // transaction is rolled back and the session closed before the exception is thrown.
        Transaction trans = session.beginTransaction();
        // 保存到池中
        // 内部会话
        InnerSession innerSession = new InnerSession(session, trans);
        synchronized (sessions) {
            // First-fit scan under the array lock, so two callers never get the same slot; the
            // returned index is the session number.
            for (int i = 0; i < sessions.length; i++) {
                if (sessions[i] == null) {
                    sessions[i] = innerSession;
                    return i;
                }
            }
        }
        trans.rollback();
        session.close();
        // 抛出找不到异常
        throw new NotFoundException("没有空闲位置");
    }

    /**
     * 根据序号取session
     *
     * @param sessionNum 序号<br>
     * @return session<br>
     */
    public org.hibernate.Session getSession(int sessionNum) {
        // No bounds or null check: a number outside 0..99 or an empty slot throws at runtime.
        return sessions[sessionNum].session;
    }

    /**
     * 一个内部类，用于保存会话以及事务两个属性<br>
     */
    private class InnerSession {
        public org.hibernate.Session session;
        public Transaction transaction;

        public InnerSession(org.hibernate.Session session, Transaction transaction) {
            super();
            this.session = session;
            this.transaction = transaction;
        }

    }

    /**
     * 取session<br>
     * 这里优先取线程上的session，如果线程上没有，按ThreadResource中记录的会话号从池中取<br>
     * 都没有时取当前session
     *
     * @return session<br>
     */
    public Session getSession() {
        // 优先从线程上取
        Session threadSession = tSession.get();
        // A thread-bound session wins over a pooled session number, which in turn wins over the
        // factory's current session.
        if (threadSession != null) {
            return threadSession;
        }
        // 如果线程上没有，看ThreadResource中是否有会话号，如果有，从SessionPool中取
        Integer sessionId = ThreadResource.SessionId.get();
        if (sessionId != null) {
            // 从pool中取session
            return getSession(sessionId);
        }
        // 都没有用getCurrentSession()方法取
        return factory.getCurrentSession();
    }
}
