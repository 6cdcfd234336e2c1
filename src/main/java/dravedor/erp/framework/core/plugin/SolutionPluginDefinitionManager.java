package dravedor.erp.framework.core.plugin;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * 方案插件定义管理器
 */
public interface SolutionPluginDefinitionManager {
	List<SolutionPluginDefinition> getSolutionPlugins();

	List<SolutionPluginDefinition> getSolutionPlugins(String solutionName);

	List<SolutionPluginDefinition> getSolutionPlugins(SolutionPluginDeploymentMode deploymentMode);

	void resolveSolutionPlugins();

	SolutionPluginDefinition resolveSolutionPlugin(File solutionPluginPath);

	SolutionPluginDefinition removeSolutionPlugin(String solutionPluginName);

	Collection<SolutionPluginDefinition> removeSolutionPlugins(String solutionName);

	boolean solutionPluginExists(String solutionPluginName);

	SolutionPluginDefinition getSolutionPlugin(String solutionPluginName);

	boolean haveSolutionPlugins();
}
