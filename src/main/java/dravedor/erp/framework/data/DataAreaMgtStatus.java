package dravedor.erp.framework.data;

/**
 * 账套管理状态
 */
public enum DataAreaMgtStatus {
	Active, Disabled
}
