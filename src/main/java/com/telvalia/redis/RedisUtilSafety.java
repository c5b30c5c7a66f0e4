package com.telvalia.redis;

import com.af.plugins.JsonTools;
import com.telvalia.redis.thread_safety.Service;
import com.telvalia.util.StringUtil;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.ZSetOperations;
import org.springframework.stereotype.Component;

import redis.clients.jedis.JedisPoolConfig;

/**
 * @DESCRIPTION : Redis工具类，线程安全版本
 **/
@Component
public class RedisUtilSafety {

    //redis工具类，以string形式传递参数
    //除批量zAdd外，各方法都先按key加锁，操作完成后再释放锁

    /**
     * 访问redis服务器
     */
    private StringRedisTemplate redisTemplate;
    /**
     * 缓存配置map
     */
    private JSONObject redisConfigMap;

    private Service service;

    /**
     * The constructor reads the pool and connection settings from /redisConfig.json when that
     * resource is found, and otherwise falls back to a default JedisPoolConfig and a connection
     * factory with the library's default host and port.
     */
    public RedisUtilSafety() {
        this.service = new Service();
        // The file is read only when the resource lookup returns a stream, so a missing file
        // leaves redisConfigMap null and skips all configuration below.
        if (RedisUtilSafety.class.getClassLoader().getResourceAsStream("redisConfig.json") != null) {
            redisConfigMap = JsonTools.readJsonFile("/redisConfig.json");
        }
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        // This default factory is used only when no config was loaded; the branch below replaces
        // it so the pool settings are applied to the factory that is actually kept.
        JedisConnectionFactory redisConnectionFactory = new JedisConnectionFactory(poolConfig);
        if (redisConfigMap != null) {
            // org.json getInt and getString throw JSONException when a key is absent or not
            // convertible, so maxIdle, maxTotal, maxWaitMillis, hostName and port must all be
            // present in the file.
            poolConfig.setMaxIdle(redisConfigMap.getInt("maxIdle"));
            poolConfig.setMaxTotal(redisConfigMap.getInt("maxTotal"));
            poolConfig.setMaxWaitMillis(redisConfigMap.getInt("maxWaitMillis"));
            // Each connection is validated when it is borrowed from the pool, so a dead pooled
            // connection is not handed to a command.
            poolConfig.setTestOnBorrow(true);
            // A new factory is built so that it is constructed with the poolConfig after its
            // limits have been set.
            redisConnectionFactory = new JedisConnectionFactory(poolConfig);
            redisConnectionFactory.setHostName(redisConfigMap.getString("hostName"));
            // The password is optional; without the key no password is set on the factory.
            if (redisConfigMap.has("password")) {
                redisConnectionFactory.setPassword(redisConfigMap.getString("password"));
            }
            redisConnectionFactory.setPort(redisConfigMap.getInt("port"));
        }
        redisConnectionFactory.afterPropertiesSet();
        // Every method below goes through this single template, so the connection settings chosen
        // above apply to all operations.
        redisTemplate = new StringRedisTemplate(redisConnectionFactory);
    }

    /**
     * Replaces the template built in the constructor; later calls use the new template, while the
     * lock service stays the same.
     */
    public void setRedisTemplate(StringRedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    /*********************** 键值对应的Key相关操作方法 ***********************/

    /**
     * 删除key,cc入参
     *
     * @param key cc入参
     */
    public void delete(String key) {
        // Every locked method follows the same order: take the lock for the key, run one Redis
        // command, then release it with the value returned by getlock. The release has to receive
        // the same key and lock value that were used to acquire it.
        String lock = service.getlock(key);
        try {
            redisTemplate.delete(key);
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 批量删除key,cc入参
     *
     * @param keys cc入参
     */
    public void delete(JSONArray keys) {
        // The whole JSONArray is passed to the lock service as a single lock argument, and the
        // same array must be passed on release.
        String lock = service.getlock(keys);
        try {
            List<String> collection = StringUtil.jsonArrayToList(keys);
            redisTemplate.delete(collection);
        } finally {
            service.dellock(keys, lock);
        }
    }

    /**
     * 序列化给定key，cc入参
     *
     * @param key key
     * @return string
     */
    public String dump(String key) {
        String lock = service.getlock(key);
        try {
            // The serialized bytes returned by DUMP are converted to a String before they are returned
            // to the caller.
            return StringUtil.bytesToString(redisTemplate.dump(key));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 判断key是否存在,cc入参
     *
     * @param key key
     * @return String
     */
    public String hasKey(String key) {
        String lock = service.getlock(key);
        try {
            // String.valueOf turns the Boolean result into "true" or "false", or into "null" when the
            // template returns null.
            return String.valueOf(redisTemplate.hasKey(key));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 查找所有符合给定模式的key，cc入参
     *
     * @param pattern pattern
     * @return JSONArray
     */
    public JSONArray keys(String pattern) {
        // The lock is taken on the pattern string itself, not on the keys that match it.
        String lock = service.getlock(pattern);
        try {
            // requireNonNull throws NullPointerException if the template returns null instead of a
            // set.
            return StringUtil.setToJSONArray(Objects.requireNonNull(redisTemplate.keys(pattern)));
        } finally {
            service.dellock(pattern, lock);
        }
    }

    /**
     * 将当前数据库的key移动到给定数据库db中,cc入参
     *
     * @return string
     */
    public String move(String key, String dbIndex) {
        String lock = service.getlock(key);
        try {
            // dbIndex must parse as an int; otherwise Integer.valueOf throws NumberFormatException
            // before the command is sent; the lock is still released in finally.
            return String.valueOf(redisTemplate.move(key, Integer.valueOf(dbIndex)));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 移除key的过期时间，key将持久保持，cc入参
     *
     * @return boolean
     */
    public String persist(String key) {
        String lock = service.getlock(key);
        try {
            return String.valueOf(redisTemplate.persist(key));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 修改key的名称
     *
     * @param oldKey cc入参
     * @param newKey cc入参
     */
    public void rename(String oldKey, String newKey) {
        // Only oldKey is locked; newKey is not locked, even though it is overwritten if it exists.
        String lock = service.getlock(oldKey);
        try {
            redisTemplate.rename(oldKey, newKey);
        } finally {
            service.dellock(oldKey, lock);
        }
    }

    /**
     * 仅当newKey不存在时，将oldKey改为newKey,cc入参
     *
     * @param oldKey oldKey
     * @param newKey newKey
     * @return boolean
     */
    public String renameIfAbsent(String oldKey, String newKey) {
        // 当OldKey存在且NewKey不存在时才能修改成功
        String lock = service.getlock(oldKey);
        try {
            // The result is "true" only when newKey was absent and the rename happened. As with
            // rename, only oldKey is locked.
            return String.valueOf(redisTemplate.renameIfAbsent(oldKey, newKey));
        } finally {
            service.dellock(oldKey, lock);
        }
    }

    /**
     * 返回 key 所储存的值的类型,cc入参
     *
     * @return String
     */
    public String type(String key) {
        String lock = service.getlock(key);
        try {
            // The Redis DataType enum is turned into its string form, so a missing key gives the NONE
            // value.
            return String.valueOf(redisTemplate.type(key));
        } finally {
            service.dellock(key, lock);
        }
    }


    /*********************** 普通String类型的数据处理 ***********************/

    /**
     * 设置指定 key 的值,cc入参
     *
     * @param key   key
     * @param value value
     */
    public void set(String key, String value) {
        String lock = service.getlock(key);
        try {
            redisTemplate.opsForValue().set(key, value);
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 获取指定 key 的值,cc入参
     *
     * @param key key
     * @return String
     */
    public String get(String key) {
        String lock = service.getlock(key);
        try {
            // Returns null when the key does not exist.
            return redisTemplate.opsForValue().get(key);
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 返回 key 中字符串值的子字符，cc入参
     *
     * @return String
     */
    public String getRange(String key, String start, String end) {
        String lock = service.getlock(key);
        try {
            // start and end are inclusive byte offsets, and negative values count from the end of the
            // string. For the value "hello", start "0" and end "1" give "he".
            return redisTemplate.opsForValue().get(key, Long.valueOf(start), Long.valueOf(end));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 将给定 key 的值设为 value ，并返回 key 的旧值(old value)，cc入参
     *
     * @return String
     */
    public String getAndSet(String key, String value) {
        String lock = service.getlock(key);
        try {
            // Returns the previous value, or null when the key did not exist before the set.
            return redisTemplate.opsForValue().getAndSet(key, value);
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 批量获取多个key的值
     *
     * @param jsonArray key列表
     * @return String
     */
    public String multiGet(JSONArray jsonArray) {
        // The whole key array is used as the lock argument, just as in the batch delete above.
        String lock = service.getlock(jsonArray);
        try {
            // The list is returned as its toString form, such as "[a, null]", where a missing key
            // appears as null in its position.
            return String.valueOf(redisTemplate.opsForValue().multiGet(StringUtil.jsonArrayToList(jsonArray)));
        } finally {
            service.dellock(jsonArray, lock);
        }
    }

    /**
     * 仅当key不存在时，设置key的值,cc入参
     *
     * @param key   key
     * @param value value
     * @return String
     */
    public String setIfAbsent(String key, String value) {
        String lock = service.getlock(key);
        try {
            // Returns "true" only when this call created the key.
            return String.valueOf(redisTemplate.opsForValue().setIfAbsent(key, value));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 获取key所储存的字符串值的长度，cc入参
     *
     * @return String
     */
    public String size(String key) {
        String lock = service.getlock(key);
        try {
            // Returns the length of the stored string, which is "0" for a missing key.
            return String.valueOf(redisTemplate.opsForValue().size(key));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 将 key 所储存的值加上给定的增量值（increment）
     *
     * @param key       key
     * @param increment increment
     * @return String
     */
    public String incrBy(String key, String increment) {
        String lock = service.getlock(key);
        try {
            // increment must parse as a long. For example, a stored "5" with increment "3" gives "8",
            // and a missing key starts from 0.
            return String.valueOf(redisTemplate.opsForValue().increment(key, Long.valueOf(increment)));
        } finally {
            service.dellock(key, lock);
        }
    }


    /**
     * 如果 key 已经存在并且是一个字符串， append_key命令将指定的 value追加到该key原来值（value）的末尾
     *
     * @param key   key
     * @param value value
     * @return String
     */
    public String append(String key, String value) {
        String lock = service.getlock(key);
        try {
            // Returns the length of the string after the append; a missing key is created with just
            // the value.
            return String.valueOf(redisTemplate.opsForValue().append(key, value));
        } finally {
            service.dellock(key, lock);
        }
    }

    /*********************** Hash类型的数据处理(13个方法) ***********************/

    /**
     * 获取存储在哈希表中指定字段的值,cc入参
     *
     * @param key   key
     * @param field field
     * @return String
     */
    public String hGet(String key, String field) {
        String lock = service.getlock(key);
        try {
            // A missing field or key yields the text "null", not a null reference.
            return String.valueOf(redisTemplate.opsForHash().get(key, field));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 获取哈希里所有的字段和值,cc入参
     * 这里需要将 Map<Object,Object>装换为 JSONObject<String,Object>
     *
     * @param key key
     * @return JSONObject
     */
    public JSONObject hGetAll(String key) {
        String lock = service.getlock(key);
        try {
            // The entries map is converted to a JSONObject; an empty or missing hash gives an empty
            // object.
            return StringUtil.mapToJsonObject(redisTemplate.opsForHash().entries(key));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 获取哈希表中一个或多个给定字段(field)的值
     *
     * @param key   key
     * @param field field
     * @return JSONArray
     */
    public JSONArray hMultiGet(String key, JSONArray field) {
        String lock = service.getlock(key);
        try {
            // The returned values follow the order of the requested fields, with null for fields that
            // do not exist.
            return StringUtil.listToJsonArray(redisTemplate.opsForHash().multiGet(key, StringUtil.jsonArrayToLists(field)));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 将哈希表中的字段field的值设为value,cc入参
     *
     * @param key     key
     * @param hashKey hashKey
     * @param value   value
     */
    public void hPut(String key, String hashKey, String value) {
        String lock = service.getlock(key);
        try {
            redisTemplate.opsForHash().put(key, hashKey, value);
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 同时将多个field-value(域-值)对设置到哈希表 key 中,cc入参
     * 将JSONobject中的元素全部添加到Map<Object,Object>中
     *
     * @param key    key
     * @param object object
     */
    public void hPutAll(String key, JSONObject object) {
        String lock = service.getlock(key);
        try {
            // All fields from the JSONObject are written in one command under a single lock.
            redisTemplate.opsForHash().putAll(key, StringUtil.jsonObjectToMap(object));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 仅当field不存在时，将哈希表中field的值为value,cc入参
     *
     * @param key     key
     * @param hashKey hashKey
     * @param value   value
     * @return boolean
     */
    public String hPutIfAbsent(String key, String hashKey, String value) {
        String lock = service.getlock(key);
        try {
            // Returns "true" only when the field was absent and has now been written.
            return String.valueOf(redisTemplate.opsForHash().putIfAbsent(key, hashKey, value));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 删除一个或多个哈希表字段
     *
     * @param key    key
     * @param fields fields
     * @return String
     */
    public String hDelete(String key, Object... fields) {
        String lock = service.getlock(key);
        try {
            // Returns the number of fields actually removed; fields that do not exist are not counted.
            return String.valueOf(redisTemplate.opsForHash().delete(key, fields));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 查看哈希表 key 中，指定的字段是否存在,cc入参
     *
     * @param key   key
     * @param field field
     * @return boolean
     */
    public String hExists(String key, String field) {
        String lock = service.getlock(key);
        try {
            return String.valueOf(redisTemplate.opsForHash().hasKey(key, field));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 为哈希表中的字段值加上指定增量值,cc入参
     *
     * @param key       key
     * @param field     field
     * @param increment increment
     * @return String
     */
    public String hIncrBy(String key, String field, String increment) {
        String lock = service.getlock(key);
        try {
            // increment must parse as a long. For example, a field holding "10" with increment "-4"
            // gives "6".
            return String.valueOf(redisTemplate.opsForHash().increment(key, field, Long.valueOf(increment)));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 为哈希表中的字段值加上指定浮点数增量值,cc入参
     *
     * @param key   key
     * @param field field
     * @param delta delta
     * @return String
     */
    public String hIncrByFloat(String key, Object field, String delta) {
        String lock = service.getlock(key);
        try {
            // delta is parsed as a double. For example, "1.5" added to a field holding "2" gives
            // "3.5".
            return String.valueOf(redisTemplate.opsForHash().increment(key, field, Double.valueOf(delta)));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 获取哈希表所有字段,cc入参
     *
     * @param key key
     * @return JSONArray
     */
    public JSONArray hKeys(String key) {
        String lock = service.getlock(key);
        try {
            // The hash field names are returned as a JSONArray, which is empty for a missing key.
            return StringUtil.setToJSONArray(redisTemplate.opsForHash().keys(key));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 获取哈希表中字段的数量
     *
     * @return String
     */
    public String hSize(String key) {
        String lock = service.getlock(key);
        try {
            // The count is "0" when the key does not exist.
            return String.valueOf(redisTemplate.opsForHash().size(key));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 获取哈希表中所有值,cc入参
     *
     * @param key key
     * @return JSONArray
     */
    public JSONArray hValues(String key) {
        String lock = service.getlock(key);
        try {
            return StringUtil.listToJsonArray(redisTemplate.opsForHash().values(key));
        } finally {
            service.dellock(key, lock);
        }
    }

    /*********************** List类型的数据处理 ***********************/

    /**
     * 通过索引获取列表中的元素,cc入参
     *
     * @param key   key
     * @param index index
     * @return string
     */
    public String lIndex(String key, String index) {
        String lock = service.getlock(key);
        try {
            // Negative indexes count from the tail, so "-1" is the last element. An index outside the
            // list returns null.
            return redisTemplate.opsForList().index(key, Long.valueOf(index));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 获取列表指定范围内的元素,cc入参
     *
     * @param start 开始位置, 0是开始位置
     * @param end   结束位置, -1返回所有
     * @return JSONArray
     */
    public JSONArray lRange(String key, String start, String end) {
        String lock = service.getlock(key);
        try {
            // The returned JSONArray holds one entry per element of the range. start "0" and end "-1"
            // cover the full list.
            return StringUtil.listToJsonArray(Collections.unmodifiableList(redisTemplate.opsForList().range(key, Long.valueOf(start), Long.valueOf(end))));
        } finally {
            service.dellock(key, lock);
        }
    }


    /**
     * 存储在list头部,cc入参
     *
     * @param key   key
     * @param value value
     * @return string
     */
    public String lLeftPush(String key, String value) {
        String lock = service.getlock(key);
        try {
            // Returns the new length of the list as text.
            return String.valueOf(redisTemplate.opsForList().leftPush(key, value));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 当list存在的时候才加入（当headKey不存在时无作用）
     *
     * @param key   key
     * @param value value
     * @return String
     */
    public String lLeftPushIfPresent(String key, String value) {
        String lock = service.getlock(key);
        try {
            // Returns "0" when the list does not exist, and in that case nothing is created.
            return String.valueOf(redisTemplate.opsForList().leftPushIfPresent(key, value));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 结合leftPush使用 如果pivot存在，再在pivot前面添加访问
     * 插入cc入参 pivot 值的前面或者后面,cc入参
     *
     * @param key   key
     * @param pivot pivot
     * @param value value
     * @return string
     */
    public String lLeftPush(String key, String pivot, String value) {
        String lock = service.getlock(key);
        try {
            // Inserts value before the first element equal to pivot. The result is "-1" when pivot is
            // not found and "0" when the key is missing.
            return String.valueOf(redisTemplate.opsForList().leftPush(key, pivot, value));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 存储在list尾部
     *
     * @param key   key
     * @param value value
     * @return String
     */
    public String lRightPush(String key, String value) {
        String lock = service.getlock(key);
        try {
            return String.valueOf(redisTemplate.opsForList().rightPush(key, value));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 当list存在的时候才加入
     *
     * @param key   key
     * @param value value
     * @return String
     */
    public String lRightPushIfPresent(String key, String value) {
        String lock = service.getlock(key);
        try {
            // Returns "0" when the list does not exist, and in that case nothing is created.
            return String.valueOf(redisTemplate.opsForList().rightPushIfPresent(key, value));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 如果pivot存在,再pivot后面添加
     * 插入 value 值的前面或者后面,cc入参
     *
     * @param key   key
     * @param pivot pivot
     * @param value value
     * @return string
     */
    public String lRightPush(String key, String pivot, String value) {
        String lock = service.getlock(key);
        try {
            // Inserts value after the first element equal to pivot. The result is "-1" when pivot is
            // not found.
            return String.valueOf(redisTemplate.opsForList().rightPush(key, pivot, value));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 通过索引设置列表元素的值,cc入参
     *
     * @param key   key
     * @param index index
     * @param value value
     */
    public void lSet(String key, String index, String value) {
        String lock = service.getlock(key);
        try {
            // index must parse as a long. Redis rejects an index outside the list with an error.
            redisTemplate.opsForList().set(key, Long.valueOf(index), value);
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 移出并获取列表的第一个元素,cc出口
     *
     * @param key key
     * @return string
     */
    public String lLeftPop(String key) {
        String lock = service.getlock(key);
        try {
            // Returns null when the list is empty or missing.
            return redisTemplate.opsForList().leftPop(key);
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 移除并获取列表最后一个元素,cc出口
     *
     * @param key key
     * @return String
     */
    public String lRightPop(String key) {
        String lock = service.getlock(key);
        try {
            return redisTemplate.opsForList().rightPop(key);
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 查询key最后一个元素放入targetKey中并返回该元素
     *
     * @return String
     */
    public String lRightPopAndLeftPush(String sourceKey, String destinationKey) {

        String lock = service.getlock(sourceKey);
        try {
            // Only sourceKey is locked; destinationKey is not, even when it names a different list.
            return redisTemplate.opsForList().rightPopAndLeftPush(sourceKey, destinationKey);
        } finally {
            service.dellock(sourceKey, lock);
        }
    }

    /**
     * 移除列表元素
     *
     * @param key   key
     * @param index index
     * @param value value
     * @return String
     */
    public String lRemove(String key, String index, String value) {
        String lock = service.getlock(key);
        try {
            // index is the count argument of LREM: a positive count removes matches from the head, a
            // negative count removes them from the tail, and "0" removes all matches. The result is
            // the number of elements removed.
            return String.valueOf(redisTemplate.opsForList().remove(key, Long.valueOf(index), value));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 剪除列表不在范围内的元素,cc入参
     *
     * @param key   key
     * @param start start
     * @param end   end
     */
    public void lTrim(String key, String start, String end) {
        String lock = service.getlock(key);
        try {
            // Keeps only the elements from start to end inclusive. For example, start "0" and end "2"
            // keep the first three elements.
            redisTemplate.opsForList().trim(key, Long.valueOf(start), Long.valueOf(end));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 获取列表长度,cc入参
     *
     * @param key key
     * @return String
     */
    public String lLen(String key) {
        String lock = service.getlock(key);
        try {
            return String.valueOf(redisTemplate.opsForList().size(key));
        } finally {
            service.dellock(key, lock);
        }
    }

    /*********************** 无重复的set类型的数据处理 (21个方法) ***********************/

    /**
     * 添加元素,cc入参
     *
     * @param key    key
     * @param values values
     * @return String
     */
    public String sAdd(String key, String... values) {
        String lock = service.getlock(key);
        try {
            // Returns the number of newly added members; members already in the set are not counted.
            return String.valueOf(redisTemplate.opsForSet().add(key, values));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 删除集合中值等于value的元素
     *
     * @param key    key
     * @param values values
     * @return string
     */
    public String sRemove(String key, Object... values) {
        String lock = service.getlock(key);
        try {
            // Returns the number of members that were actually removed.
            return String.valueOf(redisTemplate.opsForSet().remove(key, values));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 移除并返回集合的一个随机元素,cc出口
     *
     * @return String
     */
    public String sPop(String key) {
        String lock = service.getlock(key);
        try {
            // Returns null when the set is empty or missing.
            return redisTemplate.opsForSet().pop(key);
        } finally {
            service.dellock(key, lock);
        }
    }


    /**
     * 将 member 元素从 sourceKey 集合移动到 destinationKey 集合,cc入参
     *
     * @param key     key
     * @param value   value
     * @param destKey destKey
     * @return String
     */
    public String sMove(String key, String value, String destKey) {
        String lock = service.getlock(key);
        try {
            // Only the source set is locked; destKey is not locked.
            return String.valueOf(redisTemplate.opsForSet().move(key, value, destKey));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 获取集合的大小
     *
     * @return String
     */
    public String sSize(String key) {
        String lock = service.getlock(key);
        try {
            return String.valueOf(redisTemplate.opsForSet().size(key));
        } finally {
            service.dellock(key, lock);
        }
    }


    /**
     * 判断集合是否包含value
     *
     * @param key   key
     * @param value 要判断的value
     * @return String
     */
    public String sIsMember(String key, Object value) {
        String lock = service.getlock(key);
        try {
            return String.valueOf(redisTemplate.opsForSet().isMember(key, value));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 获取两个集合的交集,cc入参
     *
     * @param key      key 其中一个集合
     * @param otherKey otherKey 另一个集合
     * @return JSONArray
     */
    public JSONArray sIntersect(String key, String otherKey) {
        String lock = service.getlock(key);
        try {
            // Only key is locked, not otherKey. An empty result gives an empty array.
            return StringUtil.setToJSONArray(Objects.requireNonNull(redisTemplate.opsForSet().intersect(key, otherKey)));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 获取key集合与多个集合的交集,cc入参
     *
     * @param key       key 其中一个集合
     * @param otherKeys otherKeys 其他集合
     * @return JSONArray
     */
    public JSONArray sIntersect(String key, JSONArray otherKeys) {
        String lock = service.getlock(key);
        try {
            // Only the first key is locked, not the keys in otherKeys.
            return StringUtil.setToJSONArray(Objects.requireNonNull(redisTemplate.opsForSet().intersect(key, StringUtil.jsonArrayToList(otherKeys))));
        } finally {
            service.dellock(key, lock);
        }
    }


    /**
     * key集合与otherKey集合的交集存储到destKey集合中,cc入参
     *
     * @param key      key
     * @param otherKey otherKey
     * @param destKey  destKey
     * @return String
     */
    public String sIntersectAndStore(String key, String otherKey, String destKey) {
        String lock = service.getlock(key);
        try {
            // destKey is overwritten with the result, and the returned value is the size of the stored
            // set. Only key is locked.
            return String.valueOf(redisTemplate.opsForSet().intersectAndStore(key, otherKey, destKey));
        } finally {
            service.dellock(key, lock);
        }
    }


    /**
     * key集合与多个集合的交集存储到destKey集合中,cc入参
     *
     * @param key       key
     * @param otherKeys otherKeys
     * @param destKey   destKey
     * @return String
     */
    public String sIntersectAndStore(String key, JSONArray otherKeys, String destKey) {
        String lock = service.getlock(key);
        try {
            return String.valueOf(redisTemplate.opsForSet().intersectAndStore(key, StringUtil.jsonArrayToList(otherKeys), destKey));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 获取两个集合的并集,cc入参
     *
     * @param key       key 其中一个集合
     * @param otherKeys otherKeys 另一个集合
     * @return JSONArray
     */
    public JSONArray sUnion(String key, String otherKeys) {
        String lock = service.getlock(key);
        try {
            // Only key is locked, not the other set.
            return StringUtil.setToJSONArray(Objects.requireNonNull(redisTemplate.opsForSet().union(key, otherKeys)));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 获取key集合与多个集合的并集,cc入参
     *
     * @param key       key 其中一个集合
     * @param otherKeys otherKeys 其他集合
     * @return JSONArray
     */
    public JSONArray sUnion(String key, JSONArray otherKeys) {
        String lock = service.getlock(key);
        try {
            return StringUtil.setToJSONArray(Objects.requireNonNull(redisTemplate.opsForSet().union(key, StringUtil.jsonArrayToList(otherKeys))));
        } finally {
            service.dellock(key, lock);
        }
    }


    /**
     * 将两个集合的并集存储到destKey集合中,cc入参
     *
     * @param key      key
     * @param otherKey otherKeys
     * @param destKey  destKey
     * @return String
     */
    public String sUnionAndStore(String key, String otherKey, String destKey) {
        String lock = service.getlock(key);
        try {
            // destKey is overwritten, and the returned value is the size of the union.
            return String.valueOf(redisTemplate.opsForSet().unionAndStore(key, otherKey, destKey));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 将多个集合的并集存储到destKey集合中,cc入参
     *
     * @param key       key
     * @param otherKeys otherKeys
     * @param destKey   destKey
     * @return String
     */
    public String sUnionAndStore(String key, JSONArray otherKeys, String destKey) {
        String lock = service.getlock(key);
        try {
            return String.valueOf(redisTemplate.opsForSet().unionAndStore(key, StringUtil.jsonArrayToList(otherKeys), destKey));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 返回key集合与otherKey集合的差异，不包含otherKey,cc入参,cc出口
     *
     * @param key      key
     * @param otherKey otherKey
     * @return JSONArray
     */
    public JSONArray sDifference(String key, String otherKey) {
        String lock = service.getlock(key);
        try {
            // The result holds members of key that are absent from otherKey.
            return StringUtil.setToJSONArray(Objects.requireNonNull(redisTemplate.opsForSet().difference(key, otherKey)));
        } finally {
            service.dellock(key, lock);
        }
    }


    /**
     * 返回key集合与多个个集合的差异,cc入参,cc出口
     *
     * @param key       key
     * @param otherKeys otherKeys
     * @return JSONArray
     */
    public JSONArray sDifference(String key, JSONArray otherKeys) {
        String lock = service.getlock(key);
        try {
            return StringUtil.setToJSONArray(Objects.requireNonNull(redisTemplate.opsForSet().difference(key, StringUtil.jsonArrayToList(otherKeys))));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 返回key集合与otherKey集合的差异，不包含otherKey;并返回差异存储到destKey集合中,cc入参
     *
     * @param key      key
     * @param otherKey otherKey
     * @param destKey  destKey
     * @return String
     */
    public String sDifference(String key, String otherKey, String destKey) {
        String lock = service.getlock(key);
        try {
            // destKey is overwritten with the difference, and the returned value is its size.
            return String.valueOf(redisTemplate.opsForSet().differenceAndStore(key, otherKey, destKey));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 返回key集合与多个集合的差异，不包含otherKeys;并返回差异存储到destKey集合中,cc入参
     *
     * @param key       key
     * @param otherKeys otherKeys
     * @param destKey   destKey
     * @return String
     */
    public String sDifference(String key, JSONArray otherKeys, String destKey) {
        String lock = service.getlock(key);
        try {
            return String.valueOf(redisTemplate.opsForSet().differenceAndStore(key, StringUtil.jsonArrayToList(otherKeys), destKey));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 获取集合的成员,cc入参
     *
     * @param key key
     * @return JSONArray
     */
    public JSONArray setMembers(String key) {
        String lock = service.getlock(key);
        try {
            return StringUtil.setToJSONArray(Objects.requireNonNull(redisTemplate.opsForSet().members(key)));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 随机获取集合中的一个元素,cc入参
     *
     * @param key key
     * @return string
     */
    public String sRandomMember(String key) {
        String lock = service.getlock(key);
        try {
            // Returns null when the set is empty or missing.
            return redisTemplate.opsForSet().randomMember(key);
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 随机获取集合中count个元素,cc入参
     *
     * @param key key
     * @return JSONArray
     */
    public JSONArray sRandomMembers(String key, String count) {
        String lock = service.getlock(key);
        try {
            // Members may repeat. The returned array holds one entry per sampled member.
            return StringUtil.listToJsonArray(Collections.unmodifiableList(redisTemplate.opsForSet().randomMembers(key, Long.valueOf(count))));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 随机获取集合中count个元素并且去除重复的,cc入参
     *
     * @param key key
     * @return JSONArray
     */
    public JSONArray sDistinctRandomMembers(String key, String count) {
        String lock = service.getlock(key);
        try {
            // The members are distinct, so fewer than count are returned when the set is smaller than
            // count.
            return StringUtil.setToJSONArray(Objects.requireNonNull(redisTemplate.opsForSet().distinctRandomMembers(key, Long.valueOf(count))));
        } finally {
            service.dellock(key, lock);
        }
    }

    /*********************** 有序集合的数据处理 ***********************/

    /**
     * 添加元素 有序集合是按照元素的score值由小到大排列,cc入参
     *
     * @param key 集合名
     * @return String
     */
    public String zAdd(String key, String value, String score) {
        String lock = service.getlock(key);
        try {
            // score is parsed as a double. Returns "true" only when the member is new; when the member
            // already exists only its score is updated.
            return String.valueOf(redisTemplate.opsForZSet().add(key, value, Double.valueOf(score)));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 批量添加元素，不加锁
     *
     * @param key    key
     * @param values value
     * @return Long
     */
    public Long zAdd(String key, Set<ZSetOperations.TypedTuple<String>> values) {
        // This method takes no lock, unlike the rest of this class, and it returns the Long result
        // directly instead of a String.
        return redisTemplate.opsForZSet().add(key, values);
    }

    /**
     * 删除元素
     *
     * @param key    key
     * @param values values
     * @return string
     */
    public String zRemove(String key, Object... values) {
        String lock = service.getlock(key);
        try {
            // Returns the number of members that were actually removed.
            return String.valueOf(redisTemplate.opsForZSet().remove(key, values));
        } finally {
            service.dellock(key, lock);
        }
    }


    /**
     * 增加元素的score值，并返回增加后的值,cc入参
     *
     * @param key   key
     * @param value value
     * @param delta delta
     * @return String
     */
    public String zIncrementScore(String key, String value, String delta) {
        String lock = service.getlock(key);
        try {
            // A missing member is added with delta as its score. For example, a score of 2 with delta
            // "0.5" gives "2.5".
            return String.valueOf(redisTemplate.opsForZSet().incrementScore(key, value, Double.valueOf(delta)));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 返回元素在集合的排名,有序集合是按照元素的score值由小到大排列,cc入参
     *
     * @param key   key 集合名
     * @param value value 元素名
     * @return String
     */
    public String zRank(String key, String value) {
        String lock = service.getlock(key);
        try {
            // The rank starts at 0 for the lowest score. A missing member gives "null".
            return String.valueOf(redisTemplate.opsForZSet().rank(key, value));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 返回元素在集合的排名,按元素的score值由大到小排列,cc入参
     *
     * @param key   key
     * @param value value
     * @return String
     */
    public String zReverseRank(String key, String value) {
        String lock = service.getlock(key);
        try {
            // The rank starts at 0 for the highest score. A missing member gives "null".
            return String.valueOf(redisTemplate.opsForZSet().reverseRank(key, value));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 获取集合的元素, 从小到大排序,cc入参
     *
     * @param key   key
     * @param start start
     * @param end   end
     * @return JSONArray
     */
    public JSONArray zRange(String key, String start, String end) {
        String lock = service.getlock(key);
        try {
            // The start and end ranks are inclusive, so "0" and "-1" return every member.
            return StringUtil.setToJSONArray(Objects.requireNonNull(redisTemplate.opsForZSet().range(key, Long.valueOf(start), Long.valueOf(end))));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 根据指定的key的元素的score,获取集合的元素, 从小到大排序,cc入参
     *
     * @param key key
     * @param min min
     * @param max max
     * @return JSONArray
     */
    public JSONArray zRangeByScore(String key, String min, String max) {
        String lock = service.getlock(key);
        try {
            // min and max are inclusive score bounds.
            return StringUtil.setToJSONArray(Objects.requireNonNull(redisTemplate.opsForZSet().rangeByScore(key, Double.valueOf(min), Double.valueOf(max))));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 获取集合的元素, 从大到小排序,cc入参
     *
     * @param key   key
     * @param start start
     * @param end   end
     * @return JSONArray
     */
    public JSONArray zReverseRange(String key, String start, String end) {
        String lock = service.getlock(key);
        try {
            return StringUtil.setToJSONArray(Objects.requireNonNull(redisTemplate.opsForZSet().reverseRange(key, Long.valueOf(start), Long.valueOf(end))));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 根据元素score返回大到小获取集合指定范围内的元素,cc入参
     *
     * @param key key
     * @param min min
     * @param max max
     * @return JSONArray
     */
    public JSONArray zReverseRangeByScore(String key, String min, String max) {
        String lock = service.getlock(key);
        try {
            return StringUtil.setToJSONArray(Objects.requireNonNull(redisTemplate.opsForZSet().reverseRangeByScore(key, Double.valueOf(min), Double.valueOf(max))));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 根据元素score由大到小获取指定score区间内的元素，start、end为偏移量与个数,cc入参,cc出口
     *
     * @param key   key
     * @param min   min
     * @param max   max
     * @param start start
     * @param end   end
     * @return JSONArray
     */
    public JSONArray zReverseRangeByScore(String key, String min, String max, String start, String end) {
        String lock = service.getlock(key);
        try {
            // Here start is the offset and end is the number of members to return. For example, "0"
            // and "10" give the first ten members in descending score order.
            return StringUtil.setToJSONArray(Objects.requireNonNull(redisTemplate.opsForZSet().reverseRangeByScore(key, Double.valueOf(min), Double.valueOf(max), Long.valueOf(start), Long.valueOf(end))));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 返回有序集合中指定分数区间内的成员个数,cc入参
     *
     * @param key key
     * @param min min
     * @param max max
     * @return String
     */
    public String zCount(String key, String min, String max) {
        String lock = service.getlock(key);
        try {
            // Counts members whose score lies within min to max inclusive.
            return String.valueOf(redisTemplate.opsForZSet().count(key, Double.valueOf(min), Double.valueOf(max)));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 获取集合的个数
     *
     * @param key key
     * @return String
     */
    public String zSize(String key) {
        String lock = service.getlock(key);
        try {
            return String.valueOf(redisTemplate.opsForZSet().size(key));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 获取集合的个数
     *
     * @param key key
     * @return String
     */
    public String zZCard(String key) {
        String lock = service.getlock(key);
        try {
            // Gives the same count as zSize, but it is taken through the zCard call.
            return String.valueOf(redisTemplate.opsForZSet().zCard(key));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 获取集合中元素的score
     *
     * @param key   key
     * @param value value
     * @return String
     */
    public String zScore(String key, Object value) {
        String lock = service.getlock(key);
        try {
            // A missing member gives "null".
            return String.valueOf(redisTemplate.opsForZSet().score(key, value));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 移除指定索引位置的成员,cc入参
     *
     * @param key   key
     * @param start start
     * @param end   end
     * @return String
     */
    public String zRemoveRange(String key, String start, String end) {
        String lock = service.getlock(key);
        try {
            // The start and end ranks are inclusive. For example, "0" and "0" remove only the
            // lowest-scored member.
            return String.valueOf(redisTemplate.opsForZSet().removeRange(key, Long.valueOf(start), Long.valueOf(end)));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 移除指定score范围的集合成员,cc入参
     *
     * @param key key
     * @param min min
     * @param max max
     * @return String
     */
    public String zRemoveRangeByScore(String key, String min, String max) {
        String lock = service.getlock(key);
        try {
            // Members whose score lies within min to max inclusive are removed, and the returned value
            // is the number removed.
            return String.valueOf(redisTemplate.opsForZSet().removeRangeByScore(key, Double.valueOf(min), Double.valueOf(max)));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 获取两个集合的并集并存储到destKey中
     *
     * @param key      key
     * @param otherKey otherKey
     * @return String
     */
    public String zUnionAndStore(String key, String otherKey, String destKey) {
        // 返回合并后有序集合中的元素数
        String lock = service.getlock(key);
        try {
            // destKey is overwritten, and scores of members found in both sets are summed by default.
            // Only key is locked.
            return String.valueOf(redisTemplate.opsForZSet().unionAndStore(key, otherKey, destKey));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 获取多个集合的并集并存储到destKey中
     *
     * @param key       key
     * @param otherKeys otherKeys
     * @return String
     */
    public String zUnionAndStore(String key, JSONArray otherKeys, String destKey) {

        // 返回合并后有序集合中的元素数
        String lock = service.getlock(key);
        try {
            return String.valueOf(redisTemplate.opsForZSet().unionAndStore(key, StringUtil.jsonArrayToList(otherKeys), destKey));
        } finally {
            service.dellock(key, lock);
        }
    }

    /**
     * 获取两个集合的交集并存储到destKey中
     *
     * @param key      key
     * @param otherKey otherKey
     * @return String
     */
    public String zIntersectAndStore(String key, String otherKey, String destKey) {

        // 返回交集有序集合中的元素数
        String lock = service.getlock(key);
        try {
            // Only members present in both sets are stored in destKey, and their scores are summed by
            // default.
            return String.valueOf(redisTemplate.opsForZSet().intersectAndStore(key, otherKey, destKey));
        } finally {
            service.dellock(key, lock);
        }
    }
}
