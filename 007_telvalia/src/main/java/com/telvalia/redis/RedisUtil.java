/*
 * Wraps one statically built Spring RedisTemplate for plain values, hashes and deletes, and guards
 * overwrites with a companion lock key. The static initializer reads host, port and an optional
 * password from a classpath redisConfig.json when present, then builds a pooled Jedis connection
 * factory and the template, so every instance shares them. A write to an existing key or hash
 * field first takes a lock through setIfAbsent, which runs a Lua SETNX-plus-EXPIRE script. It then
 * writes and deletes the lock. A write to a key that does not yet exist skips the lock.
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

/**
 * @ Description   :  redis操作工具类
 **/
@Component
public class RedisUtil {
    /**
     * Static, so every RedisUtil instance uses the one template set up in the static block.
     */
    private static RedisTemplate<String, Object> redisTemplate;


    private static final Logger log = Logger.getLogger(RedisUtil.class);

    /**
     * Returns true only when the script's SETNX created the key; the expiry is set inside the same
     * script, which Redis runs atomically, so a lock key is never left without a timeout.
     */
    private static RedisScript<Boolean> lockScript;

    static {
        // 加锁脚本，防止并发造成数据覆盖
        // 参数1：key
        // 参数2：value
        // 参数3：加锁释放自动解锁时长
        String newSetIfAbsentScriptStr = " if 1 == redis.call('setnx',KEYS[1],ARGV[1]) then redis.call('expire',KEYS[1],ARGV[2]) return 1; else return 0; end;";
        lockScript = new DefaultRedisScript<Boolean>(newSetIfAbsentScriptStr, Boolean.class);

        JSONObject redisConfigMap = null;
        // Checking the class loader stream first lets a missing file fall back to localhost:6379
        // instead of failing class initialisation.
        if (RedisUtil.class.getClassLoader().getResourceAsStream("redisConfig.json") != null) {
            redisConfigMap = JsonTools.readJsonFile("/redisConfig.json");
        }
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        poolConfig.setMaxIdle(200);               //最大空闲连接数
        poolConfig.setMaxTotal(1024);             //最大连接数
        poolConfig.setMaxWaitMillis(1000);        //最大建立连接等待时间
        poolConfig.setTestOnBorrow(true);         //在获取可用连接时，是否验证是否有效。
        poolConfig.setTestOnReturn(true);        //在使用对象后再将其返回给连接池时，是否验证对象是否有效。

        JedisConnectionFactory factory = new JedisConnectionFactory(poolConfig);
        if (redisConfigMap != null) {
            // With a config file, hostName and port are read with getString and getInt, which
            // throw if either is absent; only password is optional.
            factory.setHostName(redisConfigMap.getString("hostName"));
            if (redisConfigMap.has("password")) {
                // 有密码则设置密码
                factory.setPassword(redisConfigMap.getString("password"));
            }
            factory.setPort(redisConfigMap.getInt("port"));
        } else {
            // 默认本机
            factory.setHostName("127.0.0.1");
            factory.setPort(6379);
        }
        // afterPropertiesSet must run on the factory and then on the template because both are
        // built by hand here, outside Spring's own initialisation.
        factory.afterPropertiesSet();

        redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(factory);

        // Values use a to-string serializer and keys a String serializer; hash fields and hash
        // values are not configured, so opsForHash uses the template's default serializer.
        GenericToStringSerializer<Object> genericToStringSerializer = new GenericToStringSerializer<>(Object.class);
        redisTemplate.setValueSerializer(genericToStringSerializer);

        redisTemplate.setKeySerializer(new StringRedisSerializer());
        redisTemplate.afterPropertiesSet();
    }

    /**
     * key是否存在
     *
     * @param key
     * @return
     */
    public Boolean has(String key) {
        return redisTemplate.hasKey(key);
    }

    /**
     * set方法，默认永不过期
     *
     * @param key
     * @param value
     */
    public void set(String key, Object value) {
        set(key, value, -1L);
    }

    /**
     * set方法
     *
     * @param key
     * @param value      值
     * @param timeoutSec 过期时间，单位为秒
     */
    public void set(String key, Object value, long timeoutSec) {
        // 如果存在，说明在修改，尝试拿锁，失败则中断
        if (has(key)) {
            // The lock key is key + "-lock", held for 10 seconds, so "user" locks "user-lock". If
            // another writer holds it, the call fails at once with code 505 rather than waiting,
            // and the script's expiry frees a lock that is never unlocked.
            if (!lock(key, 10)) {
                log.error("修改失败，该数据受锁保护中。");
                throw new WebException(505, "修改失败，该数据受锁保护中。");
            }
            // -1 is the sentinel for no expiry; any other value is passed on as seconds.
            if (timeoutSec == -1L) {
                redisTemplate.opsForValue().set(key, value);
            } else {
                redisTemplate.opsForValue().set(key, value, timeoutSec, TimeUnit.SECONDS);
            }
            unLock(key);
            return;
        }
        if (timeoutSec == -1L) {
            redisTemplate.opsForValue().set(key, value);
        } else {
            redisTemplate.opsForValue().set(key, value, timeoutSec, TimeUnit.SECONDS);
        }
    }

    /**
     * 储存一个hash，默认永不过期
     *
     * @param hashKey
     * @param value
     */
    public void setHash(String hashKey, JSONObject value) {
        // toMap converts the JSON object, including nested objects and arrays, into Java maps and
        // lists before storing.
        setHash(hashKey, value.toMap());
    }

    /**
     * 储存一个hash，默认永不过期
     *
     * @param hashKey
     * @param value
     */
    public void setHash(String hashKey, Map<String, Object> value) {
        if (has(hashKey)) {
            if (!lock(hashKey, 10)) {
                log.error("修改失败，该数据受锁保护中。");
                throw new WebException(505, "修改失败，该数据受锁保护中。");
            }
            // putAll adds or overwrites only the given fields; fields already in the hash that are
            // absent from the map stay in place.
            redisTemplate.opsForHash().putAll(hashKey, value);
            unLock(hashKey);
            return;
        }
        redisTemplate.opsForHash().putAll(hashKey, value);
    }

    /**
     * 获取一个hash
     *
     * @param hashKey
     * @return
     */
    public JSONObject getHash(String hashKey) {
        // A missing hash yields an empty map and thus an empty JSON object.
        return new JSONObject(redisTemplate.opsForHash().entries(hashKey));
    }

    /**
     * 获取hash数据map中一个属性
     *
     * @param hashKey
     * @param key
     * @return
     */
    public Object getHash(String hashKey, String key) {
        return redisTemplate.opsForHash().get(hashKey, key);
    }

    /**
     * 设置字段
     *
     * @param hashKey
     * @param key
     * @param value
     */
    public void setHashKey(String hashKey, String key, Object value) {
        if (hasHashKey(hashKey, key)) {
            // The field lock key is hashKey-key-lock, so field "a" of hash "cfg" uses
            // "cfg-a-lock"; different fields lock independently, and none of them blocks on the
            // whole-hash lock "cfg-lock".
            if (!hashLock(hashKey, key, 10)) {
                log.error("修改失败，该数据受锁保护中。");
                throw new WebException(505, "修改失败，该数据受锁保护中。");
            }
            redisTemplate.opsForHash().put(hashKey, key, value);
            hashUnLock(hashKey, key);
            return;
        }

        redisTemplate.opsForHash().put(hashKey, key, value);
    }

    /**
     * 删除字段
     *
     * @param hashKey
     * @param key
     */
    public void deleteHashKey(String hashKey, String key) {
        redisTemplate.opsForHash().delete(hashKey, key);
    }

    /**
     * 是否存在字段
     *
     * @param hashKey
     * @param key
     * @return
     */
    public Boolean hasHashKey(String hashKey, String key) {
        return redisTemplate.opsForHash().hasKey(hashKey, key);
    }

    /**
     * 加锁
     *
     * @param key
     * @param timeoutSec
     * @return
     */
    public Boolean lock(String key, long timeoutSec) {
        // Returns false while the lock key exists, whoever set it.
        return setIfAbsent(key + "-lock", "lock", timeoutSec);
    }

    /**
     * 加锁
     *
     * @param hashKey
     * @param key
     * @param timeoutSec
     * @return
     */
    public Boolean hashLock(String hashKey, String key, long timeoutSec) {
        return setIfAbsent(hashKey + "-" + key + "-lock", "lock", timeoutSec);
    }

    /**
     * 解锁
     *
     * @param key
     */
    public void unLock(String key) {
        // Deletes the lock key without checking which caller set it.
        delete(key + "-lock");
    }

    /**
     * 解锁
     *
     * @param hashKey
     * @param key
     */
    public void hashUnLock(String hashKey, String key) {
        delete(hashKey + "-" + key + "-lock");
    }

    /**
     * 改名字
     *
     * @param oldKey
     * @param newKey
     */
    public void rename(String oldKey, String newKey) {
        redisTemplate.rename(oldKey, newKey);
    }

    /**
     * get方法
     *
     * @param key
     * @return
     */
    public Object get(String key) {
        return redisTemplate.opsForValue().get(key);
    }

    /**
     * delete方法，删除一个key
     *
     * @param key
     */
    public void delete(String key) {
        redisTemplate.delete(key);
    }

    /**
     * delete方法，批量删除key
     *
     * @param keys
     */
    public void deleteList(Set<String> keys) {
        redisTemplate.delete(keys);
    }

    /**
     * delete方法，批量删除key
     *
     * @param keys
     */
    public void deleteList(JSONArray keys) {
        // Copying into a HashSet drops duplicate names; getString throws on an element that is not
        // a string.
        Set<String> keySet = new HashSet<>(keys.length());
        for (int i = 0; i < keys.length(); i++) {
            keySet.add(keys.getString(i));
        }
        deleteList(keySet);
    }

    /**
     * delete方法，批量删除key
     *
     * @param keys
     */
    public void deleteList(JSONObject keys) {
        // Only the object's key names are deleted; its values are ignored.
        deleteList(keys.keySet());
    }

    public boolean setIfAbsent(String key, String value, long seconds) {
        List<String> keys = new ArrayList<>();
        keys.add(key);
        // The script gets the key as KEYS[1], the value as ARGV[1] and the seconds, as a string,
        // as ARGV[2]; true means the key was newly created.
        return redisTemplate.execute(lockScript, keys, value, String.valueOf(seconds));
    }
}
