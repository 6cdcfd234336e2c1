/*
 * Base for business-log appenders that owns the filter list. Subclasses implement writeLog, and
 * the appender chain reads getFilters to decide whether an entry reaches the appender.
 */
package dravedor.erp.framework.logging;

import java.util.ArrayList;
import java.util.List;

/**
 * 业务日志序列化器基类，实现添加过滤器功能
 *
 */
public abstract class BizLogAppenderBase implements BizLogAppender {

	/**
	 * Exact BizLog classes this appender accepts; duplicates are kept, and an empty list means
	 * every type is accepted.
	 */
	private List<Class<? extends BizLog>> filters = new ArrayList<Class<? extends BizLog>>();

	@Override
	public abstract void writeLog(BizLog bizLog);

	@Override
	public void registerFilter(Class<? extends BizLog> filterType) {
		this.filters.add(filterType);
	}

	@Override
	public List<Class<? extends BizLog>> getFilters() {
		// Returns the list itself, not a copy.
		return this.filters;
	}
}
