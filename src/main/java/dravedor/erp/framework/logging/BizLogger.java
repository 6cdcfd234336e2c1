/*
 * Static entry point that hands a BizLog to the BizLogAppenderChain obtained from ObjectContainer.
 * The public path swallows any exception and reports it as an error log line. A caller's work
 * therefore continues even when lookup or an appender fails.
 */
package dravedor.erp.framework.logging;

import dravedor.erp.framework.core.ObjectContainer;

public final class BizLogger {

	private static Logger logger = Logger.getLogger(BizLogger.class);

	public static void writeLog(BizLog bizLog) {
		// Always false, so the propagating branch of doWriteLog is reached only by a direct call
		// with true.
		doWriteLog(bizLog, false);
	}

	private static void doWriteLog(BizLog bizLog, boolean throwException) {
		if (throwException) {
			// Exceptions from container lookup or from the chain propagate to the caller in this
			// branch.
			ObjectContainer.getInstance(BizLogAppenderChain.class).writeLog(bizLog);
		} else {
			try {
				ObjectContainer.getInstance(BizLogAppenderChain.class).writeLog(bizLog);
			} catch (Exception e) {
				//不允许业务日志记录中出现的异常影响正常业务流程的继续进行
				logger.error(String.format("记录业务日志时出现错误：%s", e.toString()));
			}
		}
	}
}
