/*
 * Renders a throwable's full printed stack trace, causes included, into one string.
 */
package com.telvalia.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHelper {
    // 异常堆栈转为字符串
    public static String stackToString(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
