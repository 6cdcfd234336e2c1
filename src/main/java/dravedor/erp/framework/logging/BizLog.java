/*
 * Collects free-form key/value properties for one business log entry and renders them as text.
 * Appenders pass the entry to the wrapper Logger, whose message formatting calls toString. toJson
 * throws an ERPException of type WARN instead of producing output.
 */
package dravedor.erp.framework.logging;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BizLog {

	/**
	 * A HashMap, so the order of pairs in toString output is not fixed and can differ from
	 * insertion order.
	 */
	private Map<String, Object> properties = new HashMap<String, Object>();

	/**
	 * 为日志实例增加额外属性
	 * @param key 属性名，如果键已存在则覆盖原有值
	 * @param value 属性值
	 */
	public void setProperty(String key, Object value) {
		this.properties.put(key, value);
	}

	public Map<String, Object> getBizLogProperties() {
		// The read-only view still reflects later setProperty calls on this entry, because it
		// wraps the live map.
		return Collections.unmodifiableMap(this.properties);
	}

	@Override
	public String toString() {
		StringBuffer logBuffer = new StringBuffer();
		for (String key : properties.keySet()) {
			if (logBuffer.length() > 0) {
				logBuffer.append(", ");
			}
			// Each pair renders as "key:value", joined by ", "; a null value prints "null", e.g.
			// {a=1, b=null} gives "a:1, b:null" in some order.
			logBuffer.append(key).append(":").append(String.valueOf(properties.get(key)));
		}

		return logBuffer.toString();
	}

	public String toJson() {
		throw new ERPException(ERPExceptionType.WARN, "目前暂时不需使用！");
	}
}
