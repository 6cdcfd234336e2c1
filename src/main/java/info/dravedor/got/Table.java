package info.dravedor.got;

import java.util.ArrayList;
import java.util.List;

/**
 * 与数据库无关的表结构：由数据字典（GOT模型）或数据库读取
 */
public class Table {
	private final String gotTableName;
	private final String dbTableName;
	private final List<TableField> tableFields = new ArrayList<>();
	private final List<TableIndex> tableIndexs = new ArrayList<>();

	public Table(String gotTableName, String dbTableName) {
		this.gotTableName = gotTableName;
		this.dbTableName = dbTableName;
	}

	public String getGOTTableName() {
		return gotTableName;
	}

	public String getDBTableName() {
		return dbTableName;
	}

	public List<TableField> getTableFields() {
		return tableFields;
	}

	public List<TableIndex> getTableIndexs() {
		return tableIndexs;
	}

	/**
	 * 按字段名称（getFieldName）查找字段，不区分大小写
	 */
	public TableField getTableFieldByName(String fieldName) {
		return getTableFieldByName(fieldName, false);
	}

	/**
	 * 按字段名称（getFieldName）查找字段
	 * 
	 * @param cs 是否区分大小写
	 */
	public TableField getTableFieldByName(String fieldName, boolean cs) {
		for (TableField tableField : tableFields) {
			if (cs ? tableField.getFieldName().equals(fieldName) : tableField.getFieldName().equalsIgnoreCase(fieldName)) {
				return tableField;
			}
		}
		return null;
	}

	/**
	 * 按索引名称（getIndexName）查找索引，不区分大小写
	 */
	public TableIndex getTableIndexByName(String indexName) {
		for (TableIndex tableIndex : tableIndexs) {
			if (tableIndex.getIndexName().equalsIgnoreCase(indexName)) {
				return tableIndex;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return String.format("%s(%s)", gotTableName, dbTableName);
	}
}
