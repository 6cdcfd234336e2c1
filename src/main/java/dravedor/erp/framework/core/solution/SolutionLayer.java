package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.Layer;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.Logger;

/**
 * 方案层app：各个方案的托管对象注册和初始化由方案加载管理器逐个方案完成，层销毁时销毁全部方案实例
 */
public class SolutionLayer extends Layer {
	private static final Logger logger = Logger.getLogger(SolutionLayer.class);

	@Override
	public void registerObjects() {
		// 方案的托管对象在加载方案时由SolutionManager.registerObjects(solutionName)注册
		logger.debug(String.format("%s层的托管对象随方案加载注册", getLayerName()));
	}

	@Override
	public void initialize() {
		// 方案在加载时由SolutionManager.initialize(solutionName)初始化
		logger.debug(String.format("%s层的方案随方案加载初始化", getLayerName()));
	}

	@Override
	public void destroy() {
		ObjectContainer.getInstance(SolutionManager.class).destroy();
	}
}
