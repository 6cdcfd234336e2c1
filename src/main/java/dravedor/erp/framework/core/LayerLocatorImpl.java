package dravedor.erp.framework.core;

import java.io.File;

/**
 * 层定位器的实现：基础层位于框架容器的WEB-INF/layers目录下，每层一个子目录
 */
class LayerLocatorImpl implements LayerLocator {
	@Override
	public File getLayersRoot() {
		return new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(), "WEB-INF/layers");
	}
}
