package dravedor.erp.gotmodel.report;

import dravedor.erp.framework.cache.CacheHelper;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_Report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * <p>
 * 报表管理实现：画面的打印格式取自模型中打印该画面的Report实体（GOT_Report.getRefForm()，XML属性Form的refentityid），
 * 打印任务保存在全局缓存中（空间ReportManager，键为打印任务ID）
 * </p>
 */
public class ReportManagerImpl implements ReportManager {
	private static final Logger logger = Logger.getLogger(ReportManagerImpl.class);

	public ReportManagerImpl() {
	}

	@Override
	public List<Map<String, String>> getReportsByForm(String formId, String reportName, String displayValue) {
		List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
		List<GOT_Report> reportEntitys = ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_Report.class);
		for (GOT_Report reportEntity : reportEntitys) {
			GOT_Form refForm = reportEntity.getRefForm();
			if (refForm == null || !formId.equals(refForm.getId())) {
				continue;
			}
			if (reportName != null && !reportName.equals(reportEntity.getName())
					&& !reportName.equals(reportEntity.getId())) {
				continue;
			}
			Map<String, String> report = new LinkedHashMap<String, String>();
			report.put("reportId", reportEntity.getId());
			report.put("reportName", reportEntity.getName());
			report.put("reportLabel", reportEntity.getLabel());
			report.put("displayValue", displayValue);
			reports.add(report);
		}
		return reports;
	}

	@Override
	public String registerPrintTask(boolean printButtonEnable, Map<String, Map<String, Map<String, Object>>> params) {
		String printTaskId = UUID.randomUUID().toString();
		Map<String, Object> printTask = new HashMap<String, Object>();
		printTask.put("printTaskId", printTaskId);
		printTask.put("printButtonEnable", printButtonEnable);
		printTask.put("queryParameters", new LinkedHashMap<String, Map<String, Map<String, Object>>>(params));
		CacheHelper.putGlobalCache(ReportManager.class, printTaskId, printTask);
		logger.debug(String.format("登记打印任务：%s", printTaskId));
		return printTaskId;
	}
}
