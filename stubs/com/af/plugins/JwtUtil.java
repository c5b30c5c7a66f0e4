package com.af.plugins;

import com.auth0.jwt.JWT;

/**
 * 替身：代替厂商库中的 com.af.plugins.JwtUtil（registry 中没有），只含调用到的成员。
 */
public class JwtUtil {

    // 取token中的登录名
    public String getLoginId(String jwt) {
        return JWT.decode(jwt).getClaim("loginId").asString();
    }
}
