package com.af.plugins;

import com.telvalia.filter.Config;
import com.telvalia.util.ResourceHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 替身：代替厂商库中的 com.af.plugins.RestTools（registry 中没有），只含调用到的成员。
 * 以/开头的地址发往 config.json 中 restUrl 指定的服务。
 */
public class RestTools {

    public static String post(String url, String body) {
        try {
            if (url.startsWith("/")) {
                url = Config.config.getString("restUrl") + url;
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            if (conn.getResponseCode() >= 400) {
                throw new RuntimeException("请求失败：" + url + "，状态：" + conn.getResponseCode());
            }
            try (InputStream in = conn.getInputStream()) {
                return ResourceHelper.read(in);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
