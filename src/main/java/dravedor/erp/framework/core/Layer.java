package dravedor.erp.framework.core;

/**
 * 层的实现基类，每个层由一个层定义描述，层实现类负责注册本层的托管对象并初始化、销毁本层
 */
public abstract class Layer {
	private LayerDefination definition;

	public void setDefinition(LayerDefination definition) {
		this.definition = definition;
	}

	public String getLayerName() {
		return definition.getLayerName();
	}

	public String getUpperLayer() {
		return definition.getUpperLayer();
	}

	public String getLowerLayer() {
		return definition.getLowerLayer();
	}

	/**
	 * 注册本层的托管对象
	 */
	public abstract void registerObjects();

	/**
	 * 初始化本层
	 */
	public abstract void initialize();

	/**
	 * 销毁本层
	 */
	public abstract void destroy();
}
