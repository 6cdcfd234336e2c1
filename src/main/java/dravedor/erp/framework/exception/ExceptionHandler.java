package dravedor.erp.framework.exception;

/**
 * 异常处理器：处理异常并返回交给下一个处理器的异常
 */
public interface ExceptionHandler {

	Exception handleException(Exception exception);
}
