package dravedor.erp.gotmodel.datatype;

import dravedor.erp.gotmodel.util.SysDateHelper;

import java.sql.Date;

/**
 * 日期类型：只保留日期部分，空值为空日期
 */
public class DravedorDate {

	private final Date value;

	public DravedorDate(Date value) {
		this.value = value == null ? SysDateHelper.dateNull() : SysDateHelper.valueOf(value.toString());
	}

	public Date getValue() {
		return value;
	}
}
