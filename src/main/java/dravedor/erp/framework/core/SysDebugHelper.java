/*
 * Provides a lazily created, process-wide debug hook whose concrete class is chosen by the current
 * layer name and loaded through that layer's class loader. Callers get it from getInstance and
 * then use the abstract hooks for client calls, record writes, HQL, web exceptions and custom
 * cut-ins.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;

/**
 * 系统调试辅助类（按当前层加载具体实现）
 */
public abstract class SysDebugHelper {
	private static SysDebugHelper cachedInstance;

	/**
	 * 获取实例对象
	 * 
	 * @return 当前层的实现实例
	 */
	public static synchronized SysDebugHelper getInstance() {
		if (cachedInstance == null) {
			// 获取当前层的名称
			String layer = ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName();
			// The app, plg and ext layers share the ent implementation. For example, the plg layer
			// loads dravedor.erp.layers.ent.core.SysDebugHelper through the ent class loader.
			if ("app".equals(layer) || "plg".equals(layer) || "ext".equals(layer)) {
				layer = "ent";
			}

			// 加载当前层的实现类
			try {
				LayerClassLoader classLoader = ObjectContainer.getInstance(ClassLoaderManager.class)
						.getLayerClassLoader(layer);
				cachedInstance = (SysDebugHelper) classLoader.loadClass(
						String.format("dravedor.erp.layers.%s.core.SysDebugHelper", layer)).newInstance();

			} catch (Exception e) {
				throw new ERPException("获取实例出错", e);
			}
		}
		return cachedInstance;
	}

	public abstract void clientCallIn(Object jsonLobjs, boolean encoding);

	public abstract void clientCallOut(Object result);

	public abstract void recordInsert(Object jsonLobjs);

	public abstract void recordUpdate(Object jsonLobjs);

	public abstract void recordDelete(Object jsonLobjs);

	public abstract void hql(String hql, Object... values);

	public abstract void webException(Exception e);

	public abstract void anyCutIn(String caseName, Object... args);
}
