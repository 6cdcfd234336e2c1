package dravedor.erp.framework.data;

import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.DataAreaActivatedEvent;
import dravedor.erp.framework.event.DataAreaCreatedEvent;
import dravedor.erp.framework.event.DataAreaDisabledEvent;
import dravedor.erp.framework.event.DataAreaIntializedEvent;
import dravedor.erp.framework.logging.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 账套事件监听器管理：将账套事件（DataArea*Event）转换为DataAreaListener的回调，按添加顺序通知
 */
public class DataAreaListenerManagerImpl implements DataAreaListenerManager {
	private static final Logger logger = Logger.getLogger(DataAreaListenerManagerImpl.class);

	private final List<DataAreaListener> listeners = new CopyOnWriteArrayList<>();
	private boolean subscribed = false;

	public DataAreaListenerManagerImpl() {
	}

	@Override
	public void addListener(DataAreaListener listener) {
		synchronized (this) {
			if (!subscribed) {
				// 首次添加监听器时订阅账套事件
				ApplicationEventHelper.addApplicationListener(new DataAreaEventBridge());
				subscribed = true;
			}
		}
		logger.debug(String.format("添加账套事件监听器：%s", listener.getClass().getName()));
		listeners.add(listener);
	}

	private class DataAreaEventBridge implements ApplicationListener<ApplicationEvent> {
		@Override
		public void onApplicationEvent(ApplicationEvent event) {
			if (event instanceof DataAreaIntializedEvent) {
				String dataArea = ((DataAreaIntializedEvent) event).getDataArea();
				for (DataAreaListener listener : listeners) {
					listener.onDataAreaIntialized(dataArea);
				}
			} else if (event instanceof DataAreaCreatedEvent) {
				String dataArea = ((DataAreaCreatedEvent) event).getDataArea();
				for (DataAreaListener listener : listeners) {
					listener.onDataAreaCreated(dataArea);
				}
			} else if (event instanceof DataAreaActivatedEvent) {
				String dataArea = ((DataAreaActivatedEvent) event).getDataArea();
				for (DataAreaListener listener : listeners) {
					listener.onDataAreaActivated(dataArea);
				}
			} else if (event instanceof DataAreaDisabledEvent) {
				String dataArea = ((DataAreaDisabledEvent) event).getDataArea();
				for (DataAreaListener listener : listeners) {
					listener.onDataAreaDisabled(dataArea);
				}
			}
		}
	}
}
