package dravedor.erp.framework.core.plugin;

import java.io.File;
import java.util.Collection;

/**
 * 方案插件定位器
 */
public interface SolutionPluginLocator {
	/**
	 * 方案插件根目录
	 */
	File getSolutionPluginsRoot();

	/**
	 * 方案的全部插件包（.plugin）或插件目录
	 */
	Collection<File> getSolutionPluginFiles(String solutionName);

	/**
	 * 源码部署插件的字节码目录
	 */
	File getSolutionPluginClassesDir(String solutionName, String solutionPluginName);
}
