package dravedor.erp.framework.exception;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 异常处理策略：按策略名称登记异常处理链，处理完成后总是重新抛出（非受检）异常
 */
public final class ExceptionPolicy {

	private static Map<String, ExceptionHandlerChain> policies = new ConcurrentHashMap<String, ExceptionHandlerChain>();

	private ExceptionPolicy() {
	}

	public static void registerPolicy(String policyName, ExceptionHandlerChain handlerChain) {
		policies.put(policyName, handlerChain);
	}

	/**
	 * 按策略处理异常，最后将处理结果抛出
	 *
	 * @param exception  异常
	 * @param policyName 策略名称
	 */
	public static void handleException(Exception exception, String policyName) {
		Exception result = exception;
		ExceptionHandlerChain handlerChain = policies.get(policyName);
		if (handlerChain != null) {
			result = handlerChain.handleException(exception);
			if (result == null) {
				result = exception;
			}
		}
		if (result instanceof RuntimeException) {
			throw (RuntimeException) result;
		}
		throw new ERPException(result);
	}
}
