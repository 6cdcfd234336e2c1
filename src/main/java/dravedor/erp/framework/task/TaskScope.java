package dravedor.erp.framework.task;

/**
 * 后台任务范围
 */
public enum TaskScope
{
	/** 仅当前账套（任务须继承DataAreaTask） */
	CurrentDataArea,
	/** 每个账套各启动一个任务（任务须继承DataAreaTask） */
	EveryDataArea,
	/** 全局任务（任务须继承GlobalTask） */
	Global
}
