package dravedor.erp.framework.security;

/**
 * 用户详细信息
 */
public interface UserDetail {

	/**
	 * 用户ID
	 */
	String getUserId();

	/**
	 * 用户姓名
	 */
	String getUserName();

	/**
	 * 自动注销间隔（毫秒）
	 */
	long getAutoLogout();

	/**
	 * 用户所属用户组
	 */
	Iterable<String> getUserGroups();
}
