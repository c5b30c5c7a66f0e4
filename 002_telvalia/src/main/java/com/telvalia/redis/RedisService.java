/*
 * Declares the contract for a key-value store: plain values with an optional timeout, and hash
 * entries written whole from a JSONObject or Map. Single hash fields can be read, set, tested or
 * removed. It also covers bulk deletion and a named lock that runs a RedisUtil.Runnable callback.
 */
package com.telvalia.redis;

import java.util.Map;

import org.json.JSONObject;

public interface RedisService {

    public void set(String key, Object value);

    public void set(String key, Object value, long timeout);

    public void setHash(String key, JSONObject hash);

    public void setHash(String key, Map<String, Object> hash, long timeout);

    public void setHash(String key, Map<String, Object> hash);

    public JSONObject getHash(String key);

    public Object getHash(String key, String hashKey);

    public void setHashKey(String key, String hashKey, Object obj);

    public void deleteHashKey(String key, String hashKey);

    public Boolean hasHashKey(String key, String hashKey);

    public Object get(String key);

    public void delete(String key);

    public void deleteList(Iterable<Object> list);

    public void deleteList(JSONObject hash);

    public void lock(String lock, RedisUtil.Runnable runnable);
}
