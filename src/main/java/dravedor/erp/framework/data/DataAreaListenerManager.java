package dravedor.erp.framework.data;

/**
 * 账套事件监听器管理
 */
public interface DataAreaListenerManager {

	/**
	 * 添加账套事件监听器
	 */
	public void addListener(DataAreaListener listener);
}
