package dravedor.erp.framework.logging;

import dravedor.erp.framework.core.ServerListener;
import dravedor.erp.framework.logging.utils.MyBatisUtils;

/**
 * 平台数据库日志的服务器监听：服务器启动后，启用了平台日志时预先建立日志数据库连接池并载入全部映射文件，
 * 以便配置错误在启动时即可发现（而不是在第一条日志写入时被忽略）
 */
public class LogServerListenerImpl implements ServerListener {

	private static final Logger logger = Logger.getLogger(LogServerListenerImpl.class);

	@Override
	public void serverStarted() {
		if (!Log.isLogEnable()) {
			logger.info("平台数据库日志未启用");
			return;
		}
		try {
			MyBatisUtils.getInstance();
			logger.info("平台数据库日志已启用");
		} catch (RuntimeException e) {
			logger.error("平台数据库日志初始化失败，日志将无法写入数据库", e);
		}
	}

	@Override
	public void serverStopping() {
		logger.info("服务器即将停止");
	}
}
