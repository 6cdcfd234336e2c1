package dravedor.erp.framework.core.plugin;

/**
 * 方案插件对其他方案插件的依赖
 */
public interface SolutionPluginDependency {
}
