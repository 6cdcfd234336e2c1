package dravedor.erp.framework.core.solution;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 方案解析器
 */
public interface SolutionResolver {
	List<SolutionDefinition> resolveSolutions(String solutionsPath) throws IOException;

	SolutionDefinition resolveSolution(File solutionPath) throws IOException;

	boolean haveSolutions(File solutionRootDir);

	boolean isSolutionDir(File file);

	boolean isSolutionFile(File file);
}
