package dravedor.erp.framework.core;

/**
 * 类加载器管理器，管理各层的层级类加载器
 */
public interface ClassLoaderManager {
	void initializeLayerClassLoaders();

	LayerClassLoader getCurrentLayerClassLoader();

	LayerClassLoader getLayerClassLoader(String layerName);

	LayerAppClassLoader getSolutionClassLoader(String solutionName);

	LayerAppClassLoader getSolutionPluginClassLoader(String solutionPluginName);

	LayerAppClassLoader getSolutionExtensionClassLoader(String solutionName);

	ClassLoader getFrameworkClassLoader();

	void destroyLayerClassLoaders();
}
