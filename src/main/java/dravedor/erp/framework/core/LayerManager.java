package dravedor.erp.framework.core;

/**
 * 层管理器，管理各层的层实例
 */
public interface LayerManager {
	Layer getLayer(String layerName);

	Layer getOwnedLayer(Class<?> gotClass);

	Layer getCurrentLayer();

	Layer getRootLayer();

	void registerObjects();

	void initLayers();

	void initSolutionLayer();

	void initSolutionPluginLayer();

	void initSolutionExntensionLayer();

	void destroyLayers();
}
