package com.telvalia;

import org.json.JSONObject;

/**
 * 线程变量：过滤器写入，服务读取
 */
public class ThreadResource {
    // 登录用户信息
    public static ThreadLocal<JSONObject> LoginUser = new ThreadLocal<JSONObject>();
    // 组件目录（分公司目录）
    public static ThreadLocal<String> ComponentDir = new ThreadLocal<String>();
    // 请求头中的Token
    public static ThreadLocal<String> Token = new ThreadLocal<String>();
    // 所在事务池的位置，不在事务中为null
    public static ThreadLocal<Integer> SessionId = new ThreadLocal<Integer>();
}
