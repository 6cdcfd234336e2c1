package dravedor.erp.framework.exception;

/**
 * 异常级别
 */
public enum ERPExceptionType {
	/**
	 * Declared from least to most severe, so ordinal order follows severity.
	 */
	DEBUG,
	INFO,
	WARN,
	ERROR,
	FATAL
}
