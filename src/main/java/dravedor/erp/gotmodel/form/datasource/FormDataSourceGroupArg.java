package dravedor.erp.gotmodel.form.datasource;

import java.io.Serializable;

/**
 * 客户端传入的数据源组记录参数
 */
public class FormDataSourceGroupArg implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 数据源组名称（根数据源名称）
	 */
	public String groupAlias;

	/**
	 * 传入的记录数
	 */
	public int recordCounts;

	/**
	 * 记录数据：Map，key为记录序号("0","1"...)，value为记录的Map（键名首字母小写，如recId、recVersion）
	 */
	public Object arg;
}
