package dravedor.erp.gotmodel.util;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.sql.Time;

import org.apache.commons.lang.StringUtils;

/**
 * 时间帮助类。空时间（00:00:00）是唯一的实例timeNull()，可用==比较。
 */
public final class SysTimeHelper {

	/**
	 * 空时间的专用类型：序列化时（DateTimeNullSerializer）按类型区分空时间和普通时间
	 */
	public static final class TimeNull extends Time {
		private static final long serialVersionUID = 1L;

		private TimeNull() {
			// This is midnight in the default time zone, the same instant Time.valueOf gives for
			// "00:00:00".
			super(Time.valueOf("00:00:00").getTime());
		}
	}

	private static final Time timeNull = new TimeNull();

	private SysTimeHelper() {
	}

	/**
	 * 空时间（00:00:00）
	 */
	public static Time timeNull() {
		return timeNull;
	}

	/**
	 * 取时间戳的时间部分（精确到秒）
	 */
	public static Time simpleTime(long timeMillis) {
		// toString yields HH:mm:ss in local time, which drops the date and the milliseconds;
		// 08:15:30.250 becomes 08:15:30.
		return valueOf(new Time(timeMillis).toString());
	}

	/**
	 * 解析HH:mm:ss格式的时间；空字符串返回空时间
	 */
	public static Time valueOf(String value) {
		if (StringUtils.isBlank(value)) {
			// Null or blank input gives the shared empty time.
			return timeNull;
		}
		try {
			Time time = Time.valueOf(value.trim());
			// Any value that lands on midnight returns the shared instance, so == comparisons keep
			// working.
			return time.getTime() == timeNull.getTime() ? timeNull : time;
		} catch (IllegalArgumentException e) {
			throw new ERPException(ERPExceptionType.WARN, "无法解析为合适的时间：" + value, e);
		}
	}
}
