package dravedor.erp.framework.core;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;

/**
 * 运行环境：框架容器目录（系统参数g3.container.dir）、容器配置文件WEB-INF/config/Config.xml、临时目录和Dravedor目录
 */
public class DravedorEnvironment {
	private Configuration configuration;

	/**
	 * 获取框架容器目录
	 */
	public File getContainerDir() {
		return new File(System.getProperty("g3.container.dir"));
	}

	/**
	 * 获取容器配置（WEB-INF/config/Config.xml），首次调用时解析
	 */
	public synchronized Configuration getConfiguration() {
		if (configuration == null) {
			File configFile = new File(getContainerDir(), "WEB-INF/config/Config.xml");
			configuration = ObjectContainer.getInstance(ConfigurationFactory.class).buildConfiguration(configFile);
		}
		return configuration;
	}

	/**
	 * 获取临时文件目录
	 */
	public File getTmpDir() {
		return FileUtils.getTempDirectory();
	}

	/**
	 * 获取Dravedor目录：框架容器目录的上级目录，与默认的资源目录（../Resource）同级，前端源码位于其下的Project/Client/DravedorERP
	 */
	public File getDravedorDir() {
		return getContainerDir().getAbsoluteFile().getParentFile();
	}
}
