package dravedor.erp.framework.core;

/**
 * 应用加载管理器
 */
public interface SolutionLoaderManager {
	void loadSolutions();

	void loadSolution(String solutionName);

	void unloadSolution(String solutionName);
}
