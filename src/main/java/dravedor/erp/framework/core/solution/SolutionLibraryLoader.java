package dravedor.erp.framework.core.solution;

/**
 * 方案类库加载器
 */
public interface SolutionLibraryLoader {
	void loadSolutionJARs(String solutionName);
}
