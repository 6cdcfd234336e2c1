package dravedor.erp.framework.core.plugin;

/**
 * 方案插件的部署模式：源码目录或插件包
 */
public enum SolutionPluginDeploymentMode {
	Source, Package
}
