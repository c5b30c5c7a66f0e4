/*
 * Loads classpath resources as streams or UTF-8 text, turning a missing resource into the
 * project's FileNotFoundException.
 */
package com.telvalia.util;

import com.telvalia.exception.FileNotFoundException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 读取类路径下的资源文件
 */
public class ResourceHelper {

    public static InputStream getStream(String path) throws FileNotFoundException {
        InputStream is = ResourceHelper.class.getClassLoader().getResourceAsStream(path.startsWith("/") ? path.substring(1) : path);
        if (is == null) {
            // getResourceAsStream returns null rather than throwing, so absence is signalled here
            // with the path.
            throw new FileNotFoundException(path);
        }
        return is;
    }

    public static String getString(String path) throws IOException {
        try (InputStream is = getStream(path)) {
            return read(is);
        }
    }

    // 读出流的全部内容（UTF-8）
    public static String read(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream, which ends the loop.
        for (int n = is.read(buffer); n > 0; n = is.read(buffer)) {
            out.write(buffer, 0, n);
        }
        // Bytes are decoded once at the end so a multi-byte character split across two buffer
        // reads stays intact.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
