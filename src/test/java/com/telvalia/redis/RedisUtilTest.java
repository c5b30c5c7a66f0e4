/*
 * Exercises the application's Redis service for plain values, expiry, renames, hashes and locks.
 * Locking creates extra keys named by appending -lock, or -field-lock for a hash field, so the
 * cleanup deletes those along with the test keys.
 */
package com.telvalia.redis;

import static org.junit.Assert.*;

import com.telvalia.ContextTest;
import com.telvalia.rs.mapper.WebException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.springframework.beans.factory.annotation.Autowired;

import redis.clients.jedis.Jedis;

// 通过程序的 RedisService bean 访问 Redis，键名唯一，结束时删除
public class RedisUtilTest extends ContextTest {
    @Autowired
    private RedisService redis;

    /**
     * JUnit makes a new instance for each test, so every test gets its own UUID prefix and cannot
     * see another test's keys.
     */
    private final String k = "t7test:" + UUID.randomUUID(), k2 = k + ":2", h = k + ":hash";

    @After
    public void clean() {
        redis.deleteList(new HashSet<String>(Arrays.asList(k, k2, h, k + "-lock", h + "-lock", h + "-a-lock")));
    }

    @Test
    public void valuesExpireRenameAndDelete() throws Exception {
        redis.set(k, "a");
        assertEquals("a", redis.get(k));
        // 已存在的键：加锁后带超时改写，改完释放锁
        redis.set(k, 12, 1);
        assertEquals("12", redis.get(k));
        assertFalse(redis.has(k + "-lock"));
        // Waits past the one-second timeout given to set above.
        Thread.sleep(1500);
        assertFalse(redis.has(k));

        redis.set(k, "b");
        redis.rename(k, k2);
        assertFalse(redis.has(k));
        assertEquals("b", redis.get(k2));
        redis.set(k, "c");
        redis.deleteList(new JSONArray().put(k).put(k2));
        assertFalse(redis.has(k) || redis.has(k2));
    }

    // 类路径上的redisConfig.json指定服务器（测试中为6380）
    @Test
    public void configFileChoosesServer() {
        redis.set(k, "cfg");
        try (Jedis jedis = new Jedis("localhost", 6380)) {
            jedis.auth("telvalia");
            assertEquals("cfg", jedis.get(k));
        }
    }

    @Test
    public void hashes() {
        // A second setHash merges into the hash: b is overwritten and a is kept.
        redis.setHash(h, new JSONObject().put("a", 1).put("b", "x"));
        redis.setHash(h, Collections.<String, Object>singletonMap("b", "y"));
        assertEquals(new JSONObject().put("a", 1).put("b", "y").toMap(), redis.getHash(h).toMap());
        redis.setHashKey(h, "c", 3);
        redis.setHashKey(h, "c", 4);
        // getHash with a field returns the stored value as an Integer, not as text.
        assertEquals(4, redis.getHash(h, "c"));
        redis.deleteHashKey(h, "c");
        assertTrue(redis.hasHashKey(h, "a") && !redis.hasHashKey(h, "c"));
    }

    @Test
    public void changeUnderLockIsRefusedWith505() {
        redis.set(k, "v");
        redis.setHash(h, new JSONObject().put("a", 1));
        assertTrue(redis.lock(k, 10));
        // A second lock on a key that is already held returns false.
        assertFalse(redis.lock(k, 10));
        redis.lock(h, 10);
        // Locks both the whole hash and its field a, so both hash writes below are refused.
        redis.hashLock(h, "a", 10);
        assertRefused(() -> redis.set(k, "w"));
        assertRefused(() -> redis.setHash(h, new JSONObject().put("a", 2)));
        assertRefused(() -> redis.setHashKey(h, "a", 2));
        // Refused writes leave the stored values untouched.
        assertEquals("v", redis.get(k));
        assertEquals(1, redis.getHash(h, "a"));

        redis.unLock(k);
        redis.set(k, "w");
        assertEquals("w", redis.get(k));
    }

    /**
     * Expects the change to throw a WebException whose response status is 505.
     */
    private static void assertRefused(ThrowingRunnable change) {
        assertEquals(505, assertThrows(WebException.class, change).getResponse().getStatus());
    }
}
