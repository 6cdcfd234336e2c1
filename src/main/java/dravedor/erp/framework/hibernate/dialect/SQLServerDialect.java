package dravedor.erp.framework.hibernate.dialect;

/**
 * SQL Server方言
 */
public class SQLServerDialect extends org.hibernate.dialect.SQLServerDialect {
}
