/*
 * Checks how getSql rewrites function names for each dialect. For MySQL, nvl, ISNULL, sysdate()
 * and GETDATE() are rewritten, while mixed-case Nvl and bare sysdate are left as written. For SQL
 * Server, nvl in any case, || and bare sysdate are rewritten.
 */
package com.telvalia.util.dialect;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DialectTest {
    @Test
    public void getSql() {
        assertEquals("select ifnull(a,0), ifnull(b,1), now(), now(), Nvl(c,2), sysdate from t",
                new MySQLDialect().getSql("select nvl(a,0), ISNULL(b,1), sysdate(), GETDATE(), Nvl(c,2), sysdate from t"));
        assertEquals("select isnull(a,0), isnull(b,0), a+b, getdate() from t",
                new SqlServerDialect().getSql("select nvl(a,0), NVL(b,0), a||b, sysdate from t"));
    }
}
