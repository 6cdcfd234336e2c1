package dravedor.erp.framework.exception;

/**
 * 将异常以ERPException的形式抛出，传递到客户端
 */
public class ThrowERPExceptionToClientExceptionHandler implements ExceptionHandler {

	@Override
	public Exception handleException(Exception exception) {
		if (exception instanceof ERPException) {
			throw (ERPException) exception;
		}
		throw new ERPException(exception.getMessage(), exception);
	}
}
