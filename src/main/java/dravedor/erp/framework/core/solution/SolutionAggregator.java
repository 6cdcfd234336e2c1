package dravedor.erp.framework.core.solution;

/**
 * 方案模型聚合器
 */
public interface SolutionAggregator {
	void aggregateSolutions(String targetDir);

	void aggregateSolution(SolutionDefinition solutionDefinition, String targetDir);
}
