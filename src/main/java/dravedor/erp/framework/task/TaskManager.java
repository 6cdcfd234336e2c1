package dravedor.erp.framework.task;

import java.util.List;

/**
 * 账套后台任务管理器，按账套注册
 */
public interface TaskManager
{
	List<DataAreaTask> getTasks();

	List<DataAreaTask> getTasks(String dataArea);

	void registerTask(DataAreaTask task);

	void removeTask(DataAreaTask task);

	void removeTasks(String dataArea);

	void recycleTask(DataAreaTask task);

	void recycleTasks(String dataArea);
}
