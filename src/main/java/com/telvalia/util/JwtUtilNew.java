/*
 * Checks a bearer token against the HMAC key from the loaded config and reports the outcome as a
 * boolean.
 */
package com.telvalia.util;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.telvalia.filter.Config;

import org.apache.log4j.Logger;

public class JwtUtilNew {
    static Logger log = Logger.getLogger(JwtUtilNew.class);

    // 校验token的签名（密钥为config.json的jwtSecret）和有效期
    public boolean tokenVerify(String jwt) {
        try {
            JWT.require(Algorithm.HMAC256(Config.config.getString("jwtSecret"))).build().verify(jwt);
            return true;
        } catch (JWTVerificationException e) {
            // Failures are logged only at debug level and never thrown to the caller.
            log.debug("token校验失败：" + e.getMessage());
            return false;
        }
    }
}
