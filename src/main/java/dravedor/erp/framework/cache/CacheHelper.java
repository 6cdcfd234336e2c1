package dravedor.erp.framework.cache;

import dravedor.erp.framework.core.ObjectContainer;

import java.util.concurrent.Future;

/**
 * 全局缓存的快捷入口
 */
public final class CacheHelper {

	private CacheHelper() {
	}

	public static Object getGlobalCache(Object space, Object key) {
		return ObjectContainer.getInstance(GlobalCacheManager.class).get(space, key);
	}

	public static void putGlobalCache(Object space, Object key, Object value) {
		ObjectContainer.getInstance(GlobalCacheManager.class).put(space, key, value);
	}

	public static void putGlobalCache(Object space, Object key, Future<?> future) {
		ObjectContainer.getInstance(GlobalCacheManager.class).put(space, key, future);
	}

	public static void removeGlobalCache(Object space, Object key) {
		ObjectContainer.getInstance(GlobalCacheManager.class).remove(space, key);
	}
}
