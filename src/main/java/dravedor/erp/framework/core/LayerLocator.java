package dravedor.erp.framework.core;

import java.io.File;

/**
 * 层定位器：确定基础层所在的根目录
 */
public interface LayerLocator {
	File getLayersRoot();
}
