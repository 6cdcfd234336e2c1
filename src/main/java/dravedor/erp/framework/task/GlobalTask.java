/*
 * Base for tasks that belong to no data area: the status is Running while runTask works and
 * Stopped afterwards, and run is final so this order cannot be bypassed.
 */
package dravedor.erp.framework.task;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

/**
 * 
 *         所有全局性的后台任务都应该继承于该类
 * 
 */
public abstract class GlobalTask extends DravedorTask
{

	@Override
	protected void beginTask()
	{
		this.setTaskStatus(TaskStatus.Running);
	}

	@Override
	protected void endTask()
	{
		this.setTaskStatus(TaskStatus.Stopped);
	}

	protected void setTaskStatus(TaskStatus taskStatus)
	{
		if (taskStatus == TaskStatus.Initializing)
		{
			throw new ERPException(ERPExceptionType.WARN, String.format("不允许手动将后台任务设置为%s状态！", taskStatus));
		}
		// A task cancelled during its run keeps Cancelled when endTask reports Stopped; any other
		// change is stored.
		if (taskStatus != TaskStatus.Stopped || this.taskStatus != TaskStatus.Cancelled)
		{
			this.taskStatus = taskStatus;
		}
	}

	@Override
	public final void run()
	{
		super.run();
	}

}
