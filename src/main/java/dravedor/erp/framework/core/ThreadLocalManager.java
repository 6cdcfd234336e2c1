/*
 * Keeps a map of named values for each thread, created on first use, with typed helpers for the
 * session id and trace id. Because the values live in a ThreadLocal, a value set on one thread is
 * never seen by another thread.
 */
package dravedor.erp.framework.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * ThreadLocal管理器
 */
public class ThreadLocalManager {
	private static final ThreadLocal<Map<String, Object>> propertiesHolder = new ThreadLocal<>();

	private static Map<String, Object> getPropertyMap() {
		Map<String, Object> map = propertiesHolder.get();

		// The map is created by the first get, set or remove on a thread, so getProperty on a
		// fresh thread returns null instead of failing.
		if (map == null) {
			map = Collections.synchronizedMap(new HashMap<String, Object>());
			propertiesHolder.set(map);
		}
		return map;
	}

	public static Object getProperty(String key) {
		Map<String, Object> map = getPropertyMap();
		return map.get(key);
	}

	public static void setProperty(String key, Object value) {
		Map<String, Object> map = getPropertyMap();
		map.put(key, value);
	}

	public static void removeProperty(String key) {
		Map<String, Object> map = getPropertyMap();
		map.remove(key);
	}

	/**
	 * clear replaces the map with a new empty one instead of removing the ThreadLocal, so the
	 * thread keeps an empty map afterwards.
	 */
	public static void clear() {
		propertiesHolder.set(Collections.synchronizedMap(new HashMap<String, Object>()));
	}
	
	public static void setDravedorSessionId(String dravedorSessionId){
		setProperty(ThreadConstants.DRAVEDOR_SESSION_ID, dravedorSessionId);
	}
	
	public static void removeDravedorSessionId(){
		removeProperty(ThreadConstants.DRAVEDOR_SESSION_ID);
	}
	
	public static String getDravedorSessionId(){
		return (String) getProperty(ThreadConstants.DRAVEDOR_SESSION_ID);
	}
	
	/**
	 * The trace id is stored under a literal key, while the session id uses the key from
	 * ThreadConstants.
	 */
	public static void setTraceId(String traceId) {
		setProperty("Dravedor_Trace_Id", traceId);
	}

	public static String getTraceId() {
		return (String) getProperty("Dravedor_Trace_Id");
	}
}
