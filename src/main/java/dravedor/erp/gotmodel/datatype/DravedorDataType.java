package dravedor.erp.gotmodel.datatype;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * GOT基础数据类型
 *
 * <pre>
 * value：类型名称（与GOT实体XML中字段的type属性一致，也是客户端使用的类型名称）
 * javaType：记录类中对应的Java类型（复合类型为各自的数据类型类，此处为null）
 * </pre>
 */
public enum DravedorDataType {
	TypeNone("None", null),
	TypeString("String", String.class),
	TypeLong("Long", long.class),
	TypeDecimal("Decimal", BigDecimal.class),
	TypeDate("Date", Date.class),
	TypeTime("Time", Time.class),
	TypeDateTime("DateTime", Timestamp.class),
	TypeBoolean("Boolean", boolean.class),
	TypeEnum("Enum", int.class),
	TypeClob("Clob", String.class),
	TypeBlob("Blob", byte[].class),
	TypeComponent("Component", null);

	private final String value;

	private final Class<?> javaType;

	private DravedorDataType(String value, Class<?> javaType) {
		this.value = value;
		this.javaType = javaType;
	}

	/**
	 * 类型名称
	 */
	public String getValue() {
		return value;
	}

	/**
	 * 对应的Java类型
	 */
	public Class<?> getJavaType() {
		return javaType;
	}
}
