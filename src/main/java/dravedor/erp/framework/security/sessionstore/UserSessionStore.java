package dravedor.erp.framework.security.sessionstore;

import dravedor.erp.framework.security.UserSession;

import java.util.List;

/**
 * 用户会话存储
 */
public interface UserSessionStore {

	/**
	 * 获取指定编号的用户会话，不存在时为null
	 */
	public UserSession getUserSession(String sessionId);

	/**
	 * 获取全部用户会话
	 */
	public List<UserSession> getUserSessions();

	/**
	 * 保存用户会话
	 */
	public void addUserSession(UserSession session);

	/**
	 * 移除指定编号的用户会话
	 */
	public void removeUserSession(String sessionId);
}
