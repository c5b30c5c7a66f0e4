package com.telvalia.rs.mapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.telvalia.listener.ContextListener;

import javax.servlet.ServletContextEvent;
import javax.ws.rs.core.Response;

import org.junit.Test;
import org.springframework.mock.web.MockServletContext;

public class GeneralMapperTest {

    @Test
    public void unexpectedErrorIs500AndWebExceptionKeepsStatus() {
        Response response = new GeneralMapper().toResponse(new IllegalStateException("内部"));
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
        assertSame(context, ContextListener.getContext());
    }
}
