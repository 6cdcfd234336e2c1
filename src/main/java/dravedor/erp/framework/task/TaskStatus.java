package dravedor.erp.framework.task;

/**
 * 后台任务状态
 */
public enum TaskStatus
{
	/** 初始化 */
	Initializing,
	/** 运行中 */
	Running,
	/** 已停止（本次执行结束） */
	Stopped,
	/** 已取消 */
	Cancelled,
	/** 执行出错 */
	Error
}
