package product;

import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.type.StandardBasicTypes;

/**
 * Extends the SQL Server dialect so native-query results in NVARCHAR or LONGVARCHAR columns
 * resolve to Hibernate string types.
 */
public class MySqlServerDialect extends SQLServerDialect {
    public MySqlServerDialect() {
        super();
        // Map JDBC NVARCHAR (-9) to string and LONGVARCHAR (-1) to text
        this.registerHibernateType(-9, StandardBasicTypes.STRING.getName());
        // Without this registration, LONGVARCHAR columns in native queries have no Hibernate type
        // mapping.
        this.registerHibernateType(-1, StandardBasicTypes.TEXT.getName());
    }

}
