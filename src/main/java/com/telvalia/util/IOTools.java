/*
 * Opens classpath resources and hands each stream to a callback, closing it afterwards and
 * reporting a missing resource to a second callback.
 */
package com.telvalia.util;

import com.telvalia.exception.FileNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

/**
 * 类路径资源的流处理
 */
public class IOTools {

    public static boolean hasResource(String path) {
        // ClassLoader names have no leading slash, so "/a.json" is looked up as "a.json".
        return IOTools.class.getClassLoader().getResource(path.startsWith("/") ? path.substring(1) : path) != null;
    }

    // 资源不存在时不处理
    public static void getStream(String path, Consumer<InputStream> consumer) {
        getStream(path, consumer, notFound -> {
        });
    }

    public static void getStream(String path, Consumer<InputStream> consumer, Consumer<String> notFound) {
        try (InputStream is = ResourceHelper.getStream(path)) {
            consumer.accept(is);
        } catch (FileNotFoundException e) {
            notFound.accept(path);
        } catch (IOException e) {
            // Other I/O failures, such as one on close, are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
