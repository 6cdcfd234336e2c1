package dravedor.erp.framework.core;

import java.nio.file.Path;

/**
 * 层定义管理器，保存当前运行时环境的层链定义
 */
public interface LayerDefinationManager {
	boolean layerExists(String layerName);

	LayerDefination getLayer(String layerName);

	LayerDefination getCurrentLayer();

	LayerDefination getRootLayer();

	int getLayerLevel(String layerName);

	void resolveLayers();

	LayerDefination resolveLayer(Path layerDir);

	void initSolutionLayerDefination();

	void initSolutionPluginLayerDefination();

	void initExntensionLayerDefination();
}
