package dravedor.erp.framework.task;

import java.util.Date;

/**
 * 后台任务工厂：period为-1时任务仅执行一次，否则按period（毫秒）周期执行
 */
public interface TaskFactory
{
	<T extends DravedorTask> void newTask(TaskScope scope, Class<T> taskClass, long delay);

	<T extends DravedorTask> void newTask(TaskScope scope, Class<T> taskClass, long delay, long period);

	<T extends DravedorTask> void newTask(TaskScope scope, Class<T> taskClass, Date startTime);

	<T extends DravedorTask> void newTask(TaskScope scope, Class<T> taskClass, Date startTime, long period);

	void newTask(DataAreaTask dataAreaTask, long delay);

	void newTask(DataAreaTask dataAreaTask, long delay, long period);

	void newTask(DataAreaTask dataAreaTask, Date startTime);

	void newTask(DataAreaTask dataAreaTask, Date startTime, long period);
}
