package dravedor.erp.framework.hibernate.dialect;

/**
 * 人大金仓Kingbase8方言：与PostgreSQL兼容
 */
public class Kingbase8Dialect extends org.hibernate.dialect.PostgreSQLDialect {
}
