package dravedor.erp.framework.services;

/**
 * 系统维护服务（可选，由解决方案注册）：维护期间非管理员用户的服务调用被拒绝
 */
public interface SystemMaintenanceService {

	/**
	 * 系统是否处于维护状态
	 * 
	 * @return boolean
	 */
	boolean isMaintenance();

	/**
	 * 维护提示信息
	 * 
	 * @return String
	 */
	String getMaintenanceMessage();
}
