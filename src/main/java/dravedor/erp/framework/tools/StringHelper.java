package dravedor.erp.framework.tools;

import org.apache.commons.lang.StringUtils;

/**
 * 字符串帮助类
 */
public final class StringHelper {

	private StringHelper() {
	}

	/**
	 * 首字母小写
	 */
	public static String lowerFirst(String value) {
		if (value == null || value.isEmpty()) {
			return value;
		}
		return value.substring(0, 1).toLowerCase() + value.substring(1);
	}

	/**
	 * 首字母大写
	 */
	public static String upperFirst(String value) {
		if (value == null || value.isEmpty()) {
			return value;
		}
		return value.substring(0, 1).toUpperCase() + value.substring(1);
	}

	/**
	 * 去掉左边的空白字符
	 */
	public static String trimLeft(String value) {
		return StringUtils.stripStart(value, null);
	}

	/**
	 * 去掉右边的空白字符
	 */
	public static String trimRight(String value) {
		return StringUtils.stripEnd(value, null);
	}

	/**
	 * 去掉两端的空白字符，并将中间连续的空白字符合并为一个空格
	 */
	public static String trimThrough(String value) {
		if (value == null) {
			return null;
		}
		return value.trim().replaceAll("\\s+", " ");
	}

	public static boolean isNotBlank(String value) {
		return StringUtils.isNotBlank(value);
	}
}
