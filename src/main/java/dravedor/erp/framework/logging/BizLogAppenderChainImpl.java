/*
 * Fans each business log entry out to registered appenders in registration order. Each appender's
 * filter list is checked first. getAppender looks an appender up by its exact runtime class and
 * throws an ERPException when none is registered.
 */
package dravedor.erp.framework.logging;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.ArrayList;
import java.util.List;

public class BizLogAppenderChainImpl implements BizLogAppenderChain {

	private static Logger logger = Logger.getLogger(BizLogAppenderChainImpl.class);

	/**
	 * Iteration order here is the order in which writeLog visits appenders.
	 */
	private List<BizLogAppender> appenders = new ArrayList<BizLogAppender>();

	@Override
	public synchronized <T extends BizLogAppender> void addAppender(T appender) {
		this.appenders.add(appender);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends BizLogAppender> T getAppender(Class<T> appenderType) {
		for (BizLogAppender appender : this.appenders) {
			// Exact class equality, so a subclass of appenderType is not returned; with duplicates
			// the first registered wins.
			if (appender.getClass().equals(appenderType)) {
				return (T)appender;
			}
		}

		throw new ERPException(ERPExceptionType.WARN, String.format("系统中找不到类型为%s的业务日志序列化器！", appenderType));
	}

	@Override
	public void writeLog(BizLog bizLog) {
		for (BizLogAppender appender : this.appenders) {
			if (matchesFilter(appender, bizLog)) {
				// An exception thrown by an appender stops the remaining appenders for this entry;
				// BizLogger's default path catches it.
				appender.writeLog(bizLog);
			} else {
				logger.info(String.format("%s类型的业务日志无需通过%s类型的Appender记录！",
										  bizLog.getClass().getSimpleName(),
										  appender.getClass().getSimpleName()));
			}
		}
	}

	private boolean matchesFilter(BizLogAppender appender, BizLog bizLog) {
		List<Class<? extends BizLog>> filters = appender.getFilters();
		if (filters.size() == 0) {//如果Appender没有注册过滤器则认为支持所有日志类型
			return true;
		}

		for (Class<? extends BizLog> filter : filters) {
			// Matching uses the entry's exact class: a filter of BizLog.class does not match an
			// instance of a BizLog subclass.
			if (filter.equals(bizLog.getClass())) {
				return true;
			}
		}

		return false;
	}
}
