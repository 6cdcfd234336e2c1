/*
 * Sub-menu node definition that adds an Icon property to the base Label and Visible and reports
 * its type as MenuSub. It holds child definitions in a list that starts empty and is exposed only
 * as a read-only view; nothing in this class adds to it.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * MenuSubDefinition，MenuSub子菜单相关功能定义
 *
 */
public class MenuSubDefinition extends BaseMenuNodeDefinition {
	
	private List<MenuNodeDefinition> childDefinitions;
	
	/**
	 * 构造函数
	 */
	public MenuSubDefinition(String menuId, String innerId, String name) {
		super(menuId, innerId, name);
		
		this.childDefinitions = new ArrayList<MenuNodeDefinition>();
		
		addProperty("Icon", null);
	}

	/**
	 * 返回MenuNodeType为MenuSub
	 */
	@Override
	public MenuNodeType getMenuNodeType() {
		return MenuNodeType.MenuSub;
	}
	
	/**
	 * 获取子MenuNode定义列表（只读）
	 * @return
	 */
	public List<? extends MenuNodeDefinition> getChildMenuNodeDefinitions() {
		// The view is backed by the internal list, so later changes to that list show through it.
		return Collections.unmodifiableList(childDefinitions);
	}
	
}
