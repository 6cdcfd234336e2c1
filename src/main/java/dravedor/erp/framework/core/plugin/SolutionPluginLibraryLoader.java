package dravedor.erp.framework.core.plugin;

/**
 * 方案插件类库加载器
 */
public interface SolutionPluginLibraryLoader {
	void loadSolutionPluginJARs(String solutionPluginName);
}
