/*
 * Checks that the exception mapper turns an unexpected exception into a 500 response with a fixed
 * message while logging the original exception, and that WebException builds a response carrying
 * its own status and message. A second test checks that the context listener keeps the servlet
 * context it was started with.
 */
package com.telvalia.rs.mapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.telvalia.listener.ContextListener;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContextEvent;
import javax.ws.rs.core.Response;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;
import org.springframework.mock.web.MockServletContext;

public class GeneralMapperTest {

    @Test
    public void unexpectedErrorIs500AndWebExceptionKeepsStatus() {
        // 异常写入日志
        List<LoggingEvent> logged = new ArrayList<>();
        // Collects log events from the mapper's logger so the test can check that the exception
        // object itself was logged.
        AppenderSkeleton appender = new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                logged.add(event);
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        };
        // Attached just before the call and removed in finally so the appender does not outlive
        // this test.
        Logger.getLogger(GeneralMapper.class).addAppender(appender);
        IllegalStateException error = new IllegalStateException("内部");
        Response response;
        try {
            response = new GeneralMapper().toResponse(error);
        } finally {
            Logger.getLogger(GeneralMapper.class).removeAppender(appender);
        }
        assertSame(error, logged.get(0).getThrowableInformation().getThrowable());
        assertEquals(500, response.getStatus());
        assertEquals("服务器内部错误", response.getEntity());
        Response own = new WebException(704, "文件不存在").getResponse();
        assertEquals(704, own.getStatus());
        assertEquals("文件不存在", own.getEntity());
    }

    @Test
    public void contextListenerKeepsServletContext() {
        MockServletContext context = new MockServletContext();
        new ContextListener().contextInitialized(new ServletContextEvent(context));
        // getContext is static, so the listener instance used at startup need not be kept.
        assertSame(context, ContextListener.getContext());
    }
}
