package dravedor.erp.gotmodel.util;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.sql.Timestamp;

import org.apache.commons.lang.StringUtils;

/**
 * 日期时间帮助类。空日期时间（1900-01-01 00:00:00）是唯一的实例dateTimeNull()，可用==比较。
 */
public final class SysDateTimeHelper {

	/**
	 * 空日期时间的专用类型：序列化时（DateTimeNullSerializer）按类型区分空日期时间和普通日期时间
	 */
	public static final class DateTimeNull extends Timestamp {
		private static final long serialVersionUID = 1L;

		private DateTimeNull() {
			super(Timestamp.valueOf("1900-01-01 00:00:00").getTime());
		}
	}

	private static final Timestamp dateTimeNull = new DateTimeNull();

	private SysDateTimeHelper() {
	}

	/**
	 * 空日期时间（1900-01-01 00:00:00）
	 */
	public static Timestamp dateTimeNull() {
		return dateTimeNull;
	}

	/**
	 * 解析yyyy-MM-dd HH:mm:ss[.fffffffff]格式的日期时间；空字符串和1900-01-01 00:00:00返回空日期时间
	 */
	public static Timestamp valueOf(String value) {
		if (StringUtils.isBlank(value)) {
			return dateTimeNull;
		}
		Timestamp timestamp;
		try {
			timestamp = Timestamp.valueOf(value.trim());
		} catch (IllegalArgumentException e) {
			throw new ERPException(ERPExceptionType.WARN, "无法解析为合适的日期时间：" + value, e);
		}
		if (timestamp.equals(dateTimeNull)) {
			return dateTimeNull;
		}
		return timestamp;
	}
}
