/*
 * Declares a key-value cache contract over Redis. It covers plain values with optional expiry,
 * hashes as a whole or per field, batch deletes, renames, and advisory locks that writers check
 * before overwriting existing data.
 */
package com.telvalia.redis;

import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * redis 服务
 */
public interface RedisService {

    Boolean has(String key);

    void set(String key, Object value);

    void set(String key, Object value, long timeoutSec);

    void setHash(String hashKey, JSONObject value);

    void setHash(String hashKey, Map<String, Object> value);

    JSONObject getHash(String hashKey);

    Object getHash(String hashKey, String key);

    void setHashKey(String hashKey, String key, Object value);

    void deleteHashKey(String hashKey, String key);

    Boolean hasHashKey(String hashKey, String key);

    Object get(String key);

    void delete(String key);

    void deleteList(Set<String> keys);

    void deleteList(JSONArray keys);

    void deleteList(JSONObject keys);

    /**
     * Returns true only when the lock was newly taken; the lock expires after timeoutSec seconds
     * if it is never released.
     */
    Boolean lock(String key, long timeoutSec);

    Boolean hashLock(String hashKey, String key, long timeoutSec);

    void unLock(String key);

    void hashUnLock(String hashKey, String key);

    void rename(String oldKey, String newKey);

}
