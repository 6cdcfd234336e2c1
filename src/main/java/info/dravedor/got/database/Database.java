package info.dravedor.got.database;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 账套数据库的结构读取及DDL执行（got2ddl）：读取表、字段及索引为与数据库无关的Table结构，按方言创建表、字段及索引
 */
public class Database {
	private static final Logger logger = Logger.getLogger(Database.class);

	private final Connection connection;
	private final DatabaseDialect dialect;

	Database(Connection connection, DatabaseDialect dialect) {
		this.connection = connection;
		this.dialect = dialect;
	}

	/**
	 * 字段、索引名称是否区分大小写：所支持的数据库均使用不加引号的标识符，不区分大小写
	 */
	public boolean isIdentifierCS() {
		return false;
	}

	/**
	 * 读取数据库中的表结构
	 * 
	 * @param dbTableName 数据库表名
	 * @return 表结构，表不存在时为null
	 */
	public Table readerTable(String dbTableName) {
		try {
			DatabaseMetaData metaData = connection.getMetaData();
			String catalog = connection.getCatalog();
			String schema = dialect == DatabaseDialect.MySQL ? null : connection.getSchema();
			String storedName = null;
			try (ResultSet rs = metaData.getTables(catalog, schema, escapePattern(metaData, toStoredCase(metaData, dbTableName)), new String[] { "TABLE" })) {
				while (rs.next()) {
					if (rs.getString("TABLE_NAME").equalsIgnoreCase(dbTableName)) {
						storedName = rs.getString("TABLE_NAME");
						break;
					}
				}
			}
			if (storedName == null) {
				return null;
			}

			Table table = new Table(toGOTName(storedName), storedName);
			try (ResultSet rs = metaData.getColumns(catalog, schema, escapePattern(metaData, storedName), "%")) {
				while (rs.next()) {
					if (!rs.getString("TABLE_NAME").equals(storedName)) {
						continue;
					}
					String columnName = rs.getString("COLUMN_NAME");
					GOTDataType dataType = toGOTDataType(rs.getInt("DATA_TYPE"), rs.getString("TYPE_NAME"));
					int length = rs.getInt("COLUMN_SIZE");
					int scale = rs.getInt("DECIMAL_DIGITS");
					boolean allowNull = rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls;
					table.getTableFields().add(new TableField(table, toGOTName(columnName), columnName, true, dataType, length, scale, allowNull));
				}
			}

			String primaryKeyName = null;
			try (ResultSet rs = metaData.getPrimaryKeys(catalog, schema, storedName)) {
				if (rs.next()) {
					primaryKeyName = rs.getString("PK_NAME");
				}
			}
			Map<String, Boolean> indexUnique = new LinkedHashMap<>();
			Map<String, TreeMap<Integer, String>> indexColumns = new LinkedHashMap<>();
			try (ResultSet rs = metaData.getIndexInfo(catalog, schema, storedName, false, false)) {
				while (rs.next()) {
					String indexName = rs.getString("INDEX_NAME");
					String columnName = rs.getString("COLUMN_NAME");
					if (indexName == null || columnName == null || indexName.equalsIgnoreCase(primaryKeyName) || "PRIMARY".equalsIgnoreCase(indexName)) {
						continue;
					}
					indexUnique.put(indexName, !rs.getBoolean("NON_UNIQUE"));
					indexColumns.computeIfAbsent(indexName, k -> new TreeMap<>()).put((int) rs.getShort("ORDINAL_POSITION"), columnName);
				}
			}
			for (Map.Entry<String, Boolean> entry : indexUnique.entrySet()) {
				String logicalName = toLogicalIndexName(storedName, entry.getKey());
				TableIndex tableIndex = new TableIndex(table, toGOTName(logicalName), logicalName, true, entry.getValue());
				for (String columnName : indexColumns.get(entry.getKey()).values()) {
					tableIndex.addIndexField(toGOTName(columnName), columnName);
				}
				table.getTableIndexs().add(tableIndex);
			}
			return table;
		} catch (SQLException e) {
			throw new ERPException(String.format("读取数据库表【%s】结构时出现错误", dbTableName), e);
		}
	}

	/**
	 * 字段现有数据的最大字符长度
	 */
	public long maximumLength(String dbTableName, String dbFieldName) {
		Object value = queryValue(String.format("SELECT MAX(%s(%s)) FROM %s", dialect.lengthFunction(), dbFieldName, dbTableName));
		return value == null ? 0 : ((Number) value).longValue();
	}

	/**
	 * 字段现有数据的最大有效小数位数
	 */
	public long maximumScale(String dbTableName, String dbFieldName) {
		long maxScale = 0;
		try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(String.format("SELECT DISTINCT %s FROM %s WHERE %s IS NOT NULL", dbFieldName, dbTableName, dbFieldName))) {
			while (rs.next()) {
				BigDecimal value = rs.getBigDecimal(1);
				maxScale = Math.max(maxScale, Math.max(0, value.stripTrailingZeros().scale()));
			}
		} catch (SQLException e) {
			throw new ERPException(String.format("读取数据库表【%s】字段【%s】数据精度时出现错误", dbTableName, dbFieldName), e);
		}
		return maxScale;
	}

	/**
	 * 表的记录数
	 */
	public long getRowCount(String dbTableName) {
		return ((Number) queryValue(String.format("SELECT COUNT(*) FROM %s", dbTableName))).longValue();
	}

	/**
	 * 表的现有数据在指定字段组合上是否唯一
	 */
	public boolean isUniqueColumn(String dbTableName, String[] dbFieldNames) {
		String columns = String.join(",", dbFieldNames);
		Object duplicates = queryValue(String.format("SELECT COUNT(*) FROM (SELECT %s FROM %s GROUP BY %s HAVING COUNT(*) > 1) t", columns, dbTableName, columns));
		return ((Number) duplicates).longValue() == 0;
	}

	/**
	 * 创建表：RecId为自增主键（第一个字段），对象类型字段按维度项创建字段，随后创建索引
	 */
	public void createTable(Table table) {
		List<String> columnDefinitions = new ArrayList<>();
		columnDefinitions.add("RecId " + dialect.identityColumnType());
		for (TableField tableField : table.getTableFields()) {
			if ("RecId".equalsIgnoreCase(tableField.getDBFieldName())) {
				continue;
			}
			if (tableField.getDataType() == GOTDataType.Component) {
				for (TableField.ArrayItem arrayItem : tableField.getArrayItems()) {
					columnDefinitions.add(columnDefinition(arrayItem));
				}
			} else {
				columnDefinitions.add(columnDefinition(tableField));
			}
		}
		columnDefinitions.add("PRIMARY KEY (RecId)");
		execute(String.format("CREATE TABLE %s (%s)", table.getDBTableName(), String.join(", ", columnDefinitions)));
		for (TableIndex tableIndex : table.getTableIndexs()) {
			createIndex(tableIndex);
		}
	}

	/**
	 * 添加字段，MySQL中位于前一字段之后（无前一字段时为第一个字段）
	 */
	public void createColumn(TableField tableField, TableField previous) {
		addColumn(tableField.getTable().getDBTableName(), columnDefinition(tableField), lastColumnName(previous));
	}

	public void createColumn(TableField.ArrayItem arrayItem, TableField previous) {
		addColumn(arrayItem.getTableField().getTable().getDBTableName(), columnDefinition(arrayItem), lastColumnName(previous));
	}

	public void createColumn(TableField.ArrayItem arrayItem, TableField.ArrayItem previous) {
		addColumn(arrayItem.getTableField().getTable().getDBTableName(), columnDefinition(arrayItem), previous == null ? null : previous.getDBFieldName());
	}

	/**
	 * 调整字段的类型（长度、精度）及是否允许空
	 */
	public void changeColumn(TableField tableField) {
		changeColumn(tableField.getTable().getDBTableName(), tableField.getDBFieldName(), dialect.columnType(tableField.getDataType(), tableField.getMax_length(), tableField.getScale()), tableField.isAllowNull());
	}

	/**
	 * 调整对象类型字段维度项的长度
	 */
	public void changeColumn(TableField.ArrayItem arrayItem) {
		changeColumn(arrayItem.getTableField().getTable().getDBTableName(), arrayItem.getDBFieldName(), dialect.columnType(arrayItem.getDataType(), arrayItem.getMax_length(), 0), true);
	}

	/**
	 * 创建索引
	 */
	public void createIndex(TableIndex tableIndex) {
		String dbTableName = tableIndex.getTable().getDBTableName();
		execute(String.format("CREATE %sINDEX %s ON %s (%s)", tableIndex.isUnique() ? "UNIQUE " : "", toStoredIndexName(dbTableName, tableIndex.getDBIndexName()), dbTableName, String.join(",", tableIndex.getDBIndexFields())));
	}

	/**
	 * 删除索引
	 */
	public void dropIndex(String dbTableName, String dbIndexName) {
		String storedIndexName = toStoredIndexName(dbTableName, dbIndexName);
		if (dialect == DatabaseDialect.MySQL || dialect == DatabaseDialect.SQLServer) {
			execute(String.format("DROP INDEX %s ON %s", storedIndexName, dbTableName));
		} else {
			execute(String.format("DROP INDEX %s", storedIndexName));
		}
	}

	/**
	 * 关闭数据库连接
	 */
	public void close() {
		try {
			connection.close();
		} catch (SQLException e) {
			throw new ERPException("关闭数据库连接时出现错误", e);
		}
	}

	private void addColumn(String dbTableName, String columnDefinition, String previousColumnName) {
		if (dialect == DatabaseDialect.MySQL) {
			execute(String.format("ALTER TABLE %s ADD COLUMN %s %s", dbTableName, columnDefinition, previousColumnName == null ? "FIRST" : "AFTER " + previousColumnName));
		} else if (dialect == DatabaseDialect.SQLServer) {
			execute(String.format("ALTER TABLE %s ADD %s", dbTableName, columnDefinition));
		} else {
			execute(String.format("ALTER TABLE %s ADD COLUMN %s", dbTableName, columnDefinition));
		}
	}

	private void changeColumn(String dbTableName, String dbFieldName, String columnType, boolean allowNull) {
		switch (dialect) {
		case MySQL:
			execute(String.format("ALTER TABLE %s MODIFY COLUMN %s %s %s", dbTableName, dbFieldName, columnType, allowNull ? "NULL" : "NOT NULL"));
			break;
		case SQLServer:
			execute(String.format("ALTER TABLE %s ALTER COLUMN %s %s %s", dbTableName, dbFieldName, columnType, allowNull ? "NULL" : "NOT NULL"));
			break;
		default:
			execute(String.format("ALTER TABLE %s ALTER COLUMN %s TYPE %s", dbTableName, dbFieldName, columnType));
			execute(String.format("ALTER TABLE %s ALTER COLUMN %s %s NOT NULL", dbTableName, dbFieldName, allowNull ? "DROP" : "SET"));
			break;
		}
	}

	private String columnDefinition(TableField tableField) {
		return String.format("%s %s%s", tableField.getDBFieldName(), dialect.columnType(tableField.getDataType(), tableField.getMax_length(), tableField.getScale()), tableField.isAllowNull() ? "" : " NOT NULL");
	}

	private String columnDefinition(TableField.ArrayItem arrayItem) {
		return String.format("%s %s", arrayItem.getDBFieldName(), dialect.columnType(arrayItem.getDataType(), arrayItem.getMax_length(), 0));
	}

	/*
	 * 字段在数据库中的最后一个字段名：对象类型字段为最后一个维度项
	 */
	private static String lastColumnName(TableField tableField) {
		if (tableField == null) {
			return null;
		}
		if (tableField.getDataType() == GOTDataType.Component && !tableField.getArrayItems().isEmpty()) {
			return tableField.getArrayItems().get(tableField.getArrayItems().size() - 1).getDBFieldName();
		}
		return tableField.getDBFieldName();
	}

	private void execute(String sql) {
		logger.info(String.format("got2ddl：%s", sql));
		try (Statement st = connection.createStatement()) {
			st.execute(sql);
		} catch (SQLException e) {
			throw new ERPException(String.format("执行数据库结构调整语句时出现错误：%s", sql), e);
		}
	}

	private Object queryValue(String sql) {
		try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getObject(1) : null;
		} catch (SQLException e) {
			throw new ERPException(String.format("执行数据库查询时出现错误：%s", sql), e);
		}
	}

	/*
	 * 数据库类型 -> GOT类型，与DatabaseDialect.columnType互逆
	 */
	private static GOTDataType toGOTDataType(int sqlType, String typeName) {
		String lowerTypeName = typeName == null ? "" : typeName.toLowerCase();
		if (lowerTypeName.contains("text") || lowerTypeName.equals("clob") || lowerTypeName.equals("nclob") || (sqlType == Types.NVARCHAR && lowerTypeName.contains("max"))) {
			return GOTDataType.Clob;
		}
		if (lowerTypeName.equals("bytea") || lowerTypeName.contains("blob")) {
			return GOTDataType.Blob;
		}
		switch (sqlType) {
		case Types.VARCHAR:
		case Types.NVARCHAR:
		case Types.CHAR:
		case Types.NCHAR:
			return GOTDataType.String;
		case Types.BIGINT:
			return GOTDataType.Long;
		case Types.DECIMAL:
		case Types.NUMERIC:
			return GOTDataType.Decimal;
		case Types.DATE:
			return GOTDataType.Date;
		case Types.TIME:
		case Types.TIME_WITH_TIMEZONE:
			return GOTDataType.Time;
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return GOTDataType.DateTime;
		case Types.BIT:
		case Types.BOOLEAN:
		case Types.TINYINT:
			return GOTDataType.Boolean;
		case Types.INTEGER:
		case Types.SMALLINT:
			return GOTDataType.Enum;
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			return GOTDataType.Clob;
		case Types.BLOB:
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return GOTDataType.Blob;
		default:
			throw new ERPException(String.format("不支持的数据库字段类型：%s(%s)", typeName, sqlType));
		}
	}

	/*
	 * 数据库名称 -> GOT名称：a_b$C -> a.b.C，无名称空间时不变
	 */
	private static String toGOTName(String dbName) {
		int index = dbName.indexOf("$");
		if (index < 0) {
			return dbName;
		}
		return dbName.substring(0, index).replace("_", ".") + "." + dbName.substring(index + 1);
	}

	private String toStoredIndexName(String dbTableName, String dbIndexName) {
		return dialect.isIndexNameSchemaScoped() ? dbTableName + "_" + dbIndexName : dbIndexName;
	}

	private String toLogicalIndexName(String storedTableName, String storedIndexName) {
		String prefix = storedTableName + "_";
		if (dialect.isIndexNameSchemaScoped() && storedIndexName.toLowerCase().startsWith(prefix.toLowerCase())) {
			return storedIndexName.substring(prefix.length());
		}
		return storedIndexName;
	}

	private static String toStoredCase(DatabaseMetaData metaData, String name) throws SQLException {
		if (metaData.storesLowerCaseIdentifiers()) {
			return name.toLowerCase();
		} else if (metaData.storesUpperCaseIdentifiers()) {
			return name.toUpperCase();
		}
		return name;
	}

	private static String escapePattern(DatabaseMetaData metaData, String name) throws SQLException {
		String escape = metaData.getSearchStringEscape();
		if (escape == null || escape.isEmpty()) {
			return name;
		}
		return name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
	}
}
