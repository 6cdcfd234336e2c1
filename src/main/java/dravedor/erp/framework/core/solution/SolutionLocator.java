package dravedor.erp.framework.core.solution;

import java.io.File;

/**
 * 方案定位器
 */
public interface SolutionLocator {
	/**
	 * 方案根目录
	 */
	File getSolutionsRoot();

	/**
	 * 方案包（name.app）或方案目录，方案包优先
	 */
	File getSolutionFile(String solutionName);

	/**
	 * 源码部署方案的字节码目录
	 */
	File getSolutionClassesDir(String solutionName);
}
