/*
 * Creates background tasks and schedules each one on a java.util.Timer of its own. The scope-based
 * newTask overloads check the scope, then take one of three paths: the current data area, every
 * data area, or global. The delay and Date variants of each path are otherwise alike. A period of
 * -1 means run once, and any other period means repeat at a fixed rate. Per-area tasks receive
 * their data area and the caller's session data, then are registered with the TaskManager looked
 * up for that area; global tasks are only scheduled.
 */
package dravedor.erp.framework.task;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaSwitcher;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.UserSession;

import java.util.Collection;
import java.util.Date;
import java.util.Timer;

public class TaskFactoryImpl implements TaskFactory
{

	private static Logger log = Logger.getLogger(TaskFactoryImpl.class);

	@Override
	public <T extends DravedorTask> void newTask(TaskScope scope, Class<T> taskClass, long delay)
	{
		// -1 is the one-time marker that each start method tests, and it is also stored as the
		// task's period.
		newTask(scope, taskClass, delay, -1);
	}

	@Override
	public <T extends DravedorTask> void newTask(TaskScope scope, Class<T> taskClass, long delay, long period)
	{
		// Per-area scopes need a DataAreaTask because the start methods cast to it and call its
		// setters, so this check fails early with a readable message. Global scope is not checked
		// here: a class that is not a GlobalTask fails at the cast in startGlobalTask and comes
		// back wrapped in an ERPException.
		if ((scope == TaskScope.CurrentDataArea || scope == TaskScope.EveryDataArea) && !DataAreaTask.class.isAssignableFrom(taskClass))
		{
			throw new ERPException(ERPExceptionType.WARN,
					String.format("不能将%s启动为多账套任务：要启动多账套任务，%s必须继承自DataAreaTask基类！", taskClass.getSimpleName(), taskClass.getSimpleName()));
		}
		// A scope outside these three, null included, matches no branch and schedules nothing.
		if (scope == TaskScope.CurrentDataArea)
		{
			startTaskInDataArea(ObjectContainer.getInstance(DataAreaManager.class).getCurrentDataArea(), taskClass, delay, period);
		}
		else if (scope == TaskScope.EveryDataArea)
		{
			startTaskInEveryDataArea(taskClass, delay, period);
		}
		else if (scope == TaskScope.Global)
		{
			startGlobalTask(taskClass, delay, period);
		}
	}

	@Override
	public <T extends DravedorTask> void newTask(TaskScope scope, Class<T> taskClass, Date startTime)
	{
		newTask(scope, taskClass, startTime, -1);
	}

	@Override
	public <T extends DravedorTask> void newTask(TaskScope scope, Class<T> taskClass, Date startTime, long period)
	{
		if ((scope == TaskScope.CurrentDataArea || scope == TaskScope.EveryDataArea) && !DataAreaTask.class.isAssignableFrom(taskClass))
		{
			throw new ERPException(ERPExceptionType.WARN,
					String.format("不能将%s启动为多账套任务：要启动多账套任务，%s必须继承自DataAreaTask基类！", taskClass.getSimpleName(), taskClass.getSimpleName()));
		}
		if (scope == TaskScope.CurrentDataArea)
		{
			startTaskInDataAreaAt(ObjectContainer.getInstance(DataAreaManager.class).getCurrentDataArea(), taskClass, startTime, period);
		}
		else if (scope == TaskScope.EveryDataArea)
		{
			startTaskInEveryDataAreaAt(taskClass, startTime, period);
		}
		else if (scope == TaskScope.Global)
		{
			startGlobalTaskAt(taskClass, startTime, period);
		}
	}

	/**
	 * The instance comes from taskClass.newInstance(), so the class needs an accessible no-arg
	 * constructor. Reflection errors and rejected Timer arguments both surface as an ERPException
	 * with the cause attached; examples are a negative delay, or a period of zero or below other
	 * than -1.
	 */
	private <T extends DravedorTask> void startTaskInDataArea(String dataArea, Class<T> taskClass, long delay, long period)
	{
		try
		{
			log.info(String.format("为%s账套启动%s任务", dataArea, taskClass.getSimpleName()));
			DataAreaTask taskInstance = (DataAreaTask) taskClass.newInstance();
			// Fields are set before scheduling because with a delay of 0 the Timer thread may call
			// run at once, and it must find the data area and caller data in place.
			taskInstance.period = period;
			taskInstance.setDataArea(dataArea);
			bindSessionContext(taskInstance);
			taskInstance.setStartTime(System.currentTimeMillis());
			// Each task gets a new Timer, and so its own background thread; the factory keeps no
			// reference to the Timer afterwards.
			Timer timer = new Timer();
			if (period == -1)
			{
				taskInstance.setTaskMode(TaskMode.Onetime);
				timer.schedule(taskInstance, delay);
			}
			else
			{
				taskInstance.setTaskMode(TaskMode.Repeated);
				// Fixed rate counts each run from the first scheduled time: with delay 1000 and
				// period 60000, runs fall at 1 s, 61 s and 121 s even if one run starts late.
				timer.scheduleAtFixedRate(taskInstance, delay, period);
			}
			// Registration follows scheduling, so the TaskManager for this area receives a task
			// that is already queued.
			ObjectContainer.getInstance(TaskManager.class, dataArea).registerTask(taskInstance);
		}
		catch (Exception e)
		{
			throw new ERPException(String.format("启动多账套任务%s时出现错误！", taskClass.getSimpleName()), e);
		}

	}

	/**
	 * Anchored to an absolute time. A startTime in the past makes schedule run at once, and
	 * scheduleAtFixedRate also catches up on missed runs: a start ten minutes ago with period
	 * 60000 gives about ten quick runs first.
	 */
	private <T extends DravedorTask> void startTaskInDataAreaAt(String dataArea, Class<T> taskClass, Date startTime, long period)
	{
		try
		{
			log.info(String.format("为%s账套启动%s任务", dataArea, taskClass.getSimpleName()));
			DataAreaTask taskInstance = (DataAreaTask) taskClass.newInstance();
			taskInstance.period = period;
			taskInstance.setDataArea(dataArea);
			bindSessionContext(taskInstance);
			// The recorded start time is the moment of scheduling, not startTime.
			taskInstance.setStartTime(System.currentTimeMillis());
			Timer timer = new Timer();
			if (period == -1)
			{
				taskInstance.setTaskMode(TaskMode.Onetime);
				timer.schedule(taskInstance, startTime);
			}
			else
			{
				taskInstance.setTaskMode(TaskMode.Repeated);
				timer.scheduleAtFixedRate(taskInstance, startTime, period);
			}
			ObjectContainer.getInstance(TaskManager.class, dataArea).registerTask(taskInstance);
		}
		catch (Exception e)
		{
			throw new ERPException(String.format("启动多账套任务%s时出现错误！", taskClass.getSimpleName()), e);
		}

	}

	/**
	 * Schedules an instance built by the caller instead of creating one. java.util.Timer rejects a
	 * task already scheduled or cancelled with IllegalStateException, so an instance can pass
	 * through here only once; that error arrives wrapped in an ERPException.
	 */
	private void startTaskInstanceInDataArea(String dataArea, DataAreaTask dataAreaTask, long delay, long period)
	{
		try
		{
			log.info(String.format("为%s账套启动%s任务", dataArea, dataAreaTask.getClass().getSimpleName()));
			dataAreaTask.period = period;
			dataAreaTask.setDataArea(dataArea);
			bindSessionContext(dataAreaTask);
			dataAreaTask.setStartTime(System.currentTimeMillis());
			Timer timer = new Timer();
			if (period == -1)
			{
				dataAreaTask.setTaskMode(TaskMode.Onetime);
				timer.schedule(dataAreaTask, delay);
			}
			else
			{
				dataAreaTask.setTaskMode(TaskMode.Repeated);
				timer.scheduleAtFixedRate(dataAreaTask, delay, period);
			}
			ObjectContainer.getInstance(TaskManager.class, dataArea).registerTask(dataAreaTask);
		}
		catch (Exception e)
		{
			throw new ERPException(String.format("为%s账套启动任务%s时出现错误！", dataArea, dataAreaTask.getClass().getSimpleName()), e);
		}
	}

	/**
	 * Date-based form of startTaskInstanceInDataArea, with the same rule that an instance can be
	 * scheduled once.
	 */
	private void startTaskInstanceInDataAreaAt(String dataArea, DataAreaTask dataAreaTask, Date startTime, long period)
	{
		try
		{
			log.info(String.format("为%s账套启动%s任务", dataArea, dataAreaTask.getClass().getSimpleName()));
			dataAreaTask.period = period;
			dataAreaTask.setDataArea(dataArea);
			bindSessionContext(dataAreaTask);
			dataAreaTask.setStartTime(System.currentTimeMillis());
			Timer timer = new Timer();
			if (period == -1)
			{
				dataAreaTask.setTaskMode(TaskMode.Onetime);
				timer.schedule(dataAreaTask, startTime);
			}
			else
			{
				dataAreaTask.setTaskMode(TaskMode.Repeated);
				timer.scheduleAtFixedRate(dataAreaTask, startTime, period);
			}
			ObjectContainer.getInstance(TaskManager.class, dataArea).registerTask(dataAreaTask);
		}
		catch (Exception e)
		{
			throw new ERPException(String.format("为%s账套启动任务%s时出现错误！", dataArea, dataAreaTask.getClass().getSimpleName()), e);
		}
	}

	/**
	 * Schedules and registers a separate instance for each data area known to DataAreaManager. An
	 * empty collection logs a count of 0 and schedules nothing. An exception in one area ends the
	 * loop, and areas handled before it stay scheduled.
	 */
	private <T extends DravedorTask> void startTaskInEveryDataArea(Class<T> taskClass, long delay, long period)
	{
		try
		{
			Collection dataAreas = ObjectContainer.getInstance(DataAreaManager.class).getDataAreas();
			log.info(String.format("共有%s个账套需要启动%s任务", dataAreas.size(), taskClass.getSimpleName()));
			// The raw collection is cast without a check, and each element is used as a DataArea.
			for (DataArea dataArea : (Collection<DataArea>) dataAreas)
			{
				log.info(String.format("为%s账套启动%s任务", dataArea.getName(), taskClass.getSimpleName()));
				// The switcher is looked up under a fixed key. Each area is entered before its
				// instance is created and left after registration, so construction, session
				// binding and registration all happen with that area in use.
				ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF").startUsingDataArea(dataArea.getName());
				DataAreaTask taskInstance = (DataAreaTask) taskClass.newInstance();
				taskInstance.period = period;
				taskInstance.setDataArea(dataArea.getName());
				bindSessionContext(taskInstance);
				taskInstance.setStartTime(System.currentTimeMillis());
				Timer timer = new Timer();
				if (period == -1)
				{
					taskInstance.setTaskMode(TaskMode.Onetime);
					timer.schedule(taskInstance, delay);
				}
				else
				{
					taskInstance.setTaskMode(TaskMode.Repeated);
					timer.scheduleAtFixedRate(taskInstance, delay, period);
				}
				ObjectContainer.getInstance(TaskManager.class, dataArea.getName()).registerTask(taskInstance);
				ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF").endUsingDataArea(dataArea.getName());
			}
		}
		catch (Exception e)
		{
			throw new ERPException(String.format("启动多账套任务%s时出现错误！", taskClass.getSimpleName()), e);
		}
	}

	/**
	 * Date-based form of startTaskInEveryDataArea: same per-area switching and registration, with
	 * the past-start catch-up behaviour described for startTaskInDataAreaAt.
	 */
	private <T extends DravedorTask> void startTaskInEveryDataAreaAt(Class<T> taskClass, Date startTime, long period)
	{
		try
		{
			Collection dataAreas = ObjectContainer.getInstance(DataAreaManager.class).getDataAreas();
			log.info(String.format("共有%s个账套需要启动%s任务", dataAreas.size(), taskClass.getSimpleName()));
			for (DataArea dataArea : (Collection<DataArea>) dataAreas)
			{
				log.info(String.format("为%s账套启动%s任务", dataArea.getName(), taskClass.getSimpleName()));
				ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF").startUsingDataArea(dataArea.getName());
				DataAreaTask taskInstance = (DataAreaTask) taskClass.newInstance();
				taskInstance.period = period;
				taskInstance.setDataArea(dataArea.getName());
				bindSessionContext(taskInstance);
				taskInstance.setStartTime(System.currentTimeMillis());
				Timer timer = new Timer();
				if (period == -1)
				{
					taskInstance.setTaskMode(TaskMode.Onetime);
					timer.schedule(taskInstance, startTime);
				}
				else
				{
					taskInstance.setTaskMode(TaskMode.Repeated);
					timer.scheduleAtFixedRate(taskInstance, startTime, period);
				}
				ObjectContainer.getInstance(TaskManager.class, dataArea.getName()).registerTask(taskInstance);
				ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF").endUsingDataArea(dataArea.getName());
			}
		}
		catch (Exception e)
		{
			throw new ERPException(String.format("启动多账套任务%s时出现错误！", taskClass.getSimpleName()), e);
		}
	}

	/**
	 * Global tasks get no data area and no caller session data, and they are not registered with
	 * any TaskManager. After this method returns, only the Timer and the task itself refer to
	 * them.
	 */
	private <T extends DravedorTask> void startGlobalTask(Class<T> taskClass, long delay, long period)
	{
		try
		{
			Timer timer = new Timer();
			GlobalTask taskInstance = (GlobalTask) taskClass.newInstance();
			taskInstance.period = period;
			if (period == -1)
			{
				taskInstance.setTaskMode(TaskMode.Onetime);
				timer.schedule(taskInstance, delay);
			}
			else
			{
				taskInstance.setTaskMode(TaskMode.Repeated);
				timer.scheduleAtFixedRate(taskInstance, delay, period);
			}
		}
		catch (Exception e)
		{
			throw new ERPException(String.format("启动全局性任务%s时出现错误！", taskClass.getSimpleName()), e);
		}
	}

	private <T extends DravedorTask> void startGlobalTaskAt(Class<T> taskClass, Date startTime, long period)
	{
		try
		{
			Timer timer = new Timer();
			GlobalTask taskInstance = (GlobalTask) taskClass.newInstance();
			// Only the period and mode are set before scheduling; GlobalTask itself drives the
			// status from Running to Stopped.
			taskInstance.period = period;
			if (period == -1)
			{
				taskInstance.setTaskMode(TaskMode.Onetime);
				timer.schedule(taskInstance, startTime);
			}
			else
			{
				taskInstance.setTaskMode(TaskMode.Repeated);
				timer.scheduleAtFixedRate(taskInstance, startTime, period);
			}
		}
		catch (Exception e)
		{
			throw new ERPException(String.format("启动全局性任务%s时出现错误！", taskClass.getSimpleName()), e);
		}
	}

	/**
	 * Copies the user id and session id only when a UserSession is current, otherwise those fields
	 * keep their defaults. The thread-local session id is copied either way, as whatever value the
	 * thread-local holds.
	 */
	private void bindSessionContext(DataAreaTask task)
	{
		if (UserSession.current() != null)
		{
			UserSession session = UserSession.current();
			task.setCallerUserId(session.getUserId());
			task.setCallerUserSessionId(session.getUserSessionId());
		}
		task.setCallerThreadId((String) ThreadLocalManager.getProperty(ThreadConstants.DRAVEDOR_SESSION_ID));
	}

	@Override
	public void newTask(DataAreaTask dataAreaTask, long delay)
	{
		// These instance overloads always target the current data area, and -1 again marks a
		// one-time run.
		startTaskInstanceInDataArea(ObjectContainer.getInstance(DataAreaManager.class).getCurrentDataArea(), dataAreaTask, delay, -1);
	}

	@Override
	public void newTask(DataAreaTask dataAreaTask, long delay, long period)
	{
		startTaskInstanceInDataArea(ObjectContainer.getInstance(DataAreaManager.class).getCurrentDataArea(), dataAreaTask, delay, period);
	}

	@Override
	public void newTask(DataAreaTask dataAreaTask, Date startTime)
	{
		startTaskInstanceInDataAreaAt(ObjectContainer.getInstance(DataAreaManager.class).getCurrentDataArea(), dataAreaTask, startTime, -1);
	}

	@Override
	public void newTask(DataAreaTask dataAreaTask, Date startTime, long period)
	{
		startTaskInstanceInDataAreaAt(ObjectContainer.getInstance(DataAreaManager.class).getCurrentDataArea(), dataAreaTask, startTime, period);
	}
}
