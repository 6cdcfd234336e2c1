package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.gotnode.dynamic.menu.MenuNodeType;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class Dom4jMenuParser extends Dom4jParserBase<GOT_Menu> {

	@Override
	public boolean supports(Element element) {
		return element != null && "Menu".equals(element.getName());
	}

	@Override
	public GOT_Menu parser(Element element) {
		GOT_Menu menu = super.parser(element);
		menu.label = getLabelProperty(element);
		menu.visible = getPropertyBooleanValue(element, "Visible", true);
		menu.nodes.addAll(parseMenuNodes(menu, element));
		return menu;
	}

	/**
	 * 解析MenuRefMenuItem节点
	 */
	public GOT_Menu.MenuNode parseMenuRefMenuItem(GOT_Menu menu, Element menuRefMenuItemElement) {
		GOT_Menu.MenuRefMenuItem menuRefMenuItem = menu.new MenuRefMenuItem();
		copyMenuNodeAttributes(menuRefMenuItem, menuRefMenuItemElement);
		menuRefMenuItem.menuItem_refid = getPropertyRefEntityId(menuRefMenuItemElement, "MenuItem");
		return menuRefMenuItem;
	}

	/**
	 * 解析MenuSub节点及其下各层节点
	 */
	public GOT_Menu.MenuSub parseMenuSub(GOT_Menu menu, Element menuSubElement) {
		GOT_Menu.MenuSub menuSub = menu.new MenuSub();
		copyMenuNodeAttributes(menuSub, menuSubElement);
		menuSub.icon = getPropertyValue(menuSubElement, "Icon");
		menuSub.nodes.addAll(parseMenuNodes(menu, menuSubElement));
		return menuSub;
	}

	@SuppressWarnings("unchecked")
	private List<GOT_Menu.MenuNode> parseMenuNodes(GOT_Menu menu, Element parentElement) {
		List<GOT_Menu.MenuNode> menuNodes = new ArrayList<>();
		for (Element childElement : (List<Element>) parentElement.elements()) {
			if (MenuNodeType.MenuSub.name().equals(childElement.getName())) {
				menuNodes.add(parseMenuSub(menu, childElement));
			} else if (MenuNodeType.MenuRefMenuItem.name().equals(childElement.getName())) {
				menuNodes.add(parseMenuRefMenuItem(menu, childElement));
			}
		}
		return menuNodes;
	}

	private void copyMenuNodeAttributes(GOT_Menu.MenuNode menuNode, Element menuNodeElement) {
		menuNode.id = getIdAttribute(menuNodeElement);
		menuNode.name = getNameAttribute(menuNodeElement);
		menuNode.createdLayer = menuNodeElement.attributeValue("createdLayer");
		menuNode.modifiedLayer = menuNodeElement.attributeValue("modifiedLayer");
		menuNode.label = getLabelProperty(menuNodeElement);
		menuNode.visible = getPropertyBooleanValue(menuNodeElement, "Visible", true);
	}
}
