package dravedor.erp.framework.security;

import java.util.List;

/**
 * 扩展（第三方认证）用户会话提供器，由解决方案实现并注册到ObjectContainer
 * 
 * @see ExtensionUserSessionProviderHttpImpl
 */
public interface ExtensionUserSessionProvider {

	/**
	 * 获取当前线程（请求）的会话
	 * 
	 * @return UserSession，不存在时为null
	 */
	UserSession getCurrentUserSession();

	/**
	 * 根据会话编号（token）获取会话
	 * 
	 * @param sessionId 会话编号
	 * @return UserSession，不存在时为null
	 */
	UserSession getUserSession(String sessionId);

	/**
	 * 获取所有会话
	 * 
	 * @return List<UserSession>
	 */
	List<UserSession> getUserSessions();
}
