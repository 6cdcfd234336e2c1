package info.dravedor.got.database;

import info.dravedor.got.GOTDataType;

/**
 * 数据库方言：由JDBC连接字符串决定，给出各数据库不同的字段类型及语句
 */
enum DatabaseDialect {
	MySQL("com.mysql.cj.jdbc.Driver"), PostgreSQL("org.postgresql.Driver"), Kingbase8("com.kingbase8.Driver"), SQLServer("com.microsoft.sqlserver.jdbc.SQLServerDriver"), DM("dm.jdbc.driver.DmDriver");

	private final String driverClass;

	private DatabaseDialect(String driverClass) {
		this.driverClass = driverClass;
	}

	String getDriverClass() {
		return driverClass;
	}

	static DatabaseDialect fromURL(String url) {
		String lowerURL = url.toLowerCase();
		if (lowerURL.startsWith("jdbc:postgresql:")) {
			return PostgreSQL;
		} else if (lowerURL.startsWith("jdbc:kingbase8:")) {
			return Kingbase8;
		} else if (lowerURL.startsWith("jdbc:sqlserver:")) {
			return SQLServer;
		} else if (lowerURL.startsWith("jdbc:dm:")) {
			return DM;
		}
		return MySQL;
	}

	/**
	 * PostgreSQL类数据库的索引名在模式内唯一，需以表名为前缀
	 */
	boolean isIndexNameSchemaScoped() {
		return this == PostgreSQL || this == Kingbase8;
	}

	/**
	 * 自增主键RecId的字段定义
	 */
	String identityColumnType() {
		switch (this) {
		case MySQL:
			return "BIGINT NOT NULL AUTO_INCREMENT";
		case PostgreSQL:
		case Kingbase8:
			return "BIGSERIAL NOT NULL";
		default:
			return "BIGINT IDENTITY(1,1) NOT NULL";
		}
	}

	/**
	 * GOT类型对应的数据库字段类型
	 */
	String columnType(GOTDataType dataType, int length, int scale) {
		switch (dataType) {
		case String:
			return this == SQLServer ? String.format("NVARCHAR(%d)", length) : String.format("VARCHAR(%d)", length);
		case Long:
			return "BIGINT";
		case Decimal:
			return String.format("DECIMAL(%d,%d)", length, scale);
		case Date:
			return "DATE";
		case Time:
			return "TIME";
		case DateTime:
			return this == MySQL ? "DATETIME" : (this == SQLServer ? "DATETIME2" : "TIMESTAMP");
		case Boolean:
			return this == MySQL ? "TINYINT(1)" : (this == SQLServer || this == DM ? "BIT" : "BOOLEAN");
		case Enum:
			return "INTEGER";
		case Clob:
			return this == MySQL ? "LONGTEXT" : (this == SQLServer ? "NVARCHAR(MAX)" : (this == DM ? "CLOB" : "TEXT"));
		case Blob:
			return this == MySQL ? "LONGBLOB" : (this == SQLServer ? "VARBINARY(MAX)" : (this == DM ? "BLOB" : "BYTEA"));
		default:
			throw new IllegalArgumentException("不能直接映射为数据库字段的类型：" + dataType);
		}
	}

	/**
	 * 字符长度函数
	 */
	String lengthFunction() {
		return this == SQLServer ? "LEN" : "CHAR_LENGTH";
	}
}
