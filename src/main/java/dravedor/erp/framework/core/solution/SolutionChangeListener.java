package dravedor.erp.framework.core.solution;

import java.io.File;

/**
 * 方案包变化监听器
 */
public interface SolutionChangeListener {
	void onSolutionPackageCreate(File file);
}
