package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;

/**
 * 账套辅助方法
 */
public class DataAreaHelper {

	private DataAreaHelper() {
	}

	/**
	 * 获取当前账套下托管的多账套对象
	 */
	public static <T> T getInstance(Class<T> cls) {
		return DataAreaObjectContainer.getCurrentDataAreaInstance(cls);
	}

	/**
	 * 当前账套名称
	 */
	public static String getCurrentDataArea() {
		return ObjectContainer.getInstance(DataAreaManager.class).getCurrentDataArea();
	}

	/**
	 * 默认账套名称
	 */
	public static String getDefaultDataArea() {
		return ObjectContainer.getInstance(DataAreaManager.class).getDefaultDataArea();
	}
}
