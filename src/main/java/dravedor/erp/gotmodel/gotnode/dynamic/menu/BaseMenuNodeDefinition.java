/*
 * Base for menu node definitions. The constructor adds a Label property with no value and a
 * Visible property set to "true" through the inherited property store. Package-private setters let
 * the builder in this package record the owning solution, the tree position and the replaced item.
 * The position setters delegate to the inherited parent and previous-sibling IDs, and getMenuId
 * returns the entity ID passed in as menuId.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.menu;

import dravedor.erp.gotmodel.gotnode.dynamic.InnerNodeDefinitionImpl;

/**
 * BaseMenuNodeDefinition，实现基本菜单树节点定义相关功能
 *
 */
abstract class BaseMenuNodeDefinition extends InnerNodeDefinitionImpl implements MenuNodeDefinition {
	
	private String solutionName;
	private String replaceTo;
	
	/**
	 * 构造函数
	 * 
	 * @param menuId
	 * @param innerId
	 * @param name
	 */
	public BaseMenuNodeDefinition(String menuId, String innerId, String name) {
		super(menuId, innerId, name);
		
		addProperty("Label", null);
		addProperty("Visible", "true");
	}
	
	/**
	 * 获取所属GOT_Menu实体ID
	 * 
	 * @return
	 */
	@Override
	public String getMenuId() {
		return getEntityId();
	}
	
	/**
	 * 获取Label值
	 * 
	 * @return
	 */
	@Override
	public String getLabel() {
		// The Label property always exists because the constructor adds it, but its value stays
		// null until it is set.
		return getProperty("Label").getValue();
	}
	
	/**
	 * 获取该节点归属应用包名
	 * 
	 * @return
	 */
	@Override
	public String getSolutionName() {
		return this.solutionName;
	}
	
	void setSolutionName(String solutionName) {
		this.solutionName = solutionName;
	}
	
	/**
	 * 设置父节点
	 * 
	 * @param menuNodeId
	 */
	void setParentMenuNodeId(String menuNodeId) {
		setParentId(menuNodeId);
	}
	
	/**
	 * 设置同级前一个兄弟节点
	 * 
	 * @param menuNodeId
	 */
	void setPrevSiblingMenuNodeId(String menuNodeId) {
		setPrevSiblingId(menuNodeId);
	}

	/**
	 * 获取被替换的菜单项ID
	 */
	@Override
	public String getReplaceTo() {
		return replaceTo;
	}

	/**
	 * Nothing is checked here; MenuNodeDefinitionBuilder.setReplaceTo calls this only after
	 * finding the item in the menu.
	 */
	void setReplaceTo(String menuRefMenuItemId) {
		this.replaceTo = menuRefMenuItemId;
	}
}
