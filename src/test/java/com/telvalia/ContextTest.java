/*
 * Base for integration tests that boots the application's Spring context and exposes its
 * DataSource for direct SQL checks.
 */
package com.telvalia;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.sql.DataSource;

import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * 用程序自己的 applicationContext.xml 启动，所有测试共用一个上下文
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public abstract class ContextTest {
    @Autowired
    protected DataSource dataSource;

    // 用独立连接（自动提交）取第一行第一列，看到的是已提交的数据
    protected Object jdbc(String sql) throws Exception {
        try (Connection conn = dataSource.getConnection(); Statement st = conn.createStatement()) {
            if (!sql.trim().toLowerCase().startsWith("select")) {
                // Anything not starting with select runs as an update and returns its affected row
                // count.
                return st.executeUpdate(sql);
            }
            try (ResultSet rs = st.executeQuery(sql)) {
                // Returns null when the query yields no rows.
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }
}
