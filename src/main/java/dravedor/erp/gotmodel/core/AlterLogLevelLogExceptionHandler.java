package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.exception.ExceptionHandler;
import dravedor.erp.framework.logging.Logger;

/**
 * 记录异常日志：ERPException按其异常级别记录，其他异常按ERROR级别记录，异常原样交给下一个处理器
 */
public class AlterLogLevelLogExceptionHandler implements ExceptionHandler {
	private static final Logger logger = Logger.getLogger(AlterLogLevelLogExceptionHandler.class);

	@Override
	public Exception handleException(Exception exception) {
		ERPExceptionType exceptionType = ERPExceptionType.ERROR;
		if (exception instanceof ERPException && ((ERPException) exception).getExceptionType() != null) {
			exceptionType = ((ERPException) exception).getExceptionType();
		}
		String message = exception.getMessage();
		switch (exceptionType) {
		case DEBUG:
			logger.debug(message, exception);
			break;
		case INFO:
			logger.info(message, exception);
			break;
		case WARN:
			logger.warn(message, exception);
			break;
		case FATAL:
			logger.fatal(message, exception);
			break;
		default:
			logger.error(message, exception);
			break;
		}
		return exception;
	}
}
