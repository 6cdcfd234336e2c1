/*
 * Models a table split into named sections, each with its own columns, plus a list of
 * PartitionDataRow rows. Sections are added through createDataSection, which rejects a repeated
 * name, and found by exact name through getDataSection. A row gets default cells only for the
 * sections and columns present when createDataRow runs. For that reason, sections and columns
 * should be set up before rows are created.
 */
package dravedor.erp.framework.dataset;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * 可分区数据表
 */
public class PartitionDataTable implements DataTable {
	private String id;
	private String name;
	private String label;
	/**
	 * Read by getMainDataSection, which returns empty when no section carries this name.
	 */
	private String mainSectionName;// 主数据区块名称
	protected List<PartitionDataSection> dataSections = new ArrayList<PartitionDataSection>();// 所有的数据分区
	private List<PartitionDataRow> rows = new ArrayList<PartitionDataRow>();// 数据行

	PartitionDataTable(String name) {
		this.id = UUID.randomUUID().toString();
		if (StringUtils.isBlank(name)) {
			throw new ERPException(ERPExceptionType.ERROR, "数据表名称不允许为空");
		}
		// $ is also the separator in the keys built by PartitionDataRow.getCellValues.
		if (name.contains("$")) {
			throw new ERPException(ERPExceptionType.ERROR, "数据表名称不允许包含$字符");
		}
		this.name = name;
		this.label = name;
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getLabel() {
		return this.label;
	}

	public Optional<PartitionDataSection> getMainDataSection() {
		return getDataSection(mainSectionName);
	}

	/**
	 * 获取指定分区
	 * 
	 * @param sectionName
	 *            分区名称
	 * @return
	 */
	public Optional<PartitionDataSection> getDataSection(String sectionName) {
		// An exact, case-sensitive match where the first match wins; createDataSection keeps
		// section names unique.
		return dataSections.stream().filter(s -> s.getName().equals(sectionName)).findFirst();
	}

	public List<PartitionDataSection> getDataSections() {
		return Collections.unmodifiableList(this.dataSections);
	}

	/**
	 * 创建一个新行
	 * 
	 * @return
	 */
	public PartitionDataRow createDataRow() {
		PartitionDataRow dataRow = new PartitionDataRow(this);
		this.rows.add(dataRow);
		return dataRow;
	}

	public List<PartitionDataRow> getDataRows() {
		return Collections.unmodifiableList(this.rows);
	}

	/**
	 * 创建区块
	 * 
	 * @param sectionName
	 *            区块代号
	 */
	public PartitionDataSection createDataSection(String sectionName) {
		// The duplicate check comes first, so a rejected name leaves the section list unchanged.
		if (this.getDataSection(sectionName).isPresent()) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("数据区块【%s】已存在，不允许重复创建", sectionName));
		}
		PartitionDataSection dataSection = new PartitionDataSection(sectionName);
		dataSections.add(dataSection);
		return dataSection;
	}

}
