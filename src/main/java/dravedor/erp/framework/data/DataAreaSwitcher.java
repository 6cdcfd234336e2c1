package dravedor.erp.framework.data;

/**
 * 账套切换器：在当前线程中开始/结束使用指定账套
 */
public interface DataAreaSwitcher {

	/**
	 * 开始使用指定账套
	 */
	public void startUsingDataArea(String dataArea);

	/**
	 * 结束使用指定账套
	 */
	public void endUsingDataArea(String dataArea);
}
