/*
 * Implements the cache contract with one RedisTemplate, built once in a static initializer and
 * shared by every instance. Connection settings come from redisConfig.json on the classpath, or
 * default to a local server. A write that would overwrite an existing key or hash field first
 * takes a companion lock key through setIfAbsent, then writes, then deletes the lock. Writes to
 * absent keys skip the lock. Locks are ordinary keys with a "-lock" suffix, created by a Lua
 * script so that setting and expiring happen as one step.
 */
package com.telvalia.redis;

import com.af.plugins.JsonTools;
import com.telvalia.rs.mapper.WebException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.core.script.RedisScript;
import org.springframework.data.redis.serializer.GenericToStringSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.stereotype.Component;

import redis.clients.jedis.JedisPoolConfig;

@Component
public class RedisUtil implements RedisService {

    /**
     * Static, so configuration happens once per class loader, and the Spring bean and any directly
     * created instance use the same template and pool.
     */
    private static RedisTemplate<String, Object> redisTemplate;

    private static Logger log = Logger.getLogger(RedisUtil.class);

    /**
     * Runs SETNX then EXPIRE inside one script, which Redis executes atomically, so a lock key
     * never exists without its timeout; returns 1 when the key was newly set and 0 when it already
     * existed.
     */
    private static String newSetIfAbsentScriptStr = " if 1 == redis.call('setnx',KEYS[1],ARGV[1]) then redis.call('expire',KEYS[1],ARGV[2]) return 1; else return 0; end;";
    private static RedisScript<Boolean> lockScript = new DefaultRedisScript<Boolean>(newSetIfAbsentScriptStr, Boolean.class);


    static {
        JSONObject redisConfigMap = null;
        // The file is optional; when present it must hold hostName and port, and password is
        // applied only if that key exists.
        if (RedisUtil.class.getClassLoader().getResourceAsStream("redisConfig.json") != null) {
            redisConfigMap = JsonTools.readJsonFile("/redisConfig.json");
        }
        // 配置工厂
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        // Pool limits: at most 1024 connections and 200 idle ones; callers wait up to one second
        // for a free connection, and each connection is validated on borrow and on return.
        poolConfig.setMaxIdle(200);
        poolConfig.setMaxTotal(1024);
        poolConfig.setMaxWaitMillis(1000L);
        poolConfig.setTestOnBorrow(true);
        poolConfig.setTestOnReturn(true);
        // 根据配置工厂配置连接池
        JedisConnectionFactory factory = new JedisConnectionFactory(poolConfig);
        if (redisConfigMap != null) {
            factory.setHostName(redisConfigMap.getString("hostName"));
            if (redisConfigMap.has("password")) {
                factory.setPassword(redisConfigMap.getString("password"));
            }
            factory.setPort(redisConfigMap.getInt("port"));
        } else {
            factory.setHostName("127.0.0.1");
            factory.setPort(6379);
        }
        // The factory and template are built by hand rather than as container beans, so their
        // initialization callbacks must be invoked here before use.
        factory.afterPropertiesSet();
        // 连接池的基本参数配置到redisTemplate
        redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(factory);
        // Values are stored as their string form and keys as plain strings; hash fields and hash
        // values get no serializer here and fall back to the template default.
        GenericToStringSerializer<Object> genericToStringSerializer = new GenericToStringSerializer(Object.class);
        redisTemplate.setValueSerializer(genericToStringSerializer);
        redisTemplate.setKeySerializer(new StringRedisSerializer());
        redisTemplate.afterPropertiesSet();
    }


    @Override
    public Boolean has(String key) {
        return redisTemplate.hasKey(key);
    }

    @Override
    public void set(String key, Object value) {
        // -1 is the value the three-argument set reads as no expiry.
        this.set(key, value, -1L);
    }

    @Override
    public void set(String key, Object value, long timeoutSec) {
        // Only an existing key is guarded. For example, set("user", v, 60) on a present key
        // creates "user-lock" for 10 seconds, writes with a 60-second expiry, then deletes
        // "user-lock"; if "user-lock" already exists, the write is refused with a 505
        // WebException.
        if (this.has(key)) {
            if (this.lock(key, 10L)) {
                if (timeoutSec == -1) {
                    redisTemplate.opsForValue().set(key, value);
                } else {
                    redisTemplate.opsForValue().set(key, value, timeoutSec, TimeUnit.SECONDS);
                }
                this.unLock(key);
            } else {
                log.error("修改失败，该数据受锁保护中。");
                throw new WebException(505, "修改失败，该数据受锁保护中。");
            }
        } else {
            if (timeoutSec == -1) {
                redisTemplate.opsForValue().set(key, value);
            } else {
                redisTemplate.opsForValue().set(key, value, timeoutSec, TimeUnit.SECONDS);
            }
        }
    }

    @Override
    public void setHash(String hashKey, JSONObject value) {
        // Converts the JSON object to a Map, with nested objects and arrays becoming maps and
        // lists, and reuses the Map overload's locking.
        this.setHash(hashKey, value.toMap());
    }

    @Override
    public void setHash(String hashKey, Map<String, Object> value) {
        if (this.has(hashKey)) {
            if (this.lock(hashKey, 10L)) {
                redisTemplate.opsForHash().putAll(hashKey, value);
                this.unLock(hashKey);
            } else {
                log.error("修改失败，该数据受锁保护中。");
                throw new WebException(505, "修改失败，该数据受锁保护中。");
            }
        } else {
            redisTemplate.opsForHash().putAll(hashKey, value);
        }
    }

    @Override
    public JSONObject getHash(String hashKey) {
        return new JSONObject(redisTemplate.opsForHash().entries(hashKey));
    }

    @Override
    public Object getHash(String hashKey, String key) {
        return redisTemplate.opsForHash().get(hashKey, key);
    }

    @Override
    public void setHashKey(String hashKey, String key, Object value) {
        // Locks per field, not per hash, so writers to different fields of one hash do not block
        // each other.
        if (this.hasHashKey(hashKey, key)) {
            if (this.hashLock(hashKey, key, 10L)) {
                redisTemplate.opsForHash().put(hashKey, key, value);
                this.hashUnLock(hashKey, key);
            } else {
                log.error("修改失败，该数据受锁保护中。");
                throw new WebException(505, "修改失败，该数据受锁保护中。");
            }
        } else {
            redisTemplate.opsForHash().put(hashKey, key, value);
        }
    }

    @Override
    public void deleteHashKey(String hashKey, String key) {
        redisTemplate.opsForHash().delete(hashKey, key);
    }

    @Override
    public Boolean hasHashKey(String hashKey, String key) {
        return redisTemplate.opsForHash().hasKey(hashKey, key);
    }

    @Override
    public Boolean lock(String key, long timeoutSec) {
        // For example, lock("order", 10) sets "order-lock" to "lock" for 10 seconds and returns
        // false if that key already exists.
        return this.setIfAbsent(key + "-lock", "lock", timeoutSec);
    }

    @Override
    public Boolean hashLock(String hashKey, String key, long timeoutSec) {
        // hashLock("user", "name", 10) uses the key "user-name-lock", the same key hashUnLock
        // deletes.
        return this.setIfAbsent(hashKey + "-" + key + "-lock", "lock", timeoutSec);
    }

    @Override
    public void unLock(String key) {
        this.delete(key + "-lock");
    }

    @Override
    public void hashUnLock(String hashKey, String key) {
        this.delete(hashKey + "-" + key + "-lock");
    }

    @Override
    public void rename(String oldKey, String newKey) {
        redisTemplate.rename(oldKey, newKey);
    }

    @Override
    public Object get(String key) {
        return redisTemplate.opsForValue().get(key);
    }

    @Override
    public void delete(String key) {
        redisTemplate.delete(key);
    }

    @Override
    public void deleteList(Set<String> keys) {
        redisTemplate.delete(keys);
    }

    @Override
    public void deleteList(JSONArray keys) {
        // Each element is read as a string; duplicates collapse in the set before the single batch
        // delete.
        Set<String> keySet = new HashSet<>(keys.length());
        for (int i = 0; i < keys.length(); i++) {
            keySet.add(keys.getString(i));
        }
        this.deleteList(keySet);
    }

    @Override
    public void deleteList(JSONObject keys) {
        // Deletes the keys named by the object's property names; the property values are ignored.
        this.deleteList(keys.keySet());
    }

    public boolean setIfAbsent(String key, String value, long seconds) {
        List<String> keys = new ArrayList<>();
        keys.add(key);
        return redisTemplate.execute(lockScript, keys, value, String.valueOf(seconds));
    }

}
