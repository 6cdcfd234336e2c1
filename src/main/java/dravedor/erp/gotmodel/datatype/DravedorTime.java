package dravedor.erp.gotmodel.datatype;

import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.sql.Time;

/**
 * 时间类型：只保留时分秒，空值为空时间
 */
public class DravedorTime {

	private final Time value;

	public DravedorTime(Time value) {
		this.value = value == null ? SysTimeHelper.timeNull() : SysTimeHelper.valueOf(value.toString());
	}

	public Time getValue() {
		return value;
	}
}
