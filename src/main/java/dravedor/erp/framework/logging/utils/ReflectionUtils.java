package dravedor.erp.framework.logging.utils;

import java.lang.reflect.Method;

/**
 * 反射帮助类（日志用）
 */
public final class ReflectionUtils {

	private ReflectionUtils() {
	}

	/**
	 * 方法签名，如：String login(String, String, Object, String)；方法为null时为空字符串
	 */
	public static String getMethodSign(Method method) {
		if (method == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		builder.append(method.getReturnType().getSimpleName()).append(' ').append(method.getName()).append('(');
		Class<?>[] parameterTypes = method.getParameterTypes();
		for (int i = 0; i < parameterTypes.length; i++) {
			if (i > 0) {
				builder.append(", ");
			}
			builder.append(parameterTypes[i].getSimpleName());
		}
		builder.append(')');
		return builder.toString();
	}
}
