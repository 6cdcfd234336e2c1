package dravedor.erp.gotmodel.table;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.io.Serializable;

/**
 * 检索条件：字段名称、字段值及字段类型
 */
public class FieldKeyValue implements Serializable {
	private static final long serialVersionUID = 1L;

	public String key;
	public Object value;
	public DravedorDataType type;

	public FieldKeyValue(String key, Object value, DravedorDataType type) {
		this.key = key;
		this.value = value;
		this.type = type;
	}

	@Override
	public String toString() {
		return String.format("%s=%s(%s)", key, value, type);
	}
}
