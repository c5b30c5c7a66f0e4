/*
 * Tests LoginFilter and LdapFilter with mock requests: the pass list, the app token header, bearer
 * JWT checks, and the per-thread values ThreadResource holds after a request. A StandInServer on
 * port 8081 answers with stubs/users.json for the whole class. passes drives one filter call and
 * tells acceptance from a 401 rejection; jwt builds signed bearer headers with a chosen expiry
 * offset and login id.
 */
package com.telvalia.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.telvalia.ThreadResource;
import com.telvalia.rs.mapper.WebException;

import java.util.Date;

import javax.servlet.Filter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import standin.StandInServer;

public class LoginFilterTest {
    private static StandInServer userService;

    @BeforeClass
    public static void start() throws Exception {
        try {
            // If port 8081 is already bound, the server already listening is used and userService
            // stays null, so stop does nothing.
            userService = new StandInServer(8081, "stubs/users.json");
        } catch (java.net.BindException e) {
            // README 的命令已启动了替身服务
        }
    }

    @AfterClass
    public static void stop() {
        if (userService != null) {
            userService.stop();
        }
    }

    private static MockHttpServletRequest request(String uri, String... headers) {
        MockHttpServletRequest req = new MockHttpServletRequest("GET", uri);
        // Extra arguments are name/value pairs, e.g. request(uri, "Token", "admin") adds one Token
        // header.
        for (int i = 0; i < headers.length; i += 2) {
            req.addHeader(headers[i], headers[i + 1]);
        }
        return req;
    }

    // 通过返回true，被拒绝时状态必须是401
    private static boolean passes(Filter filter, MockHttpServletRequest req) throws Exception {
        MockFilterChain chain = new MockFilterChain();
        try {
            filter.doFilter(req, new MockHttpServletResponse(), chain);
        } catch (WebException e) {
            assertEquals(401, e.getResponse().getStatus());
            assertNull(chain.getRequest());
            return false;
        }
        // MockFilterChain records the request only when the filter calls doFilter on it.
        assertNotNull(chain.getRequest());
        return true;
    }

    private static String jwt(String secret, long offsetMillis) {
        return jwt(secret, offsetMillis, "admin");
    }

    private static String jwt(String secret, long offsetMillis, String loginId) {
        // A negative offset makes the token expire in the past, e.g. -60000 is one minute ago.
        return "Bearer " + JWT.create().withClaim("loginId", loginId)
                .withExpiresAt(new Date(System.currentTimeMillis() + offsetMillis)).sign(Algorithm.HMAC256(secret));
    }

    @Test
    public void credentialChecksOfBothFilters() throws Exception {
        // Both filters must give identical answers to the same credential cases.
        for (Filter filter : new Filter[]{new LoginFilter(), new LdapFilter()}) {
            assertEquals(true, passes(filter, request("/rs/logic/getvcode")));
            assertEquals(true, passes(filter, request("/rs/trans", "appToken", "YOUR_APP_TOKEN")));
            assertEquals(false, passes(filter, request("/rs/trans", "appToken", "wrong")));
            // A token under the configured key with a minute of validity is accepted; the expired
            // and other-key tokens below are not.
            assertEquals(true, passes(filter, request("/rs/trans", "Authorization", jwt("telvalia-jwt-secret", 60000))));
            assertEquals(false, passes(filter, request("/rs/trans", "Authorization", jwt("telvalia-jwt-secret", -60000))));
            assertEquals(false, passes(filter, request("/rs/trans", "Authorization", jwt("other-secret", 60000))));
            assertEquals(false, passes(filter, request("/rs/trans")));
        }
        // getLoginId reads the loginId claim from the bearer header.
        assertEquals("admin", new LoginFilter().getLoginId(null, jwt("telvalia-jwt-secret", 60000)));
    }

    // 放行地址只按开头比较，空的配置项不放行
    @Test
    public void passListMatchesPathStartOnly() throws Exception {
        // The original setting is saved and restored both per filter and in finally.
        String configured = Config.config.getString("passurl_array");
        try {
            for (Filter filter : new Filter[]{new LoginFilter(), new LdapFilter()}) {
                // The pass-list path appears mid-way in this URI, which is not enough.
                assertEquals(false, passes(filter, request("/rs/vue/rs/logic/getvcode")));
                // Entries are separated by "--"; with this list /rs/trans is not let through
                // without credentials.
                Config.config.put("passurl_array", "/rs/logic/getvcode--/rs/file/");
                assertEquals(false, passes(filter, request("/rs/trans")));
                assertEquals(true, passes(filter, request("/rs/file/a.png")));
                // Restored inside the loop so the second filter starts from the original list.
                Config.config.put("passurl_array", configured);
            }
        } finally {
            Config.config.put("passurl_array", configured);
        }
    }

    // 令牌认证时用户取自令牌，放行地址不认Token头
    @Test
    public void tokenHeaderCannotImpersonate() throws Exception {
        // The bearer token's loginId decides the user; the Token header naming another user is
        // ignored.
        passes(new LoginFilter(), request("/rs/vue", "Authorization", jwt("telvalia-jwt-secret", 60000, "zhang"), "Token", "admin"));
        assertEquals("张三", ThreadResource.LoginUser.get().getString("name"));
        assertEquals("zhang", ThreadResource.Token.get());
        passes(new LdapFilter(), request("/rs/vue", "Authorization", jwt("telvalia-jwt-secret", 60000, "zhang"), "Token", "admin"));
        assertEquals("zhang", ThreadResource.Token.get());
        // On a pass-list path no user is loaded and no token is recorded, despite the Token
        // header.
        passes(new LoginFilter(), request("/rs/logic/getvcode", "Token", "admin"));
        assertNull(ThreadResource.LoginUser.get());
        assertNull(ThreadResource.Token.get());
    }

    @Test
    public void tokenLoadsUserAndComponentDir() throws Exception {
        ThreadResource.SessionId.set(7);
        passes(new LoginFilter(), request("/rs/vue", "appToken", "YOUR_APP_TOKEN", "Token", "admin"));
        assertEquals("管理员", ThreadResource.LoginUser.get().getString("name"));
        assertEquals("branchA", ThreadResource.ComponentDir.get());
        assertEquals("admin", ThreadResource.Token.get());
        // 上一个请求的事务位置不能带到下一个请求
        assertNull(ThreadResource.SessionId.get());

        // The session header is parsed to an Integer; this user has no component directory.
        passes(new LoginFilter(), request("/rs/vue", "appToken", "YOUR_APP_TOKEN", "Token", "zhang", "session", "3"));
        assertNull(ThreadResource.ComponentDir.get());
        assertEquals(Integer.valueOf(3), ThreadResource.SessionId.get());

        // A componentDir header sets the directory even without a Token header, and no user is
        // loaded.
        passes(new LoginFilter(), request("/rs/vue", "appToken", "YOUR_APP_TOKEN", "componentDir", "branchB"));
        assertEquals("branchB", ThreadResource.ComponentDir.get());
        assertNull(ThreadResource.LoginUser.get());

        // LdapFilter不查用户
        passes(new LdapFilter(), request("/rs/vue", "appToken", "YOUR_APP_TOKEN", "Token", "admin", "session", "4"));
        assertNull(ThreadResource.LoginUser.get());
        assertNull(ThreadResource.ComponentDir.get());
        assertEquals(Integer.valueOf(4), ThreadResource.SessionId.get());
        // Cleared so later tests on this thread do not inherit it.
        ThreadResource.SessionId.set(null);
    }
}
