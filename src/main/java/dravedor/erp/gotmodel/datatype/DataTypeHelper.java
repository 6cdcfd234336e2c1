package dravedor.erp.gotmodel.datatype;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * 数据类型转换：客户端传入的字符串与GOT基础数据类型的值之间的转换。
 *
 * <pre>
 * 日期yyyy-MM-dd，时间HH:mm:ss，日期时间yyyy-MM-dd HH:mm:ss；空日期、空时间、空日期时间对应空字符串。
 * </pre>
 */
public final class DataTypeHelper {

	private DataTypeHelper() {
	}

	/**
	 * 将字符串转换为指定数据类型的值
	 *
	 * @param dataType       数据类型
	 * @param value          字符串值
	 * @param trim           转换前是否去掉两端的空白（字符串类型按此处理，其他类型总是去掉）
	 * @param emptyAsDefault 空值（null或空白）是否转换为该类型的缺省值（0、空日期等），否则为null
	 * @return 转换后的值
	 */
	public static Object cast(DravedorDataType dataType, String value, boolean trim, boolean emptyAsDefault) {
		if (dataType == DravedorDataType.TypeString || dataType == DravedorDataType.TypeClob) {
			if (value == null) {
				return emptyAsDefault ? "" : null;
			}
			return trim ? value.trim() : value;
		}
		if (value == null || value.trim().isEmpty()) {
			if (!emptyAsDefault) {
				return null;
			}
			return defaultValue(dataType);
		}
		String text = value.trim();
		switch (dataType) {
		case TypeLong:
			return castLong(text);
		case TypeDecimal:
			return castDecimal(text);
		case TypeDate:
			return castDate(text);
		case TypeTime:
			return castTime(text);
		case TypeDateTime:
			return castDateTime(text);
		case TypeBoolean:
			return castBoolean(text);
		case TypeEnum:
			return castEnum(text);
		default:
			return value;
		}
	}

	private static Object defaultValue(DravedorDataType dataType) {
		switch (dataType) {
		case TypeLong:
			return 0L;
		case TypeDecimal:
			return BigDecimal.ZERO;
		case TypeDate:
			return SysDateHelper.dateNull();
		case TypeTime:
			return SysTimeHelper.timeNull();
		case TypeDateTime:
			return SysDateTimeHelper.dateTimeNull();
		case TypeBoolean:
			return false;
		case TypeEnum:
			return 0;
		default:
			return null;
		}
	}

	public static String castString(String value) {
		return value;
	}

	public static Long castLong(String value) {
		return Long.valueOf(value.trim());
	}

	public static BigDecimal castDecimal(String value) {
		return new BigDecimal(value.trim());
	}

	public static Date castDate(String value) {
		return SysDateHelper.valueOf(value);
	}

	public static Time castTime(String value) {
		return SysTimeHelper.valueOf(value);
	}

	public static Timestamp castDateTime(String value) {
		return SysDateTimeHelper.valueOf(value);
	}

	/**
	 * true/1为真，其他为假
	 */
	public static Boolean castBoolean(String value) {
		String text = value.trim();
		return "true".equalsIgnoreCase(text) || "1".equals(text);
	}

	public static Integer castEnum(String value) {
		return Integer.valueOf(value.trim());
	}

	/**
	 * 将值按数据类型转换为字符串；null以及空日期、空时间、空日期时间为空字符串
	 */
	public static String castToString(DravedorDataType dataType, Object value) {
		if (value == null || value == SysDateHelper.dateNull() || value == SysTimeHelper.timeNull()
				|| value == SysDateTimeHelper.dateTimeNull()) {
			return "";
		}
		if (value instanceof java.util.Date) {
			if (dataType == DravedorDataType.TypeDate) {
				return new SimpleDateFormat("yyyy-MM-dd").format((java.util.Date) value);
			} else if (dataType == DravedorDataType.TypeTime) {
				return new SimpleDateFormat("HH:mm:ss").format((java.util.Date) value);
			} else if (dataType == DravedorDataType.TypeDateTime) {
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) value);
			}
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		return value.toString();
	}

	/**
	 * 读取复合类型中指定数组项的值（调用数组项的get方法）
	 */
	public static Object getComponentItemValue(DravedorComponent component, String arrayItemName) {
		try {
			return component.getClass().getMethod("get" + arrayItemName).invoke(component);
		} catch (NoSuchMethodException | IllegalAccessException e) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("复合类型%s不存在数组项%s", component.getClass().getName(), arrayItemName), e);
		} catch (InvocationTargetException e) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("读取复合类型%s的数组项%s时出现错误", component.getClass().getName(), arrayItemName),
					e.getTargetException());
		}
	}
}
