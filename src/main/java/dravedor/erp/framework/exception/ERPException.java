package dravedor.erp.framework.exception;

/**
 * 系统通用异常，带有异常级别和错误码
 */
public class ERPException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private ERPExceptionType exceptionType = ERPExceptionType.ERROR;

	private String message;

	private String errorCode;

	public ERPException(ERPExceptionType exceptionType, String message) {
		super(message);
		this.exceptionType = exceptionType;
		this.message = message;
	}

	public ERPException(String message) {
		super(message);
		this.message = message;
	}

	public ERPException(ERPExceptionType exceptionType, String message, Throwable cause) {
		super(message, cause);
		this.exceptionType = exceptionType;
		this.message = message;
	}

	public ERPException(String message, Throwable cause) {
		super(message, cause);
		this.message = message;
	}

	/**
	 * 仅包装原始异常：异常信息留空，由异常翻译处理器根据原始异常给出
	 */
	public ERPException(Throwable cause) {
		super(cause);
	}

	public ERPException(ERPExceptionType exceptionType, Throwable cause) {
		super(cause);
		this.exceptionType = exceptionType;
	}

	/**
	 * 获取异常级别
	 */
	public ERPExceptionType getExceptionType() {
		return exceptionType;
	}

	@Override
	public String getMessage() {
		return message;
	}

	/**
	 * 设置异常信息（如异常翻译后的提示信息）
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
}
