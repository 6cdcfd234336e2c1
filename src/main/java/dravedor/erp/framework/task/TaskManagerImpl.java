/*
 * Keeps an in-memory registry of background tasks, each tagged with a data area, and lets callers
 * list, register, remove or recycle them by data area. The list methods share one lock on this
 * instance. Recycling cancels a task, drops it from the list, then removes the user session held
 * under the task's session id by that data area's session manager.
 */
package dravedor.erp.framework.task;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

import java.util.ArrayList;
import java.util.List;

public class TaskManagerImpl implements TaskManager {
	
	private List<DataAreaTask> taskList = new ArrayList<DataAreaTask>();
	private static Logger log = Logger.getLogger(TaskManagerImpl.class);
	
	@Override
	public synchronized List<DataAreaTask> getTasks() {
		// Returns the live internal list, not a copy, so callers see later registrations and
		// removals.
		return taskList;
	}
	
	@Override
	public synchronized List<DataAreaTask> getTasks(String dataArea) {
		List<DataAreaTask> dataAreaTasks = new ArrayList<DataAreaTask>();
		for(DataAreaTask task : taskList){
			if(task.getDataArea().equals(dataArea)){
				dataAreaTasks.add(task);
			}
		}
		return dataAreaTasks;
	}

	@Override
	public synchronized void registerTask(DataAreaTask task) {
		log.info(String.format("为%s账套注册后台任务：%s", task.getDataArea(),task.getTaskName()));
		taskList.add(task);
	}
	
	@Override
	public synchronized void removeTask(DataAreaTask task){
		log.info(String.format("移除%s账套的后台任务：%s", task.getDataArea(),task.getTaskName()));
		taskList.remove(task);
	}
	
	@Override
	public synchronized void removeTasks(String dataArea){
		log.info(String.format("移除%s账套的所有后台任务", dataArea));
		// Works on a filtered copy, so removing from taskList inside the loop does not disturb the
		// iteration.
		List<DataAreaTask> dataAreaTasks = getTasks(dataArea);
		for(DataAreaTask task : dataAreaTasks){
			removeTask(task);
		}
	}
	
	@Override
	public void recycleTask(DataAreaTask task){
		log.info(String.format("回收后台任务：%s", task.getTaskName()));
		task.cancel();
		removeTask(task);
		//删除该后台任务对应的session
		UserSessionManager sessionManager = ObjectContainer.getInstance(UserSessionManager.class,task.getDataArea());
		UserSession session = sessionManager.getSession(task.getUserSessionId());
		sessionManager.removeSession(session);
	}
	
	@Override
	public void recycleTasks(String dataArea){
		log.info(String.format("回收%s账套的所有后台任务", dataArea));
		List<DataAreaTask> dataAreaTasks = getTasks(dataArea);
		for(DataAreaTask task : dataAreaTasks){
			recycleTask(task);
		}
	}

}
