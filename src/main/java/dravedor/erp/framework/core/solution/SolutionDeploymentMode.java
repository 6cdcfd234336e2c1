package dravedor.erp.framework.core.solution;

/**
 * 方案的部署模式：源码目录或方案包
 */
public enum SolutionDeploymentMode {
	Source, Package
}
