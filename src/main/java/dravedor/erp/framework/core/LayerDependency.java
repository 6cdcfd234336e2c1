package dravedor.erp.framework.core;

/**
 * 层对其他层的依赖关系定义类。
 * 
 */
public class LayerDependency {
	/**
	 * 声明对应依赖声明的命名空间
	 */
	private String namespace;
	/**
	 * 被依赖的层名称
	 */
	private String layerName;
	/**
	 * 被依赖的层版本号
	 */
	private String layerVersion;

	/**
	 * 创建层之间依赖关系定义实例的构造函数。
	 * 
	 * @param namespace
	 *            声明命名空间
	 * @param layerName
	 *            被依赖层名称
	 * @param layerVersion
	 *            被依赖层版本
	 */
	public LayerDependency(String namespace, String layerName,
			String layerVersion) {
		super();
		this.namespace = namespace;
		this.layerName = layerName;
		this.layerVersion = layerVersion;
	}

	/**
	 * 获取声明命名空间
	 * 
	 * @return 声明命名空间
	 */
	public String getNamespace() {
		return namespace;
	}

	/**
	 * 获取被依赖层名称
	 * 
	 * @return 被依赖层名称
	 */
	public String getLayerName() {
		return layerName;
	}

	/**
	 * 获取被依赖层版本号
	 * 
	 * @return 被依赖层版本号
	 */
	public String getLayerVersion() {
		return layerVersion;
	}

}
