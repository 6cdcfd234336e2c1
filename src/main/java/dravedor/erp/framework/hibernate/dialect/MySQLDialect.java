package dravedor.erp.framework.hibernate.dialect;

import org.hibernate.Hibernate;
import org.hibernate.dialect.MySQL5InnoDBDialect;

import java.sql.Types;

/**
 * MySQL/MariaDB方言（InnoDB）
 */
public class MySQLDialect extends MySQL5InnoDBDialect {

	public MySQLDialect() {
		// 原生SQL查询TEXT列（JDBC类型LONGVARCHAR）时按字符串读取
		registerHibernateType(Types.LONGVARCHAR, Hibernate.TEXT.getName());
	}
}
