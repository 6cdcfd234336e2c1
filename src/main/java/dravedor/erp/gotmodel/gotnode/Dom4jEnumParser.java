package dravedor.erp.gotmodel.gotnode;

import java.util.List;

import org.dom4j.Element;

public class Dom4jEnumParser extends Dom4jParserBase<GOT_Enum> {

	@Override
	public boolean supports(Element element) {
		return element != null && "Enum".equals(element.getName());
	}

	@SuppressWarnings("unchecked")
	@Override
	public GOT_Enum parser(Element element) {
		GOT_Enum enumEntity = super.parser(element);
		enumEntity.label = getLabelProperty(element);
		enumEntity.displayLength = getDisplayLengthProperty(element);
		// 解析枚举项
		List<Element> enumItemElements = element.selectNodes("./EnumItems/EnumItem");
		for (Element enumItemElement : enumItemElements) {
			GOT_Enum.GOT_EnumItem enumItem = enumEntity.new GOT_EnumItem();
			enumItem.id = getIdAttribute(enumItemElement);
			enumItem.name = getNameAttribute(enumItemElement);
			enumItem.createdLayer = enumItemElement.attributeValue("createdLayer");
			enumItem.modifiedLayer = enumItemElement.attributeValue("modifiedLayer");
			enumItem.label = getLabelProperty(enumItemElement);
			enumItem.value = Integer.parseInt(getPropertyValue(enumItemElement, "Value").trim());
			enumEntity.enumItems.add(enumItem);
		}
		return enumEntity;
	}
}
