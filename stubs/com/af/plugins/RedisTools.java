package com.af.plugins;

import com.telvalia.filter.Config;

import org.json.JSONObject;

import redis.clients.jedis.Jedis;

/**
 * 替身：代替厂商库中的 com.af.plugins.RedisTools（registry 中没有），只含调用到的成员。
 * 连接 config.json 中 logicRegister.redis 指定的 redis。
 */
public class RedisTools {

    public static Jedis getJedis() {
        JSONObject redis = Config.config.getJSONObject("logicRegister").getJSONObject("redis");
        return new Jedis(redis.getString("host"), redis.getInt("port"));
    }
}
