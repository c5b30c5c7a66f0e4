/*
 * Captures everything a downstream servlet writes so a filter can read and rewrite the body before
 * it reaches the client. Both getOutputStream and getWriter feed one in-memory byte buffer, and
 * getResponseBody flushes the writer and decodes that buffer as UTF-8; headers and status still go
 * to the wrapped response.
 */
package com.telvalia.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class ModifyResponseBodyWrapper extends HttpServletResponseWrapper {
    // 创建一个字节数组的输出流，作用是缓存输出的内容
    private ByteArrayOutputStream bos = new ByteArrayOutputStream();
    // 字符输出也写入同一个缓存，按UTF-8编码，取返回体时刷新的是同一个writer
    private PrintWriter writer = new PrintWriter(new OutputStreamWriter(bos, StandardCharsets.UTF_8));

    public ModifyResponseBodyWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() {
        // Each call returns a new stream object, but all of them write straight into the shared
        // bos with no buffering.
        return new ServletOutputStream() {
            @Override
            public void write(int b) {
                bos.write(b);
            }

            @Override
            public void write(byte[] b) throws IOException {
                bos.write(b);
            }
        };
    }

    @Override
    public PrintWriter getWriter() {
        // The same writer is returned every time, so text buffered by one caller is still there
        // when getResponseBody flushes it.
        return writer;
    }


    public String getResponseBody() throws IOException {
        //这里需要将数据都刷到数据流中，不然会丢失掉
        ServletOutputStream outputStream = this.getOutputStream();
        outputStream.flush();
        PrintWriter writer = this.getWriter();
        // Text from the writer reaches bos only here, so it lands after any bytes already written
        // through the stream.
        writer.flush();
        return bos.toString(StandardCharsets.UTF_8.displayName());
    }
}
