package dravedor.erp.gotmodel.gotnode;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class Dom4jMenuItemParser extends Dom4jParserBase<GOT_MenuItem> {

	@Override
	public boolean supports(Element element) {
		return element != null && "MenuItem".equals(element.getName());
	}

	@Override
	public GOT_MenuItem parser(Element element) {
		GOT_MenuItem menuItem = super.parser(element);
		menuItem.label = getLabelProperty(element);
		String sourceTypeText = getPropertyValue(element, "SourceType");
		if (StringUtils.isNotBlank(sourceTypeText)) {
			menuItem.sourceType = GOT_Property_MenuItemSource.valueOf(sourceTypeText);
		}
		menuItem.source_refid = getPropertyRefEntityId(element, "Source");
		return menuItem;
	}
}
