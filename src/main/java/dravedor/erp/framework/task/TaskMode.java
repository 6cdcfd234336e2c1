package dravedor.erp.framework.task;

/**
 * 后台任务执行方式
 */
public enum TaskMode
{
	/** 仅执行一次 */
	Onetime,
	/** 按周期重复执行 */
	Repeated
}
