/*
 * Runs requests through a mock filter chain that ends in an inline servlet writing a VueService
 * config file, so the filters ahead of it can act on the body on its way out. Before each test a
 * Redis key lists the users allowed to see plain values. The tests expect the user named by the
 * Token header to get the stored phone number in clear and any other user to get a mask. The
 * second test authenticates with a signed bearer token instead, and expects the user inside that
 * token to decide.
 */
package com.telvalia.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import com.telvalia.ContextTest;
import com.telvalia.ThreadResource;
import com.telvalia.rs.VueService;

import java.io.IOException;
import java.util.Date;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import redis.clients.jedis.Jedis;

/**
 * 认证过滤器、ResponseFilter 与 VueService 连成一条请求链
 */
public class ResponseFilterTest extends ContextTest {
    @Autowired
    private VueService vueService;

    /**
     * Opens a connection to the Redis instance on local port 6380 and authenticates it; callers
     * close it with try-with-resources.
     */
    private Jedis jedis() {
        Jedis jedis = new Jedis("localhost", 6380);
        jedis.auth("telvalia");
        return jedis;
    }

    /**
     * Stores the comma-separated list of users that may see plain values: sens-admin is on it and
     * guest is not.
     */
    @Before
    public void grant() {
        try (Jedis jedis = jedis()) {
            jedis.set("DesensitizedUser", "someone,sens-admin");
        }
    }

    /**
     * Deletes the key and clears the thread-local component directory so nothing set during this
     * test reaches the next test on the same thread.
     */
    @After
    public void revoke() {
        try (Jedis jedis = jedis()) {
            jedis.del("DesensitizedUser");
        }
        ThreadResource.ComponentDir.set(null);
    }

    /**
     * Builds one request with the Token header as the user and passes it through LdapFilter, then
     * ResponseFilter, to the servlet; a null vue asks for the phone config instead of a single
     * file; the body comes back decoded as UTF-8.
     */
    private String get(String vue, String token) throws Exception {
        HttpServlet jersey = new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                try {
                    resp.getOutputStream().write((vue == null ? vueService.getPhoneVueConfig() : vueService.getVueConfig(vue, null)).getBytes("UTF-8"));
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        };
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/rs/vue");
        request.addHeader("appToken", "YOUR_APP_TOKEN");
        request.addHeader("componentDir", "branchA");
        request.addHeader("Token", token);
        MockHttpServletResponse response = new MockHttpServletResponse();
        // MockFilterChain runs the filters in the order given and calls the servlet last, so
        // ResponseFilter wraps the response before VueService writes into it.
        new MockFilterChain(jersey, new LdapFilter(), new ResponseFilter()).doFilter(request, response);
        return new String(response.getContentAsByteArray(), "UTF-8");
    }

    @Test
    public void listedUserSeesPlainValueOthersSeeMask() throws Exception {
        // Only the listed user sees the number; the phone config has no sensitive field, so guest
        // gets it unchanged, as compact JSON without the file's trailing newline.
        assertEquals("{\"title\": \"用户\", \"phone\": \"13800001111\"}\n", get("user.json", "sens-admin"));
        assertEquals("{\"title\": \"用户\", \"phone\": \"****\"}\n", get("user.json", "guest"));
        assertEquals("{\"home\":{\"title\":\"首页\"}}", get(null, "guest"));
    }

    // 令牌认证时按令牌中的用户决定解密；返回体类型保留；writer写出未刷新的中文不丢
    @Test
    public void verifiedUserDecidesAndBodyKeepsTypeAndText() throws Exception {
        HttpServlet jersey = new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.setContentType("application/json");
                try {
                    resp.getWriter().write(vueService.getVueConfig("user.json", null));
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        };
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/rs/vue");
        // The token carries loginId guest and expires one minute ahead; HMAC256 signing lets
        // LoginFilter verify it, and the expected mask shows this user wins over sens-admin in the
        // Token header.
        request.addHeader("Authorization", "Bearer " + JWT.create().withClaim("loginId", "guest")
                .withExpiresAt(new Date(System.currentTimeMillis() + 60000)).sign(Algorithm.HMAC256("telvalia-jwt-secret")));
        request.addHeader("componentDir", "branchA");
        request.addHeader("Token", "sens-admin");
        // The request says text/plain, so the final check can tell that the response keeps the
        // servlet's own application/json.
        request.setContentType("text/plain");
        MockHttpServletResponse response = new MockHttpServletResponse();
        new MockFilterChain(jersey, new LoginFilter(), new ResponseFilter()).doFilter(request, response);
        assertEquals("{\"title\": \"用户\", \"phone\": \"****\"}\n", new String(response.getContentAsByteArray(), "UTF-8"));
        assertTrue(response.getContentType(), response.getContentType().startsWith("application/json"));
    }
}
