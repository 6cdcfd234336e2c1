package dravedor.erp.framework.license;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.task.GlobalTask;

/**
 * 定时重新校验框架许可证的全局任务
 */
public class LicenseReloadTask extends GlobalTask {

	private static final Logger logger = Logger.getLogger(LicenseReloadTask.class);

	@Override
	protected void runTask() {
		try {
			LicenseManager.getFrameworkLicense().validate();
		} catch (ERPException e) {
			logger.error(String.format("许可证校验未通过：%s", e.getMessage()));
		}
	}
}
