package dravedor.erp.gotmodel.util;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.sql.Date;
import java.util.Calendar;

import org.apache.commons.lang.StringUtils;

/**
 * 日期帮助类。空日期（1900-01-01）是唯一的实例dateNull()，可用==比较。
 */
public final class SysDateHelper {

	/**
	 * 空日期的专用类型：序列化时（DateTimeNullSerializer）按类型区分空日期和普通日期
	 */
	public static final class DateNull extends Date {
		private static final long serialVersionUID = 1L;

		private DateNull() {
			super(Date.valueOf("1900-01-01").getTime());
		}
	}

	private static final Date dateNull = new DateNull();

	private SysDateHelper() {
	}

	/**
	 * 空日期（1900-01-01）
	 */
	public static Date dateNull() {
		return dateNull;
	}

	/**
	 * 当天日期
	 */
	public static Date today() {
		return simpleDate(System.currentTimeMillis());
	}

	/**
	 * 取时间戳所在的日期（去掉时间部分）
	 */
	public static Date simpleDate(long timeMillis) {
		return valueOf(new Date(timeMillis).toString());
	}

	/**
	 * 解析yyyy-MM-dd格式的日期；空字符串和1900-01-01返回空日期
	 */
	public static Date valueOf(String value) {
		if (StringUtils.isBlank(value)) {
			return dateNull;
		}
		Date date;
		try {
			date = Date.valueOf(value.trim());
		} catch (IllegalArgumentException e) {
			throw new ERPException(ERPExceptionType.WARN, "无法解析为合适的日期：" + value, e);
		}
		if (date.getTime() == dateNull.getTime()) {
			return dateNull;
		}
		return date;
	}

	/**
	 * 月初
	 */
	public static Date beginMth(Date date) {
		Calendar calendar = toCalendar(date);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		return new Date(calendar.getTimeInMillis());
	}

	/**
	 * 月末
	 */
	public static Date endMth(Date date) {
		Calendar calendar = toCalendar(date);
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		return new Date(calendar.getTimeInMillis());
	}

	/**
	 * 年初
	 */
	public static Date beginYear(Date date) {
		Calendar calendar = toCalendar(date);
		calendar.set(Calendar.DAY_OF_YEAR, 1);
		return new Date(calendar.getTimeInMillis());
	}

	/**
	 * 年末
	 */
	public static Date endYear(Date date) {
		Calendar calendar = toCalendar(date);
		calendar.set(Calendar.MONTH, Calendar.DECEMBER);
		calendar.set(Calendar.DAY_OF_MONTH, 31);
		return new Date(calendar.getTimeInMillis());
	}

	private static Calendar toCalendar(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(Date.valueOf(date.toString()));
		return calendar;
	}
}
