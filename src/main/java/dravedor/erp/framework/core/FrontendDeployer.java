package dravedor.erp.framework.core;

/**
 * 前端资源部署器
 */
public interface FrontendDeployer {
	void deployers();

	void deployerSolution(String solutionName);

	void deployerSolutionPlugin(String solutionName, String solutinPluginName);

	void deployerSolutionExtension(String solutionName);
}
