package dravedor.erp.gotmodel.gotnode.dynamic.menu;

import dravedor.erp.gotmodel.gotnode.dynamic.InnerNodeDefinition;

/**
 * <pre>
 * 动态注入的菜单节点定义
 * </pre>
 *
 */
public interface MenuNodeDefinition extends InnerNodeDefinition {

	String getMenuId();

	String getLabel();

	/**
	 * 注入该节点的应用包名称
	 */
	String getSolutionName();

	/**
	 * 被替换（隐藏）的菜单节点编号
	 */
	String getReplaceTo();

	MenuNodeType getMenuNodeType();
}
