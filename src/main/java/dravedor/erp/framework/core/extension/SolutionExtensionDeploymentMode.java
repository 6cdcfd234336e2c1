package dravedor.erp.framework.core.extension;

/**
 * 方案扩展的部署模式：源码目录或扩展包
 */
public enum SolutionExtensionDeploymentMode {
	Source, Package
}
