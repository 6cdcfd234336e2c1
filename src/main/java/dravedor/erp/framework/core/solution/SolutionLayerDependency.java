/*
 * Plain holder for one dependency on another layer, given by namespace, layer name and layer
 * version as strings, with unchecked getters and setters.
 */
package dravedor.erp.framework.core.solution;

/**
 * 方案版本层间依赖
 */
public class SolutionLayerDependency {
	private String namespace;
	private String layerName;
	private String layerVersion;
	
	public String getNamespace() {
		return namespace;
	}
	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}
	public String getLayerName() {
		return layerName;
	}
	public void setLayerName(String layerName) {
		this.layerName = layerName;
	}
	public String getLayerVersion() {
		return layerVersion;
	}
	public void setLayerVersion(String layerVersion) {
		this.layerVersion = layerVersion;
	}
}
