package dravedor.erp.framework.core;

import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * 层内应用（方案、方案插件、方案扩展）的类加载器，挂在所属层的LayerClassLoader之下
 * <p>
 * loadAppClass和findLoadedAppClass只在本加载器内查找：LayerClassLoader在自身找不到类时会逐个询问层内的应用类加载器，
 * 若在此处再委托给父加载器将形成递归。
 */
public class LayerAppClassLoader extends URLClassLoader {
	static {
		ClassLoader.registerAsParallelCapable();
	}

	private final String appName;

	private final String solutionName;

	public LayerAppClassLoader(LayerClassLoader parent, String appName) {
		super(new URL[0], parent);
		this.appName = appName;
		if ("plg".equals(parent.getLayerName())) {
			// 插件应用所属的方案
			SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
					.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(appName);
			this.solutionName = solutionPluginDefinition == null ? null : solutionPluginDefinition.getSolutionName();
		} else {
			this.solutionName = appName;
		}
	}

	/**
	 * 应用名称：方案名、插件名或扩展所属的方案名
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * 应用所属的方案名称，插件应用为其所属方案
	 */
	public String getSolutionName() {
		return solutionName;
	}

	/**
	 * 增加类或JAR包的存放位置
	 *
	 * @param repository 目录或JAR包的URL
	 */
	public void addRepository(String repository) {
		try {
			super.addURL(new URL(repository));
		} catch (MalformedURLException e) {
			IllegalArgumentException iae = new IllegalArgumentException("Invalid repository: " + repository);
			iae.initCause(e);
			throw iae;
		}
	}

	/**
	 * 只在本应用类加载器中加载类，不委托父加载器
	 */
	Class<?> loadAppClass(String name, boolean resolve) throws ClassNotFoundException {
		synchronized (getClassLoadingLock(name)) {
			Class<?> clazz = findLoadedClass(name);
			if (clazz == null) {
				clazz = findClass(name);
			}
			if (resolve) {
				resolveClass(clazz);
			}
			return clazz;
		}
	}

	/**
	 * 获取本应用类加载器已经加载的类
	 */
	Class<?> findLoadedAppClass(String name) {
		return findLoadedClass(name);
	}

	/**
	 * 重写以便同包的LayerClassLoader可以直接在本应用类加载器中查找类
	 */
	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		return super.findClass(name);
	}

	@Override
	public String toString() {
		return "LayerAppClassLoader [appName=" + appName + ", solutionName=" + solutionName + "]@"
				+ Integer.toHexString(hashCode());
	}
}
