/*
 * Creates a new data area (账套) by copying the editable template configuration, filling in its
 * identity and Hibernate connection settings, and writing it to a per-area XML file. The area is
 * then enabled, a creation event is published, and an initialization event is published inside a
 * session while the area is switched in. Each collaborator is fetched from ObjectContainer at the
 * point it is used.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.configuration.ConfigurationMode;
import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.configuration.ConfigurationWriter;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.DataAreaCreatedEvent;
import dravedor.erp.framework.event.DataAreaIntializedEvent;
import dravedor.erp.framework.logging.Logger;

import java.io.File;

public class DataAreaFactoryImpl implements DataAreaFactory {
	private static Logger log = Logger.getLogger(DataAreaFactoryImpl.class);
	
	/**
	 * Delegates to the full overload with the MySQL Connector/J driver class and Hibernate's
	 * MySQLDialect, so callers need only supply the URL and credentials.
	 */
	@Override
	public void createDataArea(String dataArea, String dataAreaLabel, String dbURL, String dbUsername, String dbPassword) {
		// 默认使用MySQL的连接参数完成数据库连接
		createDataArea(dataArea, dataAreaLabel, dbURL, dbUsername, dbPassword, "com.mysql.cj.jdbc.Driver", "org.hibernate.dialect.MySQLDialect");
	}
	
	@Override
	public void createDataArea(String dataArea, String dataAreaLabel, String dbURL, String dbUsername, String dbPassword, String dbDriverClass, String dbDialect) {
		log.info(String.format("开始创建%s账套", dataArea));
		
		log.info(String.format("基于账套配置模板文件生成新账套的配置文件"));
		// Both the output directory and the template are resolved under the container directory
		// reported by DravedorEnvironment.
		File dataAreaBaseDir = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(), "WEB-INF/config/dataArea");
		File templateConfigFile = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(), "WEB-INF/config/dataArea.template.xml");
		// Editable mode is requested so the template's properties can be overwritten before the
		// configuration is written out.
		Configuration configuration = ObjectContainer.getInstance(ConfigurationFactory.class).buildConfiguration(templateConfigFile, ConfigurationMode.Editable);
		ConfigurationSection generalSection = configuration.getSection("general-configuration");
		generalSection.setProperty("dravedor.framework.data.data_area_id", dataArea);
		generalSection.setProperty("dravedor.framework.data.data_area_label", dataAreaLabel);
		// The connection settings live in the session-factory section nested inside
		// hibernate-configuration.
		ConfigurationSection hibernateSection = configuration.getSection("hibernate-configuration").getSection("session-factory");
		hibernateSection.setProperty("hibernate.connection.url", dbURL);
		hibernateSection.setProperty("hibernate.connection.driver_class", dbDriverClass);
		hibernateSection.setProperty("hibernate.connection.username", dbUsername);
		hibernateSection.setProperty("hibernate.connection.password", dbPassword);
		hibernateSection.setProperty("dialect", dbDialect);
		
		log.info(String.format("将配置信息写入账套的配置文件：dataArea.%s.xml", dataArea));
		// For example, dataArea "acme" produces WEB-INF/config/dataArea/dataArea.acme.xml.
		File dataAreaConfigFile = new File(dataAreaBaseDir, String.format("dataArea.%s.xml", dataArea));
		ObjectContainer.getInstance(ConfigurationWriter.class).writeConfiguration(configuration, dataAreaConfigFile);
		
		log.info(String.format("启用新创建的账套：%s", dataArea));
		// Enabling follows the write, so the area's configuration file already exists on disk when
		// it is enabled.
		ObjectContainer.getInstance(DataAreaManager.class).enableDataArea(dataArea);
		
		log.info("通知DataAreaListener，有新的账套创建");
		ApplicationEventHelper.publishApplicationEvent(new DataAreaCreatedEvent(dataArea));
		
		log.info("通知DataAreaListener，有新的账套初始化");
		// The switcher registered under this key is pointed at the new area, so the initialization
		// event fires inside a session bound to that area; endUsingDataArea then releases it.
		ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF").startUsingDataArea(dataArea);
		DravedorSessionTemplate.run(() -> {
			ApplicationEventHelper.publishApplicationEvent(new DataAreaIntializedEvent(dataArea));											
		});
		ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF").endUsingDataArea(dataArea);
	}

}
