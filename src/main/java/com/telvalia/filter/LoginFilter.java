/*
 * Authenticates each servlet request, then loads the caller's user record so later code can read
 * identity and component directory from ThreadResource. doFilter clears the holders, takes the
 * Token header as a provisional login id, and admits the request by one of three exclusive checks:
 * a configured pass prefix on the path, which drops that id; an appToken header equal to a fixed
 * string, which keeps it; or a verified JWT in Authorization, which replaces it with the id inside
 * the token. A failed check throws WebException 401. For an admitted request without a
 * componentDir header but with a login id, it posts to /rs/search and stores the returned JSON as
 * LoginUser and its dir as ComponentDir before calling the chain.
 */
package com.telvalia.filter;

import com.af.plugins.JwtUtil;
import com.af.plugins.RestTools;
import com.telvalia.ThreadResource;
import com.telvalia.rs.mapper.WebException;
import com.telvalia.util.GetUserIp;
import com.telvalia.util.JwtUtilNew;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * @ClassName LoginFilter
 * @Description 用户登录验证过滤器类，验证通过则执行后续的跳转
 */
public class LoginFilter implements Filter {
    /**
     * Messages of this filter and of LdapFilter share this category.
     */
    static Logger log = Logger.getLogger(LoginFilter.class);

    /**
     * 获取cookie
     */
    private String getCookie(HttpServletRequest request, String key) {
        // Null cookies means the request sent none; the first cookie whose name equals key is
        // returned, otherwise null.
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return null;
        }
        for (Cookie cookie : request.getCookies()) {
            if (cookie.getName().equals(key)) {
                return cookie.getValue();
            }
        }
        return null;
    }


    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    /**
     * 这里判断用户合法性; 先判断是否是配置了的放行URL列表，都不是的话就判断请求头的appToken或Authorization是否合法
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        Long startTime = System.currentTimeMillis();
        try {
            // Clearing every holder up front means a branch that sets nothing leaves them empty
            // for this request.
            ThreadResource.LoginUser.set(null);
            ThreadResource.ComponentDir.set(null);
            ThreadResource.Token.set(null);
            ThreadResource.SessionId.set(null);

            HttpServletRequest req = (HttpServletRequest) request;
            String ip = GetUserIp.getIpAdrress(req);
            String url = ip + req.getRequestURI();
            log.debug("传入的URL:" + url);
            // Provisional identity: the pass branch clears it and the JWT branch overwrites it, so
            // it survives only on the appToken path.
            String loginId=req.getHeader("Token");

            if(loginId!=null) {
                ThreadResource.Token.set(loginId);
            }

            boolean isOk = false; //默认不放行
            String Token=null;

            // With context /app and URI /app/open/a, isPassUri tests /open/a.
            if (isPassUri(req.getRequestURI().substring(req.getContextPath().length()))) { //是放行URL的话，可以直接进入
                isOk = true;
                //放行URL不认证身份，不采用Token头
                ThreadResource.Token.set(null);
                log.debug("进入指定url放行了");
            } else if (req.getHeader("appToken") != null) { //如果appToken正确，可以直接进入
                String appToken = req.getHeader("appToken");
                if (Objects.equals(appToken, "YOUR_APP_TOKEN")) {
                    log.debug("进入appToken放行了");
                    isOk = true;
                }
            } else if (req.getHeader("Authorization") != null) { //判断是否是合法的Authorization
                Token = req.getHeader("Authorization");
                log.debug("获取的Authorization:" + Token);
                if (Token!= null) {
                    // Strips seven characters, the length of "Bearer "; a shorter header throws
                    // and is rethrown by the catch.
                    Token = Token.substring(7);
                    //校验token
                    JwtUtilNew jwtUtil = new JwtUtilNew();
                    if (jwtUtil.tokenVerify(Token)) {
                        isOk = true;
                        //身份取自令牌，不采用Token头
                        ThreadResource.Token.set(new JwtUtil().getLoginId(Token));
                    }
                }
            }

            // Reached on a failed JWT check too, even though the Token holder may still hold the
            // header value set earlier.
            if (!isOk) {
                log.debug("用户认证失败URL:" + url);
                throw new WebException(401, "用户认证失败！");
            }

            String componentDir = req.getHeader("componentDir");
            log.debug("获取的componentDir" + componentDir);
            // With a componentDir header, the user lookup is skipped and LoginUser and SessionId
            // stay null.
            if (componentDir != null) {
                ThreadResource.ComponentDir.set(componentDir);
            } else {
                // Read back from the holder because the checks above may have cleared or replaced
                // the header value.
                loginId=ThreadResource.Token.get();
                if(loginId!=null) {
                    String sessionId = req.getHeader("session");
                    // A non-numeric session header throws NumberFormatException and fails the
                    // request.
                    ThreadResource.SessionId.set(sessionId == null ? null : new Integer(sessionId));
                    log.debug("开始执行rs/search");
                    // For login id u1 the request body is
                    // {"source":"this.getInfo()","userid":"u1"}; the reply must be JSON object
                    // text or the next line throws.
                    String str = RestTools.post("/rs/search",
                            new JSONObject().put("source", "this.getInfo()").put("userid", loginId).toString());
                    log.debug("rs/search返回:" + str);
                    JSONObject json = new JSONObject(str);
                    //保存用户信息到线程变量 供后续使用
                    ThreadResource.LoginUser.set(json);
                    // getString throws JSONException when dir is missing, failing the request; a
                    // dir of the literal text null leaves ComponentDir unset.
                    String res = json.getString("dir");
                    log.debug("组件目录：" + res);
                    if (res != null && !"null".equals(res)) {
                        ThreadResource.ComponentDir.set(res);
                    }
                }
            }
            log.debug("进入chain.doFilter:" + url);
            chain.doFilter(request, response);
            log.debug("结束chain.doFilter:" + url);
            Long endTime = System.currentTimeMillis();
            log.debug(url + ",拦截器耗时:" + (endTime - startTime));
        } catch (Exception e) {
            // Logs the exception, including the 401 WebException, and rethrows the same exception
            // to the container.
            log.error("拦截器异常:", e);
            throw e;
        }
    }

    @Override
    public void destroy() {

    }

    /**
     * 判断地址是否以配置的放行地址开头(passurl_array，以"-"分隔)
     */
    public boolean isPassUri(String url) {
        // Prefixes come from passurl_array split on "-", e.g. "/open-/health"; empty items are
        // skipped since an empty prefix matches everything.
        for (String item : Config.config.getString("passurl_array").split("-")) {
            if (!item.isEmpty() && url.startsWith(item))
                return true;
        }
        return false;
    }

    /**
     * 根据Token/auth获取获取loginId
     */
    public String getLoginId(String token, String auth) {
        // A non-null token is returned as is; otherwise the id is read from auth after its first
        // seven characters.
        if (token != null) {
            return token;
        }
        if (auth != null) {
            auth = auth.substring(7);
            return new JwtUtil().getLoginId(auth);
        }
        return null;
    }

}
