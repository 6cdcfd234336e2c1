package info.dravedor.got.datadictionary;

import info.dravedor.got.Table;

/**
 * 数据字典：读取GOT模型中的表为与数据库无关的表结构
 */
public interface Datadictionary {

	/**
	 * 读取GOT表
	 * 
	 * @param gotTableName GOT表名称
	 */
	public Table readerTable(String gotTableName);
}
