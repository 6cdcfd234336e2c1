package dravedor.erp.framework.core;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * 层解析器：解析层目录中的层定义文件，构建层链
 */
public interface LayerResolver {
	/**
	 * 解析层根目录下的全部层，并在最上层的ent层之上构建方案层app、方案插件层plg和方案扩展层ext
	 *
	 * @param layersRoot 层根目录
	 * @return 层链，从最上层到最底层
	 */
	List<LayerDefination> resolveLayers(String layersRoot) throws IOException;

	/**
	 * 解析单个层目录
	 *
	 * @param layerDir 层目录
	 * @return 层定义
	 */
	LayerDefination resolveLayer(String layerDir) throws IOException;

	/**
	 * 生成方案层app的层目录
	 */
	Path makeSolutionLayerDir();

	/**
	 * 生成方案插件层plg的层目录
	 */
	Path makeSolutionPluginLayerDir();

	/**
	 * 生成方案扩展层ext的层目录
	 */
	Path makeExntensionLayerDir();
}
