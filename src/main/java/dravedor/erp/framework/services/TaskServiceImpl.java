package dravedor.erp.framework.services;

/**
 * 后台任务服务
 */
public class TaskServiceImpl implements TaskService {
}
