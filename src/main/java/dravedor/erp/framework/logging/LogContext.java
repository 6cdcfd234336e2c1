/*
 * Process-wide key/value store reached through a lazily created shared instance. The constructor
 * is public, so separately constructed instances have their own maps.
 */
package dravedor.erp.framework.logging;

import java.util.HashMap;
import java.util.Map;

class LogContext {

	private Map<String, Object> contextMap = new HashMap<String, Object>();

	public LogContext() {

	}

	private static LogContext instance;
	public static LogContext getInstance() {
		// Created on the first getInstance call and reused afterwards.
		if (instance == null) {
			instance = new LogContext();
		}
		return instance;
	}

	public Object getValue(String key) {
		// Returns null both for a missing key and for a key stored with null.
		return this.contextMap.get(key);
	}

	public void setValue(String key, Object value) {
		this.contextMap.put(key, value);
	}
}
