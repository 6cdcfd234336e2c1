/*
 * Creates sessions keyed by an id read from a thread-local property and stores them in the map
 * inherited from the parent factory. Closing a session closes its Hibernate StatelessSession and
 * removes the session from that map.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

import org.apache.commons.lang.StringUtils;
import org.hibernate.StatelessSession;

/**
 * 底层会话管理，用于创建内部会话并存储，内部会话类似于数据库连接的概念 <br>
 * 关闭会话时关闭Hibernate的StatelessSession
 * 
 */
public class DravedorStatelessSessionFactoryImpl extends DravedorSessionFactoryImpl {

	/**
	 * 创建GongqiSession实例并存入会话容器sessionMap中
	 * 
	 * @return DravedorSession
	 */
	@Override
	public DravedorSession newDravedorSession() {
		String id = (String) ThreadLocalManager.getProperty(ThreadConstants.DRAVEDOR_SESSION_ID);
		// A blank id is an error, and an id already in the map is rejected, so only one session
		// per id exists until it is closed.
		if(StringUtils.isBlank(id)) {
			throw new ERPException(ERPExceptionType.ERROR, "Dravedor Session Id为空，无法创建GongqiSession");
		}else if (getSessionMap().containsKey(id)) {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("创建GongqiSession失败，存在重复GongqiSessionId【%s】", id));
		}
		// DravedorSession is abstract, so the container has to supply a concrete subclass here.
		DravedorSession dravedorSession = ObjectContainer.newInstance(DravedorSession.class);
		dravedorSession.setId(id);
		// The user session id is set only when the current area has a UserSessionManager with a
		// current session; otherwise it stays null.
		UserSessionManager userSessionManager = DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class);
		if (userSessionManager != null) {
			UserSession userSession = userSessionManager.getCurrentSession();
			if (userSession != null) {
				dravedorSession.setUserSessionId(userSession.getUserSessionId());
			}
		}
		getSessionMap().put(id, dravedorSession);
		return dravedorSession;
	}

	/**
	 * 关闭GongqiSession实例，非TTS机制底层调用方法，不可作为类方法对外提供服务
	 * 
	 * @param dravedorSession 待关闭的会话
	 */
	@Override
	public void closeDravedorSession(DravedorSession dravedorSession) {
		if (dravedorSession != null) {
			// getStatelessSession opens a stateless session if none exists yet, so closing a
			// never-used session opens and then closes one.
			StatelessSession session = dravedorSession.getStatelessSession(DravedorSession.hibernateSessionKey);
			session.close();
			// Removing the id lets newDravedorSession create a session under it again; a null
			// argument does nothing.
			sessionMap.remove(dravedorSession.getId());
		}
	}
}
