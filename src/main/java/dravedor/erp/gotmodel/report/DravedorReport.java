package dravedor.erp.gotmodel.report;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.core.GOTModel;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.form.remote.CommandArg;

/**
 * <p>
 * 报表基类：各层的报表类 Report_&lt;报表名&gt; 继承此类并实现execute
 * </p>
 */
public abstract class DravedorReport implements GOTModel {
	private static final Logger logger = Logger.getLogger(DravedorReport.class);

	private static final String REPORT_PREFIX = "Report_";

	/**
	 * 按条件执行报表
	 *
	 * @param condition 报表条件（可为空字符串）
	 * @param arg       调用方画面的参数
	 * @return 报表结果
	 */
	public abstract String execute(String condition, CommandArg arg);

	/**
	 * 调用报表
	 *
	 * @param strCondition "报表名[,条件]"：第一个逗号之前为报表名（可带Report_前缀），之后为报表条件
	 * @param arg          调用方画面的参数
	 * @return 报表结果
	 */
	public static String callReport(String strCondition, CommandArg arg) {
		String reportName;
		String condition;
		int index = strCondition.indexOf(',');
		if (index == -1) {
			reportName = strCondition.trim();
			condition = "";
		} else {
			reportName = strCondition.substring(0, index).trim();
			condition = strCondition.substring(index + 1).trim();
		}
		if (reportName.startsWith(REPORT_PREFIX)) {
			reportName = reportName.substring(REPORT_PREFIX.length());
		}
		logger.debug(String.format("调用报表：%s，条件：%s", reportName, condition));
		DravedorReport report = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getReport(reportName);
		return report.execute(condition, arg);
	}
}
