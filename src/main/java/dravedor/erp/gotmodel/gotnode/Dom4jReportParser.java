package dravedor.erp.gotmodel.gotnode;

import org.dom4j.Element;

public class Dom4jReportParser extends Dom4jParserBase<GOT_Report> {

	@Override
	public boolean supports(Element element) {
		return element != null && "Report".equals(element.getName());
	}

	@Override
	public GOT_Report parser(Element element) {
		// The base parser creates the report; the label and Form reference are filled in
		// afterwards.
		GOT_Report report = super.parser(element);
		report.label = getLabelProperty(element);
		report.form_refid = getPropertyRefEntityId(element, "Form");
		return report;
	}
}
