package dravedor.erp.framework.core.extension;

/**
 * 方案扩展模型聚合器
 */
public interface SolutionExtensionAggregator {
	void aggregateSolutionExtensions(String targetDir);

	void aggregateSolutionExtension(SolutionExtensionDefinition solutionExtensionDefinition, String targetDir);
}
