/*
 * Returns the client address of a servlet request, preferring the first hop of the proxy
 * forwarding header over the socket peer.
 */
package com.telvalia.util;

import javax.servlet.http.HttpServletRequest;

public class GetUserIp {

    // 取客户端地址，经过代理时取X-Forwarded-For的第一个地址
    public static String getIpAdrress(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (forwarded != null && !forwarded.trim().isEmpty() && !"unknown".equalsIgnoreCase(forwarded.trim())) {
            return forwarded.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }
}
