package demo.layers.app.reports.SalesReport;

import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.report.DravedorReport;

public class Report_SalesReport extends DravedorReport {

	@Override
	public String execute(String condition, CommandArg arg) {
		// The condition passes through unchanged; a null one gives "SalesReport:null".
		return "SalesReport:" + condition;
	}
}
