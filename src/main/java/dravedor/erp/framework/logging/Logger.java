/*
 * Thin wrapper over a log4j logger that turns every message into a string before delegating each
 * level call. The class-based factory shortens names that begin with "dravedor.erp." and the
 * string-based factory uses the name as given. Each factory call builds a new wrapper around
 * whatever logger log4j returns for that name.
 */
package dravedor.erp.framework.logging;

public final class Logger {

	private org.apache.log4j.Logger innerLogger;
	private final String pattern = "%s,%s";

	private Logger(org.apache.log4j.Logger innerLogger) {
		this.innerLogger = innerLogger;
	}

	public static Logger getLogger(Class<?> c) {
		String loggerName = c.getName();
		if (loggerName.startsWith("dravedor.erp.")) {
			// "dravedor.erp." is 13 characters, so dravedor.erp.framework.logging.BizLogger
			// becomes dravedor.framework.logging.BizLogger; classes outside that prefix keep their
			// name.
			loggerName = "dravedor." + loggerName.substring(13);
		}
		return new Logger(org.apache.log4j.Logger.getLogger(loggerName));
	}

	public static Logger getLogger(String name) {
		return new Logger(org.apache.log4j.Logger.getLogger(name));
	}

	public void debug(Object message) {
		innerLogger.debug(formatMessage(message));
	}

	public void debug(Object message, Throwable t) {
		innerLogger.debug(formatMessage(message), t);
	}

	public void info(Object message) {
		innerLogger.info(formatMessage(message));
	}

	public void info(Object message, Throwable t) {
		innerLogger.info(formatMessage(message), t);
	}

	public void warn(Object message) {
		innerLogger.warn(formatMessage(message));
	}

	public void warn(Object message, Throwable t) {
		innerLogger.warn(formatMessage(message), t);
	}

	public void error(Object message) {
		innerLogger.error(formatMessage(message));
	}

	public void error(Object message, Throwable t) {
		innerLogger.error(formatMessage(message), t);
	}

	public void fatal(Object message) {
		innerLogger.fatal(formatMessage(message));
	}

	public void fatal(Object message, Throwable t) {
		innerLogger.fatal(formatMessage(message), t);
	}

	private String formatMessage(Object message) {
		// A null message logs as an empty string; anything else goes through toString, which for a
		// BizLog yields its "key:value" list.
		return message == null ? "" : message.toString();
	}
}
