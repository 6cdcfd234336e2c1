package dravedor.erp.framework.core.extension;

import java.io.File;

/**
 * 方案扩展定位器
 */
public interface SolutionExtensionLocator {
	/**
	 * 方案扩展根目录
	 */
	File getSolutionExtensionsRoot();

	/**
	 * 方案的扩展包（&lt;方案名&gt;.app.ext）或扩展目录，扩展包优先
	 */
	File getSolutionExtensionFile(String solutionName);

	/**
	 * 源码部署扩展的字节码目录
	 */
	File getSolutionExtensionClassesDir(String solutionName);
}
