/*
 * Keeps up to 100 open Hibernate sessions in numbered slots, each with its own transaction.
 * createSession returns the slot index, and callers pass that index to getSession,
 * createCallSession, commit or rollback. A slot can also record remote call sessions, each started
 * by posting a begin action to a URL. commit and rollback finish the local transaction first, then
 * send the same action to every recorded remote id, then close the session and free the slot. The
 * no-argument getSession uses a thread-level slot index when one is set, and otherwise falls back
 * to the factory's current session.
 */
package com.telvalia.transaction;

import com.af.plugins.RestTools;
import com.telvalia.ThreadResource;

import java.util.ArrayList;
import java.util.List;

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

    /**
     * A null entry marks a free slot, and the index is the id handed to callers. The array itself
     * is the lock for claiming and releasing slots.
     */
    private InnerSession[] sessions = new InnerSession[100];

    /**
     * Set by the constructor when Spring creates the bean, so getInstance returns null until then.
     */
    private static SessionPool instance;

    public static SessionPool getInstance() {
    	return instance;
    }

    private SessionPool() {
        instance = this;
    }

    /**
     * The session and transaction are opened before a slot is found; when all 100 slots are
     * taken they are rolled back and closed before the exception.
     */
    public int createSession() throws NotFoundException {
        Session session = factory.openSession();
        Transaction trans = session.beginTransaction();
        InnerSession innerSession = new InnerSession(session, trans);

        // Only the slot search is locked; opening the session and transaction happens outside the
        // lock.
        synchronized (sessions) {
            for (int i = 0; i < sessions.length; i++) {
                if (sessions[i] == null) {
                    sessions[i] = innerSession;
                    return i;
                }
            }
        }

        trans.rollback();
        session.close();
        throw new NotFoundException("没有空闲位置");
    }

    /**
     * i must be a slot returned by createSession and not yet committed or rolled back; a freed
     * slot gives a NullPointerException.
     */
    public int createCallSession(int i, String url) {
        return sessions[i].createCallSession(url);
    }

    public Session getSession(int i) {
        return sessions[i].session;
    }

    /**
     * Order is local commit first, then each remote call session in the order it was registered,
     * then close and release.
     */
    public void commit(int i) {
        InnerSession session = sessions[i];
        session.transaction.commit();
        session.commitAll();

        // 释放session
        synchronized (sessions) {
            // The slot is freed and its session closed only if every commit call returned; an
            // exception leaves it occupied.
            session.session.close();
            sessions[i] = null;
        }
    }

    public void rollback(int i) {
        InnerSession session = sessions[i];
        // Same order as commit: the local rollback happens before the remote rollbacks.
        session.transaction.rollback();
        session.rollbackAll();

        // 释放session
        synchronized (sessions) {
            session.session.close();
            sessions[i] = null;
        }
    }

    private class InnerSession {
        public Session session;
        public Transaction transaction;
        private List<CallSession> callSessions;

        public InnerSession(Session session, Transaction transaction) {
            this.callSessions = new ArrayList<>();
            this.session = session;
            this.transaction = transaction;
        }

        public int createCallSession(String url) {
            // The reply body is parsed as the remote id. A non-numeric reply throws
            // NumberFormatException before anything is recorded.
            String id = RestTools.post(url, "{action:'begin'}");
            int result = Integer.parseInt(id);
            CallSession callSession = new CallSession(url, result);
            callSessions.add(callSession);

            return result;
        }

        public void commitAll() {
            // Remote ids are posted one by one; an exception stops the loop, so later call
            // sessions are not sent the action.
            for (CallSession callSession : this.callSessions) {
                RestTools.post(callSession.url, "{action:'commit', id: " + callSession.id + "}");
            }
        }

        public void rollbackAll() {
            for (CallSession callSession : this.callSessions) {
                RestTools.post(callSession.url, "{action:'rollback', id: " + callSession.id + "}");
            }
        }
    }

    // 获取session：线程在事务中时取事务的session，否则取当前session
    public Session getSession() {
        Integer sessionId = ThreadResource.SessionId.get();
        // A non-null value is used directly as a slot index in this pool.
        if (sessionId != null) {
            // 是在事务中
            return getSession(sessionId);
        } else {
            return factory.getCurrentSession();
        }
    }

    private class CallSession {
        public String url;
        public int id;

        public CallSession(String url, int id) {
            this.url = url;
            this.id = id;
        }
    }
}
