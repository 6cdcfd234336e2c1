package dravedor.erp.framework.logging;

import java.util.List;

/**
 * 业务日志序列化器
 */
public interface BizLogAppender {

	void writeLog(BizLog bizLog);

	/**
	 * 登记过滤器：登记后只记录这些类型的业务日志，未登记时记录所有类型
	 */
	void registerFilter(Class<? extends BizLog> filterType);

	List<Class<? extends BizLog>> getFilters();
}
