package dravedor.erp.framework.core;

/**
 * 层的部署模式：源码或包
 */
public enum LayerDeploymentMode {
	Source, Package
}
