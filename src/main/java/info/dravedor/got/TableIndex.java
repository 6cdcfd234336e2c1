package info.dravedor.got;

import java.util.ArrayList;
import java.util.List;

/**
 * 表索引：名称（GOT名称及数据库名称）、是否唯一、索引字段（GOT名称及数据库名称）
 */
public class TableIndex {
	private final Table table;
	private final String gotIndexName;
	private final String dbIndexName;
	private final boolean fromDatabase;
	private final boolean unique;
	private final List<String> gotIndexFields = new ArrayList<>();
	private final List<String> dbIndexFields = new ArrayList<>();

	public TableIndex(Table table, String gotIndexName, String dbIndexName, boolean fromDatabase, boolean unique) {
		this.table = table;
		this.gotIndexName = gotIndexName;
		this.dbIndexName = dbIndexName;
		this.fromDatabase = fromDatabase;
		this.unique = unique;
	}

	public Table getTable() {
		return table;
	}

	/**
	 * 索引名称：数据字典的索引为GOT名称，数据库的索引为数据库名称
	 */
	public String getIndexName() {
		return fromDatabase ? dbIndexName : gotIndexName;
	}

	public String getGOTIndexName() {
		return gotIndexName;
	}

	public String getDBIndexName() {
		return dbIndexName;
	}

	public boolean isUnique() {
		return unique;
	}

	/**
	 * 添加索引字段
	 */
	public void addIndexField(String gotFieldName, String dbFieldName) {
		gotIndexFields.add(gotFieldName);
		dbIndexFields.add(dbFieldName);
	}

	public List<String> getGOTIndexFields() {
		return gotIndexFields;
	}

	public List<String> getDBIndexFields() {
		return dbIndexFields;
	}
}
