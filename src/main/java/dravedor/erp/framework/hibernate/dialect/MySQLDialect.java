package dravedor.erp.framework.hibernate.dialect;

import org.hibernate.dialect.MySQL5InnoDBDialect;

/**
 * MySQL/MariaDB方言（InnoDB）
 */
public class MySQLDialect extends MySQL5InnoDBDialect {
}
