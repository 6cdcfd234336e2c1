package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.Layer;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.Logger;

/**
 * 方案插件层plg：各个插件的托管对象注册和初始化由方案加载管理器逐个插件完成，层销毁时销毁全部插件实例
 */
public class SolutionPluginLayer extends Layer {
	private static final Logger logger = Logger.getLogger(SolutionPluginLayer.class);

	@Override
	public void registerObjects() {
		// 插件的托管对象在加载方案时由SolutionPluginManager.registerObjects(pluginName)注册
		logger.debug(String.format("%s层的托管对象随方案插件加载注册", getLayerName()));
	}

	@Override
	public void initialize() {
		// 插件在加载方案时由SolutionPluginManager.initialize(pluginName)初始化
		logger.debug(String.format("%s层的插件随方案加载初始化", getLayerName()));
	}

	@Override
	public void destroy() {
		ObjectContainer.getInstance(SolutionPluginManager.class).destroy();
	}
}
