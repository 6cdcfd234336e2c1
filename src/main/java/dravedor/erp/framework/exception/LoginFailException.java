package dravedor.erp.framework.exception;

/**
 * 登录失败异常
 */
public class LoginFailException extends ERPException {

	private static final long serialVersionUID = 1L;

	public LoginFailException(ERPExceptionType exceptionType, String message) {
		super(exceptionType, message);
	}

	public LoginFailException(String message, Throwable cause) {
		super(message, cause);
	}

	public LoginFailException(Throwable cause) {
		super(cause);
	}
}
