/*
 * Runs a background task bound to one data area. run() marks the task Running, sets its user id to
 * a generated service id, applies the framework policy for that id and data area, executes
 * runTask() inside a DravedorSessionTemplate session, and always calls endTask() afterwards.
 * setDataArea must be called before the task runs, because the service id and every TaskManager
 * and UserSessionManager lookup are keyed by the data area name. Stopping removes a one-time task
 * from its TaskManager and drops the current user session, while a failure is kept as Error status
 * plus its message.
 */
package dravedor.erp.framework.task;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServiceGuard;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DravedorSessionTemplate;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

import java.util.List;
import java.util.UUID;

/**
 * 
 *         每一个多账套的后台任务都应该继承与该类
 * 
 */
public abstract class DataAreaTask extends DravedorTask
{

	private String dataAreaName;
	private String userId;
	private String userSessionId;
	private String callerUserId;
	private String callerUserSessionId;
	private String callerThreadId;
	private long startTime;
	private String serviceId;
	private long lastExecutedTime;
	private long executedCounts = 0;
	private String lastException;
    private String taskName;

	public DataAreaTask()
	{
		super();
	}

	public DataAreaTask(String taskName)
	{
		this.taskName = taskName;
	}

	@Override
	public final void run()
	{
		beginTask();
		// Time and count are recorded before runTask, so a failed run still counts.
		lastExecutedTime = System.currentTimeMillis();
		executedCounts++;
		try
		{
			DravedorSessionTemplate.supply(() -> {
				try
				{
					runTask();
				}
				catch (Throwable e)
				{
					// The status and message are recorded, then the Throwable is rethrown so
					// supply sees the failure.
					setTaskStatus(TaskStatus.Error);
					lastException = e.getMessage();
					throw e;
				}
				return null;
			});
		}
		catch (Exception e)
		{
			// 异常已记录在lastException中，保持定时线程继续运行
		}
		finally
		{
			// Only Exceptions are swallowed above, so an Error still propagates, but only after
			// this runs; an earlier Error status survives because setTaskStatus never replaces
			// Error with Stopped.
			endTask();
		}
	}

	public String getServiceId()
	{
		return serviceId;
	}

	private synchronized void generateServiceId()
	{
		// The id is generated once; a later setDataArea call keeps it.
		if (serviceId != null)
		{
			return;
		}
		String className = this.getClass().getSimpleName();
		// An anonymous subclass has an empty simple name, so the base class name is used instead.
		if (className == null || "".equals(className.trim()))
		{
			className = DataAreaTask.class.getSimpleName();
		}
		StringBuilder serviceIdBuilder = new StringBuilder();
		serviceIdBuilder.append("service_").append(className);
		if (serviceIdExists(serviceIdBuilder.toString()))
		{
			int i = 0;
			while (true)
			{
				i++;
				// Suffixes accumulate on the same builder: "service_X_1", then "service_X_1_2",
				// and so on until no registered task uses the name.
				serviceIdBuilder.append("_").append(i);
				if (!serviceIdExists(serviceIdBuilder.toString()))
				{
					break;
				}
			}
		}
		serviceId = serviceIdBuilder.toString();
		// For example "service_DataAreaTask" (20 chars) plus a 36-char UUID gives 56 chars, which
		// is then cut to its first 31, leaving 11 UUID characters.
		serviceId += UUID.randomUUID();
		if (serviceId.length() > 32)
		{
			serviceId = serviceId.substring(0, 31);
		}
	}

	private boolean serviceIdExists(String serviceId)
	{
		// Depends on dataAreaName, which setDataArea assigns before calling generateServiceId.
		List existingTasks = ObjectContainer.getInstance(TaskManager.class, dataAreaName).getTasks();
		for (DataAreaTask task : (List<DataAreaTask>) existingTasks)
		{
			if (serviceId.equals(task.getServiceId()))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	protected void beginTask()
	{
		ThreadLocalManager.setProperty(ThreadConstants.DRAVEDOR_SESSION_ID, UUID.randomUUID().toString());
		this.setTaskStatus(TaskStatus.Running);
		this.setUserId(this.getServiceId());
		ServiceGuard.ensureFrameworkPolicy(this.getServiceId(), this.getDataArea());
		this.setUserSessionId((String) ThreadLocalManager.getProperty(ThreadConstants.USER_SESSION_ID));
	}

	@Override
	protected void endTask()
	{
		this.setTaskStatus(TaskStatus.Stopped);
	}

	void setDataArea(String dataArea)
	{
		dataAreaName = dataArea;
		generateServiceId();
	}

	protected String getDataArea()
	{
		return dataAreaName;
	}

	private void setTaskStatus(TaskStatus taskStatus)
	{
		// Initializing can only be set elsewhere, never through this method.
		if (taskStatus == TaskStatus.Initializing)
		{
			throw new ERPException(ERPExceptionType.WARN, String.format("不允许手动将后台任务设置为%s状态！", taskStatus));
		}
		// Stopped never overwrites Cancelled or Error, so the final status still shows how the run
		// ended.
		if (taskStatus != TaskStatus.Stopped || (this.taskStatus != TaskStatus.Cancelled && this.taskStatus != TaskStatus.Error))
		{
			this.taskStatus = taskStatus;
		}
		if (taskStatus == TaskStatus.Stopped)
		{
			// A one-time task is removed from its TaskManager even when it ended in Error or
			// Cancelled.
			if (taskMode == TaskMode.Onetime)
				ObjectContainer.getInstance(TaskManager.class, dataAreaName).removeTask(this);

			UserSessionManager sessionManager = ObjectContainer.getInstance(UserSessionManager.class, dataAreaName);
			UserSession session = sessionManager.getCurrentSession();
			// The current session is removed each time the task stops.
			sessionManager.removeSession(session);
		}
	}

	void setUserId(String userId)
	{
		this.userId = userId;
	}

	public String getUserId()
	{
		return userId;
	}

	void setUserSessionId(String userSessionId)
	{
		this.userSessionId = userSessionId;
	}

	public String getUserSessionId()
	{
		return userSessionId;
	}

	void setCallerUserId(String callerUserId)
	{
		this.callerUserId = callerUserId;
	}

	public String getCallerUserId()
	{
		return callerUserId;
	}

	void setCallerUserSessionId(String callerUserSessionId)
	{
		this.callerUserSessionId = callerUserSessionId;
	}

	public String getCallerUserSessionId()
	{
		return callerUserSessionId;
	}

	void setCallerThreadId(String callerThreadId)
	{
		this.callerThreadId = callerThreadId;
	}

	public String getCallerThreadId()
	{
		return callerThreadId;
	}

	void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public long getLastExecutedTime()
	{
		return lastExecutedTime;
	}

	public long getExecutedCounts()
	{
		return executedCounts;
	}

	public String getTaskName()
	{
		// Falls back to the fully qualified class name when no name was passed to the constructor.
		if (taskName == null)
		{
			return this.getClass().getName();
		}
		return taskName;
	}

	public String getLastException()
	{
		return lastException;
	}
}
