package dravedor.erp.layers.ent.core;

import dravedor.erp.framework.logging.Logger;

/**
 * ent层的层实现类，本层没有需要注册的托管对象和初始化工作
 */
public class Layer extends dravedor.erp.framework.core.Layer {
	private static final Logger logger = Logger.getLogger(Layer.class);

	@Override
	public void registerObjects() {
		logger.debug(String.format("%s层没有需要注册的托管对象", getLayerName()));
	}

	@Override
	public void initialize() {
		logger.debug(String.format("%s层初始化完成", getLayerName()));
	}

	@Override
	public void destroy() {
		logger.debug(String.format("%s层销毁完成", getLayerName()));
	}
}
