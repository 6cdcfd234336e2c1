package dravedor.erp.framework.core;

/**
 * 服务器启动、关闭监听器
 */
public interface ServerListener {
	/**
	 * 服务器启动完成
	 */
	void serverStarted();

	/**
	 * 服务器正在关闭
	 */
	void serverStopping();
}
