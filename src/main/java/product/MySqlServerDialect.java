package product;

import java.sql.Types;

import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.type.StandardBasicTypes;

/**
 * Extends the SQL Server dialect so native-query results in NVARCHAR or LONGVARCHAR columns
 * resolve to Hibernate string types.
 */
public class MySqlServerDialect extends SQLServerDialect {
    public MySqlServerDialect() {
        super();
        // Map JDBC NVARCHAR to string and LONGVARCHAR to text
        this.registerHibernateType(Types.NVARCHAR, StandardBasicTypes.STRING.getName());
        // Without this registration, LONGVARCHAR columns in native queries have no Hibernate type
        // mapping.
        this.registerHibernateType(Types.LONGVARCHAR, StandardBasicTypes.TEXT.getName());
    }

}
