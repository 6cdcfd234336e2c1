package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * <pre>
 * 菜单实体
 * </pre>
 *
 */
public class GOT_Menu extends GOT_Entity {

	// 标签
	protected String label;
	// 可见
	protected boolean visible;

	// 菜单节点（MenuSub、MenuRefMenuItem）
	protected List<MenuNode> nodes = new ArrayList<>();

	/**
	 * <pre>
	 * 菜单节点
	 * </pre>
	 *
	 */
	public abstract class MenuNode extends GOT_Inner {

		// 标签
		protected String label;
		// 可见
		protected boolean visible;

		public void setVisible(boolean visible) {
			this.visible = visible;
		}
	}

	/**
	 * <pre>
	 * 子菜单
	 * </pre>
	 *
	 */
	public class MenuSub extends MenuNode {

		// 图标
		protected String icon;

		protected List<MenuNode> nodes = new ArrayList<>();

		/**
		 * 在子菜单内（含多层子菜单）查找节点
		 */
		public MenuNode getMenuNode(String menuNodeId) {
			return findMenuNode(nodes, menuNodeId);
		}
	}

	/**
	 * <pre>
	 * 引用菜单项
	 * </pre>
	 *
	 */
	public class MenuRefMenuItem extends MenuNode {

		// 菜单项
		protected String menuItem_refid;
	}

	private static MenuNode findMenuNode(List<MenuNode> menuNodes, String menuNodeId) {
		if (menuNodeId == null) {
			return null;
		}
		for (MenuNode menuNode : menuNodes) {
			if (menuNodeId.equals(menuNode.getId())) {
				return menuNode;
			}
			if (menuNode instanceof MenuSub) {
				MenuNode subMenuNode = findMenuNode(((MenuSub) menuNode).nodes, menuNodeId);
				if (subMenuNode != null) {
					return subMenuNode;
				}
			}
		}
		return null;
	}

	private static MenuNode findMenuNodeByName(List<MenuNode> menuNodes, String menuNodeName) {
		if (menuNodeName == null) {
			return null;
		}
		for (MenuNode menuNode : menuNodes) {
			if (menuNodeName.equals(menuNode.getName())) {
				return menuNode;
			}
			if (menuNode instanceof MenuSub) {
				MenuNode subMenuNode = findMenuNodeByName(((MenuSub) menuNode).nodes, menuNodeName);
				if (subMenuNode != null) {
					return subMenuNode;
				}
			}
		}
		return null;
	}

	@Override
	public String getLabel() {
		if (StringUtils.isNotBlank(label)) {
			return label;
		}
		return this.getName();
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * 按编号查找菜单节点（含各层子菜单），不存在或编号为空时返回null
	 */
	public MenuNode getMenuNode(String menuNodeId) {
		return findMenuNode(nodes, menuNodeId);
	}

	/**
	 * 按名称查找菜单节点（含各层子菜单），不存在或名称为空时返回null
	 */
	public MenuNode getMenuNodeByName(String menuNodeName) {
		return findMenuNodeByName(nodes, menuNodeName);
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.Menu;
	}

}
