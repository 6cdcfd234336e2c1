package dravedor.erp.framework.core;

import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.ServerStartedEvent;
import dravedor.erp.framework.event.ServerStoppedEvent;
import dravedor.erp.framework.logging.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 服务器监听器管理器的实现：把ServerStartedEvent、ServerStoppedEvent事件转为各监听器的serverStarted、serverStopping调用
 */
public class ServerListenerManagerImpl implements ServerListenerManager {
	private static final Logger logger = Logger.getLogger(ServerListenerManagerImpl.class);

	private List<ServerListener> listeners = new CopyOnWriteArrayList<ServerListener>();

	public ServerListenerManagerImpl() {
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<ServerStartedEvent>() {
			@Override
			public void onApplicationEvent(ServerStartedEvent event) {
				fireServerStarted();
			}
		});
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<ServerStoppedEvent>() {
			@Override
			public void onApplicationEvent(ServerStoppedEvent event) {
				fireServerStopping();
			}
		});
	}

	@Override
	public void addListener(ServerListener listener) {
		listeners.add(listener);
	}

	private void fireServerStarted() {
		for (ServerListener listener : listeners) {
			logger.debug(String.format("通知服务器启动完成：%s", listener.getClass().getName()));
			listener.serverStarted();
		}
	}

	private void fireServerStopping() {
		for (ServerListener listener : listeners) {
			logger.debug(String.format("通知服务器正在关闭：%s", listener.getClass().getName()));
			listener.serverStopping();
		}
	}
}
