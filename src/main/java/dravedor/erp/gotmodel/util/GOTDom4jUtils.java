package dravedor.erp.gotmodel.util;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTHelper;

import org.dom4j.Element;

/**
 * GOT实体XML（dom4j）的帮助类
 */
public final class GOTDom4jUtils {

	private GOTDom4jUtils() {
	}

	/**
	 * 节点的创建层
	 */
	public static String getCreatedLayer(Element element) {
		return element.attributeValue("createdLayer");
	}

	/**
	 * 节点的修改层
	 */
	public static String getModifiedLayer(Element element) {
		return element.attributeValue("modifiedLayer");
	}

	/**
	 * 是否为带命名空间的编号（如方案实体的“方案名.编号”）
	 */
	public static boolean isNamespaceId(String id) {
		return id.lastIndexOf(".") != -1;
	}

	/**
	 * 取带命名空间编号的命名空间（最后一个“.”之前的部分），不带命名空间时为null
	 */
	public static String getNamespaceById(String id) {
		int index = id.lastIndexOf(".");
		if (index == -1) {
			return null;
		}
		return id.substring(0, index);
	}

	/**
	 * 取带命名空间的名称的简单名称（最后一个“.”之后的部分）
	 */
	public static String getSimpleValue(String value) {
		if (value == null) {
			return null;
		}
		return value.substring(value.lastIndexOf(".") + 1);
	}

	/**
	 * 实体类型在got目录下的相对目录
	 */
	public static String getEntityTypeRelativePath(EntityType entityType) {
		switch (entityType) {
		case Enum:
			return "datadictionary/enums";
		case DataType:
			return "datadictionary/datatypes";
		case Table:
			return "datadictionary/tables";
		case Form:
			return "forms";
		case MenuItem:
			return "menuitems";
		case Menu:
			return "menus";
		case Class:
			return "classes";
		case Report:
			return "reports";
		default:
			throw new IllegalArgumentException(String.valueOf(entityType));
		}
	}

	/**
	 * 取属性节点Properties/Property[Name='属性名']
	 */
	public static Element getProperty(Element element, String propertyName) {
		return GOTHelper.getProperty(element, propertyName);
	}

	/**
	 * 取属性值（属性节点的Value子节点文本）
	 */
	public static String getPropertyValue(Element element, String propertyName) {
		return GOTHelper.getPropertyValue(element, propertyName);
	}

	/**
	 * 取属性引用的实体编号（属性节点的refentityid属性）
	 */
	public static String getPropertyRefEntityId(Element element, String propertyName) {
		Element property = getProperty(element, propertyName);
		if (property != null) {
			return property.attributeValue("refentityid");
		}
		return null;
	}
}
