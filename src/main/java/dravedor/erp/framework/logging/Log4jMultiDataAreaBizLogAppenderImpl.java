/*
 * Appender that routes each business log entry to a per-data-area logger chosen by the current
 * data area. The server-start callback builds the map from all known data areas. Data-area
 * initialized and disabled callbacks then add or drop single entries. writeLog only drops the
 * entry with a warning until the server reports started. The map methods are synchronized on this
 * instance.
 */
package dravedor.erp.framework.logging;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServerListener;
import dravedor.erp.framework.core.ServerStat;
import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DataAreaListener;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Log4jMultiDataAreaBizLogAppenderImpl extends BizLogAppenderBase implements ServerListener, DataAreaListener {

	private static Logger logger = Logger.getLogger(Log4jMultiDataAreaBizLogAppenderImpl.class);

	/**
	 * Keyed by data area name; reloadLoggers replaces this map wholesale rather than clearing it.
	 */
	private Map<String, Logger> loggers = new HashMap<String, Logger>();

	@Override
	public void writeLog(BizLog bizLog) {
		if (!this.isReady()) {
			// The entry is dropped, not queued, so logs written before startup never reach a
			// data-area logger.
			logger.warn("多账套业务日志组件尚未初始化，此时无法记录业务日志！");
		} else {
			// This local shadows the static logger. It throws when the current data area has no
			// entry, e.g. one disabled or never initialized; BizLogger's default path catches
			// that.
			Logger logger = this.getLogger(DataAreaHelper.getCurrentDataArea());
			logger.info(bizLog);
		}
	}

	private boolean isReady() {
		return ServerStat.getStat().isStarted();
	}

	private synchronized void reloadLoggers() {
		this.loggers = new HashMap<String, Logger>();
		// Every data area known at start gets a logger; areas disabled before this point are
		// included again.
		Collection<DataArea> dataAreas = ObjectContainer.getInstance(DataAreaManager.class).getDataAreas();
		for (DataArea dataArea : dataAreas) {
			//创建从属于本类Logger层级的Logger实例
			Logger logger = Logger.getLogger(String.format("%s.%s",
										  Log4jMultiDataAreaBizLogAppenderImpl.class.getName(),
										  dataArea.getName()));
			// Loggers are named "<this class name>.<area>", a child of this class's name in the
			// log4j hierarchy. The string overload does no prefix shortening, so the full class
			// name is used.
			this.loggers.put(dataArea.getName(), logger);
		}
	}

	private synchronized void addLogger(String dataArea) {
		//创建从属于本类Logger层级的Logger实例
		Logger logger = Logger.getLogger(String.format("%s.%s",
									  Log4jMultiDataAreaBizLogAppenderImpl.class.getName(),
									  dataArea));
		// An existing entry for the same name is overwritten with a logger of the same name.
		this.loggers.put(dataArea, logger);
	}

	private synchronized void removeLogger(String dataArea) {
		if (this.loggers.containsKey(dataArea)) {
			this.loggers.remove(dataArea);
		}
	}

	private synchronized Logger getLogger(String dataArea) {
		// The null check guards the map reference.
		if (this.loggers != null && this.loggers.containsKey(dataArea)) {
			return this.loggers.get(dataArea);
		}

		throw new ERPException(ERPExceptionType.WARN,
							   String.format("%s账套的Logger尚未初始化，无法获取%s账套的Logger！",
							   dataArea,
							   dataArea));
	}

	@Override
	public void serverStarted() {
		this.reloadLoggers();
	}

	@Override
	public void serverStopping() {
	}

	@Override
	public void onDataAreaIntialized(String dataArea) {
		this.addLogger(dataArea);
	}

	@Override
	public void onDataAreaCreated(String dataArea) {
	}

	@Override
	public void onDataAreaActivated(String dataArea) {
	}

	@Override
	public void onDataAreaDisabled(String dataArea) {
		// After removal, writeLog under that data area throws until the area is initialized again
		// or the server restarts.
		this.removeLogger(dataArea);
	}
}
