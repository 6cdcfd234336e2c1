package dravedor.erp.gotmodel.table;

/**
 * GOT名称与数据库（及HQL别名）名称的转换：名称空间中的"."转换为"_"，与简单名称之间以"$"连接
 */
public class DatabaseHelper {

	private DatabaseHelper() {
	}

	/**
	 * 表名称：a.b.C -> a_b$C，无名称空间时不变
	 */
	public static String getTableName(String name) {
		return toDatabaseName(name);
	}

	/**
	 * 字段名称：a.b.F -> a_b$F，无名称空间时不变
	 */
	public static String getFieldName(String name) {
		return toDatabaseName(name);
	}

	private static String toDatabaseName(String name) {
		if (name == null || !name.contains(".")) {
			return name;
		}
		String namespace = name.substring(0, name.lastIndexOf("."));
		String simpleName = name.substring(name.lastIndexOf(".") + 1);
		return namespace.replace(".", "_") + "$" + simpleName;
	}
}
