package info.dravedor.got;

/**
 * 数据字典中与数据库无关的字段类型
 */
public enum GOTDataType {
	String, Long, Decimal, Date, Time, DateTime, Boolean, Enum, Clob, Blob, Component
}
