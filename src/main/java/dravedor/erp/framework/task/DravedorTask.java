/*
 * Defines a TimerTask base whose run calls three subclass hooks in a fixed order: beginTask,
 * runTask, endTask. It also holds the mode, status and period, which the factory in the same
 * package sets directly. Any throwable from a hook is logged and rethrown as an ERPException, and
 * endTask is then skipped.
 */
package dravedor.erp.framework.task;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;

import java.util.TimerTask;

/**
 * 
 *         Task的主入口，所有Task都继承于该类
 * 
 */
public abstract class DravedorTask extends TimerTask
{
	private static Logger log = Logger.getLogger(DravedorTask.class);
	TaskMode taskMode;

	@Override
	public boolean cancel()
	{
		boolean isSuccess = super.cancel();
		// Status becomes Cancelled even when super.cancel() returns false, for example for a
		// one-time task that has already run.
		taskStatus = TaskStatus.Cancelled;
		return isSuccess;
	}

	@Override
	public long scheduledExecutionTime()
	{
		return super.scheduledExecutionTime();
	}

	@Override
	public void run()
	{

		try
		{
			beginTask();
			runTask();
			endTask();
		}
		catch (Throwable e)
		{
			log.error(e.getMessage(), e);
			if (e instanceof ERPException)
			{
				throw (ERPException) e;
			}
			throw new ERPException(e);
		}
	}

	protected abstract void beginTask();

	protected abstract void endTask();

	protected abstract void runTask();

	TaskStatus taskStatus = TaskStatus.Initializing;
	long period;

	public TaskMode getTaskMode()
	{
		return taskMode;
	}

	public TaskStatus getTaskStatus()
	{
		return taskStatus;
	}

	public long getPeriod()
	{
		return period;
	}

	void setTaskMode(TaskMode taskMode)
	{
		this.taskMode = taskMode;
	}

}
