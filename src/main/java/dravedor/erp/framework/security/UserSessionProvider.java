package dravedor.erp.framework.security;

import java.util.List;

/**
 * 用户会话提供器
 */
public interface UserSessionProvider {

	/**
	 * 根据会话编号获取会话
	 * 
	 * @param sessionId 会话编号
	 * @return UserSession，不存在时为null
	 */
	UserSession getUserSession(String sessionId);

	/**
	 * 获取当前线程（请求）的会话
	 * 
	 * @return UserSession，不存在时为null
	 */
	UserSession getCurrentUserSession();

	/**
	 * 获取所有会话
	 * 
	 * @return List<UserSession>
	 */
	List<UserSession> getUserSessions();

	/**
	 * 添加会话
	 * 
	 * @param session 会话对象
	 */
	void addUserSession(UserSession session);

	/**
	 * 删除会话
	 * 
	 * @param sessionId 会话编号
	 */
	void removeUserSession(String sessionId);
}
