package dravedor.erp.framework.core.extension;

import java.io.File;

/**
 * 方案扩展包变化监听器
 */
public interface SolutionExtensionChangeListener {
	void onSolutionExtensionPackageCreate(File file);
}
