/*
 * Masks or decrypts marked values in selected response bodies, choosing per request from the
 * identity the authentication filters stored in ThreadResource.Token. A static block reads an
 * optional Redis password from config.json when the class loads. For a URI that Config.filterCheck
 * accepts, doFilterInternal buffers downstream output in ModifyResponseBodyWrapper; if the body
 * holds a |-…=-| token it fetches the DesensitizedUser list from Redis, decides with
 * isAuthorization, and rewrites every token with modifyResponseBody. The final body is written to
 * the real response as UTF-8 with a matching Content-Length; other URIs pass through untouched.
 */
package com.telvalia.filter;

import com.af.plugins.RedisTools;
import com.telvalia.ThreadResource;
import com.telvalia.util.ResourceHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.web.filter.OncePerRequestFilter;

import redis.clients.jedis.Jedis;

public class ResponseFilter extends OncePerRequestFilter {

    static Logger log = Logger.getLogger(ResponseFilter.class);

    /**
     * Stays null when config.json lacks the password, and then Redis is used without auth.
     */
    private static String redispwd;


    /**
     * Matches "|-", the shortest run of non-space characters, one or two "=", then "-|";
     * "|-abc==-|" matches, while a token without a trailing "=" does not.
     */
    public static String regex = "\\|-\\S*?(==|=)-\\|";

    //类加载时从config.json读取redis密码
    static {
        try {
            // The warnings only log and parsing continues; a missing file or key then throws, and
            // the outer catch leaves redispwd null.
            if (ResourceHelper.class.getResourceAsStream("/config.json") == null) {
                log.warn("无config.json文件，不进行redis缓存");
            }

            String strConfig = ResourceHelper.getString("config.json");

            JSONObject jsonObject = new JSONObject(strConfig);
            if (!jsonObject.has("logicRegister")) {
                log.warn("无模块镜像，不进行redis缓存");
            }

            JSONObject logicJsonObject = jsonObject.getJSONObject("logicRegister");
            String url = logicJsonObject.getString("url");

            if (url == null) {
                log.warn("无url，不进行redis缓存");
            }

            JSONObject redisObject = logicJsonObject.getJSONObject("redis");
            try {
                // getString throws JSONException for a missing key, so an absent password is
                // handled as normal.
                redispwd = redisObject.getString("redispwd");
            } catch (JSONException e) {
                log.debug("无redis密码");
            }

        } catch (Exception e) {
            // Logged only at debug level, so a broken config.json silently leaves redispwd null.
            log.debug("获取redis密码异常", e);
        }

    }

    /**
     * 真实获取response流并重写的地方
     */
    @Override
    protected void doFilterInternal(HttpServletRequest httpServletRequest,
                                    HttpServletResponse httpServletResponse,
                                    FilterChain filterChain) throws ServletException, IOException {
        Long startTime = System.currentTimeMillis();
        Jedis jedis = null;
        ServletOutputStream out = null;
        String url = httpServletRequest.getRequestURI();
        log.debug("ResponseFilter:传入的URL:" + url);
        boolean filtered = Config.filterCheck(url);

        // Unfiltered URIs get the real response, so their output streams straight to the client.
        if (!filtered) {
            log.debug("ResponseFilter放行URL:" + url);
            filterChain.doFilter(httpServletRequest, httpServletResponse);
        } else {


            try {

                //如果是需要手动重写的，
                //调用自己的ModifyResponseBodyWrapper重写，在内部获取输出流并修改后重新输出


                //创建自己的重写对象
                ModifyResponseBodyWrapper modifyResponseBodyWrapper = new ModifyResponseBodyWrapper(httpServletResponse);
                //将包装后的对象向下传递，后续的输出均写入自己的Wrapper
                filterChain.doFilter(httpServletRequest, modifyResponseBodyWrapper);


                String newResponseBody;
                //拿到返回数据
                String oldResponseBody = modifyResponseBodyWrapper.getResponseBody();


                //如果返回数据带有需要解密的数据
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(oldResponseBody);
                // Redis is contacted only when at least one token exists; a body without tokens is
                // written back unchanged.
                if (matcher.find()) {
                    jedis = RedisTools.getJedis();
                    if (redispwd != null) {
                        // Authenticates the connection only when a password was loaded from
                        // config.json.
                        jedis.auth(redispwd);
                    }

                    //获取有解敏权限的用户名单
                    String valString = jedis.get("DesensitizedUser");

                    //拿到认证过滤器确认的当前用户名
                    String loginId = ThreadResource.Token.get();
                    //比对当前用户名是否是名单内的用户，如果是，则解密，没有则做脱敏操作

                    boolean authorization = isAuthorization(valString, loginId);

                    log.debug("当前用户:" + loginId + ",解敏权限:" + authorization);
                    // The authorization flag applies to every token in the body; there is no
                    // per-field choice.
                    newResponseBody = modifyResponseBody(oldResponseBody, authorization);

                } else {
                    newResponseBody = oldResponseBody;
                }

                //修改返回字符体的长度和属性
                httpServletResponse.setContentLength(newResponseBody.getBytes(StandardCharsets.UTF_8).length);
                httpServletResponse.setCharacterEncoding(StandardCharsets.UTF_8.name());

                // The Content-Length set above counts these UTF-8 bytes, not characters: two
                // Chinese characters make 6 bytes.
                byte[] responseBodyData = newResponseBody.getBytes(StandardCharsets.UTF_8);

                // The real stream has not been touched yet because downstream output went to the
                // wrapper.
                out = httpServletResponse.getOutputStream();
                out.write(responseBodyData);

                out.flush();

                Long endTime = System.currentTimeMillis();
                log.debug("ResponseFilter:" + url + ",拦截器耗时:" + (endTime - startTime));
            } catch (Exception e) {
                log.error("ResponseFilter拦截器异常:", e);
                // Rethrown after logging; the finally block still releases Redis and the stream.
                throw e;
            } finally {
                // jedis is null when the body had no token or the failure came before connecting.
                if (jedis != null) {
                    jedis.close();
                }

                // out is null when the failure came before the real stream was obtained.
                if (out != null) {
                    out.close();
                }
            }
        }
    }

    /**
     * 将返回数据中“|-...=-|”形式的加密数据进行处理：有解敏权限则解密，否则用****代替
     */
    public static String modifyResponseBody(String originalBody, Boolean authorization) {
        log.debug("modifyResponseBody获取到:" + originalBody);

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(originalBody);

        StringBuffer sb = new StringBuffer(originalBody.length());
        // Unauthorised callers get "****" for every token; authorised calls reassign this per
        // match.
        String replacement = "****";

        while (matcher.find()) {
            String match = matcher.group(0);
            if (authorization) {
                try {
                    // The markers are removed before decryption, so "|-abc==-|" becomes "abc==".
                    replacement = RSAUtil.aesDecrypt(match.replace("|-", "").replace("-|", ""), "YOUR_AES_KEY");
                } catch (Exception e) {
                    log.debug("解密异常", e);
                    // One undecryptable token aborts the whole response rather than masking only
                    // that value.
                    throw new RuntimeException(e);
                }
            }
            // quoteReplacement stops "$" or "\" in decrypted text from being read as group
            // references.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        // Copies the text after the last token; with no tokens the whole body is copied.
        matcher.appendTail(sb);

        log.debug("modifyResponseBody返回:" + sb.toString());
        return sb.toString();
    }


    /**
     * 比对当前用户是否是解密用户名单内
     */
    public boolean isAuthorization(String ids, String id) {
        // No list in Redis means no one may see decrypted values.
        if (ids == null) {
            return false;
        }

        for (String item : ids.split(",")) {
            // Exact match only: list "u1, u2" does not contain "u2" because of the space, and a
            // null id never matches.
            if (item.equals(id))
                return true;
        }
        return false;
    }


}
