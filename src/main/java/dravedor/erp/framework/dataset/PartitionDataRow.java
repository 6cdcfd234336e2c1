/*
 * Holds one row of a PartitionDataTable as a flat list of cells, each tagged with a section name
 * and a column name. The constructor fills a cell with the default value for every column of every
 * section that exists at that moment. setCellValue checks the section and column against the
 * table, then overwrites the matching cell or appends a new one. The getters read that list, and
 * getCellValues flattens it into "section$column" keys.
 */
package dravedor.erp.framework.dataset;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class PartitionDataRow implements DataRow {
	private PartitionDataTable dataTable;

	/**
	 * setCellValue updates value in place, so an existing cell keeps its position in the list.
	 */
	public class DataCell {
		String sectionName;
		String columnName;
		Object value;

		DataCell(String sectionName, String columnName, Object value) {
			this.sectionName = sectionName;
			this.columnName = columnName;
			this.value = value;
		}

		public String getSectionName() {
			return sectionName;
		}

		public String getColumnName() {
			return columnName;
		}

		public Object getValue() {
			return value;
		}
	}

	private List<DataCell> cells = new ArrayList<DataCell>();

	PartitionDataRow(PartitionDataTable dataTable) {
		Objects.requireNonNull(dataTable, "数据表不允许为空");
		this.dataTable = dataTable;
		initDefaultCells();
	}

	/**
	 * 为所有列设置默认值
	 */
	private void initDefaultCells() {
		// This goes through setCellValue, so defaults get the same validation; sections or columns
		// added after this row exists get no cell until one is set.
		dataTable.getDataSections().forEach(ds -> ds.getDataColumns()
				.forEach(dc -> setCellValue(ds.getName(), dc.getName(), dc.getDefaultValue())));
	}

	/**
	 * 获取指定数据区块和数据列的值，如果值不存在，则返回空
	 * 
	 * @param sectionName
	 *            数据区块名称
	 * @param columnName
	 *            数据列名称
	 * @return
	 */
	public Object getCellValue(String sectionName, String columnName) {
		Optional<DataCell> optional = cells.stream()
				.filter(cellValue -> cellValue.sectionName.equals(sectionName)
						&& cellValue.columnName.equals(columnName))
				.findFirst();
		// Returns null both when no cell exists and when the stored value is null, so callers
		// cannot tell the two apart here.
		return optional.isPresent() ? optional.get().value : null;
	}

	/**
	 * 获取指定数据分区的所有数据
	 * 
	 * @param sectionName
	 *            数据区块名称
	 * @return
	 */
	public LinkedHashMap<String, Object> getCellValues(String sectionName) {
		LinkedHashMap<String, Object> cellValues = new LinkedHashMap<String, Object>();
		cells.stream().filter(cellValue -> cellValue.sectionName.equals(sectionName))
				.forEach(cellValue -> cellValues.put(cellValue.columnName, cellValue.value));
		return cellValues;
	}

	/**
	 * 获取某一行的所有数据
	 * 
	 * @return
	 */
	public LinkedHashMap<String, Object> getCellValues() {
		LinkedHashMap<String, Object> cellValues = new LinkedHashMap<String, Object>();
		// Keys join section and column with $; for example, section "head" and column "qty" give
		// "head$qty", in cell-list order.
		cells.stream().forEach(cellValue -> cellValues.put(String.format("%s$%s", cellValue.sectionName, cellValue.columnName), cellValue.value));
		return cellValues;
	}

	/**
	 * 给指定区块的某一列赋值
	 * 
	 * @param sectionName
	 * @param columnName
	 * @param value
	 */
	public void setCellValue(String sectionName, String columnName, Object value) {
		Optional<PartitionDataSection> dataSection = dataTable.getDataSection(sectionName);
		if (!dataSection.isPresent()) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("数据表【%s】不存在【%s】数据分区", dataTable.getLabel(), sectionName));
		}

		Optional<DataColumn> dataColumn = dataSection.get().getDataColumn(columnName);
		if (!dataColumn.isPresent()) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("数据表【%s】数据分区【%s】中不存在【%s】列", dataTable.getLabel(), sectionName, columnName));
		}

		Optional<DataCell> optional = cells.stream()
				.filter(cellValue -> cellValue.sectionName.equals(sectionName)
						&& cellValue.columnName.equals(columnName))
				.findFirst();// 判断是否已存在
		// Reusing an existing cell keeps each section and column pair down to a single cell.
		if (optional.isPresent()) {
			optional.get().value = value;
		} else {
			cells.add(new DataCell(sectionName, columnName, value));
		}
	}

	/**
	 * 给指定数据区块赋值
	 * 
	 * @param sectionName
	 * @param columnValues
	 */
	public void setCellValues(String sectionName, Map<String, Object> columnValues) {
		Optional<PartitionDataSection> dataSection = dataTable.getDataSection(sectionName);
		// The section is checked even when columnValues is null or empty, so an unknown section
		// always throws.
		if (!dataSection.isPresent()) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("数据表【%s】不存在【%s】数据分区", dataTable.getLabel(), sectionName));

		}

		if (columnValues != null) {
			// Each entry is validated on its own; a bad column throws partway through, and entries
			// already applied stay set.
			columnValues.entrySet().forEach(e -> setCellValue(sectionName, e.getKey(), e.getValue()));
		}
	}
}
