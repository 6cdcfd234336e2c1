package dravedor.erp.framework.core;

/**
 * 服务器监听器管理器
 */
public interface ServerListenerManager {
	void addListener(ServerListener listener);
}
