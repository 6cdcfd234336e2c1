package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.solution.SolutionLayerDependency;

/**
 * 方案插件对层的依赖（与方案对层的依赖相同）
 */
public class SolutionPluginLayerDependency extends SolutionLayerDependency {
}
