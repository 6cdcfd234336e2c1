/*
 * Appender that writes each accepted entry's toString text at info level to one logger named after
 * this class.
 */
package dravedor.erp.framework.logging;

public class Log4jBizLogAppenderImpl extends BizLogAppenderBase {

	private static Logger logger = Logger.getLogger(Log4jBizLogAppenderImpl.class);

	@Override
	public void writeLog(BizLog bizLog) {
		logger.info(bizLog);
	}
}
