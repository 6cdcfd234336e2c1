package dravedor.erp.framework.security;

/**
 * 用户会话管理器，按数据区注册
 */
public interface UserSessionManager {

	/**
	 * 获取当前线程（请求）的会话
	 * 
	 * @return UserSession，不存在时为null
	 */
	UserSession getCurrentSession();

	/**
	 * 根据会话编号获取会话
	 * 
	 * @param sessionId 会话编号
	 * @return UserSession，不存在时为null
	 */
	UserSession getSession(String sessionId);

	/**
	 * 注册新会话
	 * 
	 * @param session 会话对象
	 */
	void registerNewSession(UserSession session);

	/**
	 * 删除会话，会话为空时不做处理
	 * 
	 * @param session 会话对象
	 */
	void removeSession(UserSession session);
}
