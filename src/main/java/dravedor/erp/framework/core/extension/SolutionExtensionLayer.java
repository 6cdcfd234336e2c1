package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.Layer;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.Logger;

/**
 * 方案扩展层ext：各个扩展的托管对象注册和初始化由方案加载管理器逐个扩展完成，层销毁时销毁全部扩展实例
 */
public class SolutionExtensionLayer extends Layer {
	private static final Logger logger = Logger.getLogger(SolutionExtensionLayer.class);

	@Override
	public void registerObjects() {
		// 扩展的托管对象在加载方案时由SolutionExtensionManager.registerObjects(solutionName)注册
		logger.debug(String.format("%s层的托管对象随方案扩展加载注册", getLayerName()));
	}

	@Override
	public void initialize() {
		// 扩展在加载方案时由SolutionExtensionManager.initialize(solutionName)初始化
		logger.debug(String.format("%s层的扩展随方案加载初始化", getLayerName()));
	}

	@Override
	public void destroy() {
		ObjectContainer.getInstance(SolutionExtensionManager.class).destroy();
	}
}
