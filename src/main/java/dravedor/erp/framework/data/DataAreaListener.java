package dravedor.erp.framework.data;

/**
 * 账套事件监听器
 */
public interface DataAreaListener {

	/**
	 * 账套初始化后
	 */
	public void onDataAreaIntialized(String dataArea);

	/**
	 * 账套创建后
	 */
	public void onDataAreaCreated(String dataArea);

	/**
	 * 账套启用后
	 */
	public void onDataAreaActivated(String dataArea);

	/**
	 * 账套禁用时
	 */
	public void onDataAreaDisabled(String dataArea);
}
