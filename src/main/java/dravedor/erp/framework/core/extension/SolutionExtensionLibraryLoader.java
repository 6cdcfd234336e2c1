package dravedor.erp.framework.core.extension;

/**
 * 方案扩展类库加载器
 */
public interface SolutionExtensionLibraryLoader {
	void loadSolutionExtensionJARs(String solutionName);
}
