package dravedor.erp.gotmodel.gotnode.dynamic.menu;

/**
 * <pre>
 * 菜单节点类型（同为Menu XML中的节点名称）
 * </pre>
 *
 */
public enum MenuNodeType {
	MenuSub, MenuRefMenuItem
}
