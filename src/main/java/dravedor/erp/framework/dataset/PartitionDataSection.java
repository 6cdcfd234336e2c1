package dravedor.erp.framework.dataset;

import java.util.Map;

/**
 * 可分区数据表的数据区块：区块内的数据列以“区块名$列名”区分
 */
public class PartitionDataSection extends DataSection {

	PartitionDataSection(String name) {
		super(name);
	}

	/**
	 * 在区块中创建一个字符串数据列
	 */
	public DataColumnString createStringDataColumn(String columnName, String label, int stringSize) {
		DataColumnString dataColumn = new DataColumnString(columnName, stringSize);
		dataColumn.setLabel(label);
		addDataColumn(dataColumn);
		return dataColumn;
	}

	/**
	 * 在区块中创建一个长整型数据列
	 */
	public DataColumnLong createLongDataColumn(String columnName, String label) {
		DataColumnLong dataColumn = new DataColumnLong(columnName);
		dataColumn.setLabel(label);
		addDataColumn(dataColumn);
		return dataColumn;
	}

	/**
	 * 在区块中创建一个小数数据列
	 */
	public DataColumnDecimal createDecimalDataColumn(String columnName, String label, int numOfDecimals) {
		DataColumnDecimal dataColumn = new DataColumnDecimal(columnName, numOfDecimals);
		dataColumn.setLabel(label);
		addDataColumn(dataColumn);
		return dataColumn;
	}

	/**
	 * 在区块中创建一个日期数据列
	 */
	public DataColumnDate createDateDataColumn(String columnName, String label) {
		DataColumnDate dataColumn = new DataColumnDate(columnName);
		dataColumn.setLabel(label);
		addDataColumn(dataColumn);
		return dataColumn;
	}

	/**
	 * 在区块中创建一个时间数据列
	 */
	public DataColumnTime createTimeDataColumn(String columnName, String label) {
		DataColumnTime dataColumn = new DataColumnTime(columnName);
		dataColumn.setLabel(label);
		addDataColumn(dataColumn);
		return dataColumn;
	}

	/**
	 * 在区块中创建一个日期时间数据列
	 */
	public DataColumnDateTime createDateTimeDataColumn(String columnName, String label) {
		DataColumnDateTime dataColumn = new DataColumnDateTime(columnName);
		dataColumn.setLabel(label);
		addDataColumn(dataColumn);
		return dataColumn;
	}

	/**
	 * 在区块中创建一个布尔数据列
	 */
	public DataColumnBoolean createBooleanDataColumn(String columnName, String label) {
		DataColumnBoolean dataColumn = new DataColumnBoolean(columnName);
		dataColumn.setLabel(label);
		addDataColumn(dataColumn);
		return dataColumn;
	}

	/**
	 * 在区块中创建一个枚举数据列
	 */
	public DataColumnEnum createEnumDataColumn(String columnName, String label, Map<String, Integer> enumItems) {
		DataColumnEnum dataColumn = new DataColumnEnum(columnName, enumItems);
		dataColumn.setLabel(label);
		addDataColumn(dataColumn);
		return dataColumn;
	}
}
