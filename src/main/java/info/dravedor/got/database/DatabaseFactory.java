package info.dravedor.got.database;

import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 数据库结构访问对象的创建工厂
 */
public class DatabaseFactory {

	private DatabaseFactory() {
	}

	/**
	 * 按账套的Hibernate连接配置（url、username、password、driver_class）连接账套数据库，方言由连接字符串决定
	 * 
	 * @param dataArea 账套名称
	 * @param options 保留参数（目前调用方均传入空列表）
	 */
	public static Database createDatabaseFromDataArea(String dataArea, List<?> options) {
		ConfigurationSection sessionFactorySection = ObjectContainer.getInstance(DataAreaManager.class).getDataArea(dataArea).getConfiguration().getSection("hibernate-configuration").getSection("session-factory");
		String url = getProperty(sessionFactorySection, "connection.url");
		String username = getProperty(sessionFactorySection, "connection.username");
		String password = getProperty(sessionFactorySection, "connection.password");
		String driverClass = getProperty(sessionFactorySection, "connection.driver_class");
		if (StringUtils.isBlank(url)) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("账套【%s】未配置数据库连接字符串hibernate.connection.url", dataArea));
		}
		DatabaseDialect dialect = DatabaseDialect.fromURL(url);
		if (StringUtils.isBlank(driverClass)) {
			driverClass = dialect.getDriverClass();
		}
		try {
			if (StringUtils.isNotBlank(driverClass)) {
				Class.forName(driverClass);
			}
			Connection connection = DriverManager.getConnection(url, username, password == null ? "" : password);
			return new Database(connection, dialect);
		} catch (ClassNotFoundException | SQLException e) {
			throw new ERPException(String.format("连接账套【%s】数据库时出现错误：%s", dataArea, url), e);
		}
	}

	private static String getProperty(ConfigurationSection section, String name) {
		String value = section.getProperty("hibernate." + name);
		if (StringUtils.isBlank(value)) {
			value = section.getProperty(name);
		}
		return value;
	}
}
