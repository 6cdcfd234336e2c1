package dravedor.erp.framework.core.extension;

import java.io.File;
import java.util.List;

/**
 * 方案扩展定义管理器
 */
public interface SolutionExtensionDefinitionManager {
	List<SolutionExtensionDefinition> getSolutionExtensions();

	List<SolutionExtensionDefinition> getSolutionExtensions(SolutionExtensionDeploymentMode mode);

	SolutionExtensionDefinition resolveSolutionExtension(File solutionExtensionPath);

	void resolveSolutionExtensions();

	SolutionExtensionDefinition removeSolutionExtension(String solutionName);

	boolean solutionExtensionExists(String solutionName);

	SolutionExtensionDefinition getSolutionExtension(String solutionName);

	boolean haveSolutionExtensions();
}
