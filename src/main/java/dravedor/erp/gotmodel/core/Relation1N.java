package dravedor.erp.gotmodel.core;

/**
 * <pre>
 * 主表与引用表之间的一对多关系
 * </pre>
 *
 */
public class Relation1N {

	// 主表名称
	public String name;
	// 主表标签
	public String label;
	// 引用表名称
	public String Nname;
	// 引用表标签
	public String Nlabel;
}
