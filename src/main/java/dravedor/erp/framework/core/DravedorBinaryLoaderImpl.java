package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;

/**
 * 层二进制加载器的实现：基础层的字节码位于层目录的binary/classes，依赖的JAR包位于binary/lib；
 * 方案层、方案插件层、方案扩展层的字节码由各自的LibraryLoader按应用加载
 */
class DravedorBinaryLoaderImpl implements DravedorBinaryLoader {
	private static final Logger logger = Logger.getLogger(DravedorBinaryLoaderImpl.class);

	@Override
	public void loadBinarys() {
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layer = layerDefinationManager.getRootLayer();
		while (true) {
			String layerName = layer.getLayerName();
			if (!"app".equals(layerName) && !"plg".equals(layerName) && !"ext".equals(layerName)) {
				loadLayerBinary(layer);
			}
			if ("Dravedor_ERP_No_More_Layer".equals(layer.getUpperLayer())) {
				break;
			}
			layer = layerDefinationManager.getLayer(layer.getUpperLayer());
		}
	}

	private void loadLayerBinary(LayerDefination layer) {
		LayerClassLoader layerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class)
				.getLayerClassLoader(layer.getLayerName());
		try {
			File classesDir = new File(layer.getLayerBinaryDir(), "classes");
			if (classesDir.isDirectory()) {
				logger.debug(String.format("加载%s层的字节码%s", layer.getLayerName(), classesDir.getAbsolutePath()));
				layerClassLoader.addRepository(classesDir.toURI().toURL().toString());
			}
			File[] jarFiles = new File(layer.getLayerBinaryDir(), "lib").listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.isFile() && file.getName().endsWith(".jar");
				}
			});
			if (jarFiles != null) {
				for (File jarFile : jarFiles) {
					layerClassLoader.addRepository(jarFile.toURI().toURL().toString());
				}
			}
			logger.info(String.format("%s层共加载了%s个Jar包", layer.getLayerName(), jarFiles == null ? 0 : jarFiles.length));
		} catch (MalformedURLException e) {
			throw new ERPException(String.format("加载%s层的字节码失败！", layer.getLayerName()), e);
		}
	}
}
