/*
 * Keeps an in-memory table made of an ordered list of typed columns and a list of rows, with a
 * random UUID id, a name that must not be blank, and a label that starts out equal to the name.
 * Each create-column method first looks the name up through getDataColumn, throws an ERPException
 * on a clash, then appends the new column. Rows are made only through createDataRow, which hands
 * this table to the row and adds the row to the list. Removing a column also tells every row to
 * drop the cell with that name. Both getters return read-only views, so changes must go through
 * these methods.
 */
package dravedor.erp.framework.dataset;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * 常规数据表
 */
public final class GeneralDataTable implements DataTable {
	/**
	 * A new UUID is made for each instance, so two tables with the same name still have different
	 * ids.
	 */
	private String id;
	private String name;
	private String label;
	/**
	 * Insertion order is kept, and the create methods keep names unique within this list.
	 */
	private List<DataColumn> columns = new ArrayList<DataColumn>();
	private List<GeneralDataRow> rows = new ArrayList<GeneralDataRow>();

	/**
	 * Blank means null, empty or whitespace only, and any of these throws before a field is set.
	 */
	GeneralDataTable(String name) {
		if (StringUtils.isBlank(name)) {
			throw new ERPException(ERPExceptionType.ERROR, "数据表名称不允许为空");
		}
		this.id = UUID.randomUUID().toString();
		this.name = name;
		// The label stays equal to the name until setLabel replaces it.
		this.label = name;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getLabel() {
		return label;
	}

	/**
	 * No check is made here, so a null or blank label is accepted.
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * 创建一个字符串数据列
	 * 
	 * @param columnName
	 *            列代号
	 * @param label
	 *            列标签
	 * @param stringSize
	 *            字符串长度
	 * @return
	 */
	public DataColumnString createStringDataColumn(String columnName, String label, int stringSize) {
		// For example, calling this twice with the column name "qty" makes the second call throw,
		// which leaves the first column and the list unchanged.
		if (getDataColumn(columnName).isPresent()) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("数据区块【%s】已存在数据列【%s】，不允许重复添加", getName(), columnName));
		}
		// The string size goes to the column as given, and this method does no range check on it.
		DataColumnString stringColumn = new DataColumnString(columnName, stringSize);
		stringColumn.setLabel(label);
		columns.add(stringColumn);
		return stringColumn;
	}

	/**
	 * 创建一个长整形数据列
	 * 
	 * @param columnName
	 *            列代号
	 * @param label
	 *            列标签
	 * @return
	 */
	public DataColumnLong createLongDataColumn(String columnName, String label) {
		if (getDataColumn(columnName).isPresent()) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("数据区块【%s】已存在数据列【%s】，不允许重复添加", getName(), columnName));
		}
		DataColumnLong longColumn = new DataColumnLong(columnName);
		longColumn.setLabel(label);
		columns.add(longColumn);
		return longColumn;
	}

	/**
	 * 创建一个小数列
	 * 
	 * @param columnName
	 *            列代号
	 * @param label
	 *            列标签
	 * @param numOfDecimals
	 *            小数位
	 * @return
	 */
	public DataColumnDecimal createDecimalDataColumn(String columnName, String label, int numOfDecimals) {
		// The same duplicate check as the other create methods, run before the decimal count is
		// used.
		if (getDataColumn(columnName).isPresent()) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("数据区块【%s】已存在数据列【%s】，不允许重复添加", getName(), columnName));
		}
		DataColumnDecimal decimalColumn = new DataColumnDecimal(columnName, numOfDecimals);
		decimalColumn.setLabel(label);
		columns.add(decimalColumn);
		return decimalColumn;
	}

	/**
	 * 创建一个日期数据列
	 * 
	 * @param columnName
	 *            列代号
	 * @param label
	 *            列标签
	 * @return
	 */
	public DataColumnDate createDateDataColumn(String columnName, String label) {
		if (getDataColumn(columnName).isPresent()) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("数据区块【%s】已存在数据列【%s】，不允许重复添加", getName(), columnName));
		}
		DataColumnDate dateColumn = new DataColumnDate(columnName);
		dateColumn.setLabel(label);
		columns.add(dateColumn);
		return dateColumn;
	}

	/**
	 * 创建一个时间数据列
	 * 
	 * @param columnName
	 *            列代号
	 * @param label
	 *            列标签
	 * @return
	 */
	public DataColumnTime createTimeDataColumn(String columnName, String label) {
		if (getDataColumn(columnName).isPresent()) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("数据区块【%s】已存在数据列【%s】，不允许重复添加", getName(), columnName));
		}
		DataColumnTime timeColumn = new DataColumnTime(columnName);
		timeColumn.setLabel(label);
		columns.add(timeColumn);
		return timeColumn;
	}

	/**
	 * 创建一个日期时间数据列
	 * 
	 * @param columnName
	 *            列代号
	 * @param label
	 *            列标签
	 * @return
	 */
	public DataColumnDateTime createDateTimeDataColumn(String columnName, String label) {
		if (getDataColumn(columnName).isPresent()) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("数据区块【%s】已存在数据列【%s】，不允许重复添加", getName(), columnName));
		}
		DataColumnDateTime dateTimeColumn = new DataColumnDateTime(columnName);
		dateTimeColumn.setLabel(label);
		columns.add(dateTimeColumn);
		return dateTimeColumn;
	}

	/**
	 * 创建一个布尔数据列
	 * 
	 * @param columnName
	 *            列代号
	 * @param label
	 *            列标签
	 * @return
	 */
	public DataColumnBoolean createBooleanDataColumn(String columnName, String label) {
		if (getDataColumn(columnName).isPresent()) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("数据区块【%s】已存在数据列【%s】，不允许重复添加", getName(), columnName));
		}
		DataColumnBoolean booleanColum = new DataColumnBoolean(columnName);
		booleanColum.setLabel(label);
		columns.add(booleanColum);
		return booleanColum;
	}

	/**
	 * 创建枚举数据列
	 * 
	 * @param columnName
	 *            列代号
	 * @param label
	 *            列标签
	 * @param enumItems
	 *            枚举项
	 * @return
	 */
	public DataColumnEnum createEnumDataColumn(String columnName, String label, Map<String, Integer> enumItems) {
		if (getDataColumn(columnName).isPresent()) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("数据区块【%s】已存在数据列【%s】，不允许重复添加", getName(), columnName));
		}
		// The enum item map goes to the column as given.
		DataColumnEnum enumColumn = new DataColumnEnum(columnName, enumItems);
		enumColumn.setLabel(label);
		columns.add(enumColumn);
		return enumColumn;
	}

	/**
	 * 获取指定名称的数据列
	 * 
	 * @param columnName
	 * @return
	 */
	public Optional<DataColumn> getDataColumn(String columnName) {
		// This is a linear scan that returns the first match, and String.equals is case-sensitive,
		// so "Qty" and "qty" are treated as different columns.
		return columns.stream().filter(c -> c.getName().equals(columnName)).findFirst();
	}

	public List<DataColumn> getDataColumns() {
		// The view is backed by the live list, so it shows columns added later but throws if a
		// caller tries to change it.
		return Collections.unmodifiableList(columns);
	}

	/**
	 * 根据数据列名称移除数据列
	 * 
	 * @param dataColumnName
	 */
	public void removeDataColumn(String dataColumnName) {
		Optional<DataColumn> dataColumnOptional = getDataColumn(dataColumnName);
		// An unknown name does nothing and raises no error.
		if (dataColumnOptional.isPresent()) {
			DataColumn dataColumn = dataColumnOptional.get();
			this.columns.remove(dataColumn);
			// Each row drops the cell under the same name so that it keeps no value for a column
			// the table no longer has.
			this.rows.forEach(r -> r.removeDataCell(dataColumnName));
		}
	}

	/**
	 * 获取所有数据行
	 * 
	 * @return
	 */
	public List<GeneralDataRow> getDataRows() {
		return Collections.unmodifiableList(this.rows);
	}

	/**
	 * 创建一个新行
	 * 
	 * @return
	 */
	public GeneralDataRow createDataRow() {
		// The row is given this table and is added to the list before it is returned.
		GeneralDataRow dataRow = new GeneralDataRow(this);
		rows.add(dataRow);
		return dataRow;
	}

	/**
	 * 创建数据行，并进行设置
	 * 
	 * @param rowData
	 * @return
	 */
	public GeneralDataRow createDataRow(Map<String, Object> rowData) {
		final GeneralDataRow result = createDataRow();
		// A null map gives an empty row that is still added to the table.
		if (rowData != null) {
			// Values are set in the map's iteration order, and the row is already in the table, so
			// if a setCellValue call throws, the row stays in the table with only part of its
			// values set.
			rowData.entrySet().forEach(e -> result.setCellValue(e.getKey(), e.getValue()));
		}
		return result;
	}

	/**
	 * 移除行
	 * 
	 * @param dataRow
	 */
	public void removeDataRow(GeneralDataRow dataRow) {
		// The row is matched by equals, an absent row is ignored, and the columns are left as they
		// are.
		this.rows.remove(dataRow);
	}
}
