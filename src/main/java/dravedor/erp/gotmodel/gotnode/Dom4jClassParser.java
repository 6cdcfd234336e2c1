package dravedor.erp.gotmodel.gotnode;

import org.dom4j.Element;

public class Dom4jClassParser extends Dom4jParserBase<GOT_Class> {

	@Override
	public boolean supports(Element element) {
		// Matches only root elements named Class; parsing is inherited unchanged.
		return element != null && "Class".equals(element.getName());
	}
}
