package dravedor.erp.gotmodel.report;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * 报表管理：画面的打印格式与打印任务
 * </p>
 */
public interface ReportManager {

	/**
	 * 获取打印指定画面的报表（打印格式）
	 *
	 * @param formId       画面编号
	 * @param reportName   报表名称或编号，为null时返回该画面的全部报表
	 * @param displayValue 打印按钮上的提示语
	 * @return 报表列表，每项为 reportId、reportName、reportLabel、displayValue
	 */
	List<Map<String, String>> getReportsByForm(String formId, String reportName, String displayValue);

	/**
	 * 登记打印任务
	 *
	 * @param printButtonEnable 打印按钮是否可用
	 * @param params            各批次的查询参数 Map&lt;批次, Map&lt;报表, Map&lt;参数, 值&gt;&gt;&gt;
	 * @return 打印任务ID
	 */
	String registerPrintTask(boolean printButtonEnable, Map<String, Map<String, Map<String, Object>>> params);
}
