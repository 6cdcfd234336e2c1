package dravedor.erp.framework.logging;

/**
 * 业务日志序列化器链：业务日志交给所有匹配过滤器的序列化器记录
 */
public interface BizLogAppenderChain {

	<T extends BizLogAppender> void addAppender(T appender);

	<T extends BizLogAppender> T getAppender(Class<T> appenderType);

	void writeLog(BizLog bizLog);
}
