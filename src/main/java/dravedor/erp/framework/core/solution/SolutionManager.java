package dravedor.erp.framework.core.solution;

/**
 * 方案实例管理器
 */
public interface SolutionManager {
	void registerObjects(String solutionName);

	void initialize(String solutionName);

	void destroy();

	void destroy(String solutionName);

	Solution getSolution(String solutionName);
}
