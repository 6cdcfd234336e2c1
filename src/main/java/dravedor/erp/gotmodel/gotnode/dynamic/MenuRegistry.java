package dravedor.erp.gotmodel.gotnode.dynamic;

import dravedor.erp.gotmodel.gotnode.dynamic.menu.MenuNodeDefinition;

/**
 * <pre>
 * 动态注入菜单节点的登记
 * </pre>
 *
 */
public interface MenuRegistry {

	void register(MenuNodeDefinition menuNodeDefinition);
}
