/*
 * Checks that MySqlServerDialect maps the JDBC types NVARCHAR and LONGVARCHAR to the Hibernate
 * type names string and text.
 */
package product;

import static org.junit.Assert.assertEquals;

import java.sql.Types;

import org.junit.Test;

public class MySqlServerDialectTest {
    @Test
    public void nativeNvarcharAndLongvarcharTypes() {
        MySqlServerDialect dialect = new MySqlServerDialect();
        assertEquals("string", dialect.getHibernateTypeName(Types.NVARCHAR));
        assertEquals("text", dialect.getHibernateTypeName(Types.LONGVARCHAR));
    }
}
