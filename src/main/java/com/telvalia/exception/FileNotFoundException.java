/*
 * Checked IOException for a missing resource file that keeps the requested path available through
 * getPath.
 */
package com.telvalia.exception;

import java.io.IOException;

/**
 * 资源文件不存在
 */
public class FileNotFoundException extends IOException {
    private final String path;

    public FileNotFoundException(String path) {
        super("文件不存在：" + path);
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
