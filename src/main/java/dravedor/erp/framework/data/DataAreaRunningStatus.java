package dravedor.erp.framework.data;

/**
 * 账套运行状态
 */
public enum DataAreaRunningStatus {
	Uninitialized, Initialized
}
