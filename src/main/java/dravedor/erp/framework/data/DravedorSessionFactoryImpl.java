/*
 * Keeps a shared map of DravedorSession objects keyed by an id read from the current thread's
 * properties. newDravedorSession registers a session under that id and copies in the current user
 * session id when one exists; the get and close methods look the entry up by the same thread id.
 * Closing shuts the session's Hibernate session and removes the map entry, so the id can be used
 * again.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;

/**
 * 底层会话管理，用于创建内部会话并存储，内部会话类似于数据库连接的概念
 * 
 */
@Deprecated
public class DravedorSessionFactoryImpl implements DravedorSessionFactory {
	/* 存储GongqiSession实例的会话容器 */
	protected Map<String, DravedorSession> sessionMap = Collections
			.synchronizedMap(new HashMap<String, DravedorSession>());

	@Override
	public Map<String, DravedorSession> getSessionMap() {
		// Returns the live synchronized map itself, not a copy, so callers share and can change
		// its entries.
		return sessionMap;
	}

	/**
	 * 创建GongqiSession实例并存入会话容器sessionMap中
	 * 
	 * @return DravedorSession
	 */
	@Override
	public DravedorSession newDravedorSession() {
		String id = (String) ThreadLocalManager.getProperty(ThreadConstants.DRAVEDOR_SESSION_ID);
		// A duplicate id throws instead of replacing, so a thread must close its session before
		// creating another.
		if (sessionMap.containsKey(id)) {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("创建GongqiSession失败，存在重复GongqiSessionId【%s】", id));
		}
		DravedorSession dravedorSession = ObjectContainer.newInstance(DravedorSession.class);
		dravedorSession.setId(id);
		// The user session id is set only when both a data-area manager and a current user session
		// exist; otherwise it stays unset.
		UserSessionManager userSessionManager = DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class);
		if (userSessionManager != null) {
			UserSession userSession = userSessionManager.getCurrentSession();
			if (userSession != null) {
				dravedorSession.setUserSessionId(userSession.getUserSessionId());
			}
		}
		sessionMap.put(id, dravedorSession);
		return dravedorSession;
	}

	/**
	 * 获取会话容器中的当前GongqiSession实例
	 * 
	 * @return DravedorSession
	 */
	@Override
	public DravedorSession getCurrentDravedorSession() {
		String id = getCurrentDravedorSessionId();
		return getDravedorSession(id);
	}

	private DravedorSession getDravedorSession(String id) {
		DravedorSession dravedorSession = sessionMap.get(id);
		// A missing id throws, so this method never returns null.
		if (dravedorSession == null)
			throw new ERPException(ERPExceptionType.WARN,
					String.format("DravedorSessionFactory中不存在id为%s的GongqiSession实例！", id));
		return dravedorSession;
	}

	/**
	 * 关闭当前GongqiSession实例
	 */
	@Override
	public void closeCurrentDravedorSession() {
		String id = getCurrentDravedorSessionId();
		closeDravedorSession(id);
	}

	/**
	 * 关闭GongqiSession实例，非TTS机制底层调用方法，不可作为类方法对外提供服务
	 * 
	 * @param dravedorSession 待关闭的会话
	 */
	@Override
	public void closeDravedorSession(DravedorSession dravedorSession) {
		// A null argument does nothing; otherwise the Hibernate session is closed before the entry
		// is removed.
		if (dravedorSession != null) {
			Session session = dravedorSession.getSession(DravedorSession.hibernateSessionKey);
			session.close();

			sessionMap.remove(dravedorSession.getId());
		}
	}

	/**
	 * 关闭GongqiSession实例，非TTS机制底层调用方法，不可作为类方法对外提供服务
	 * 
	 * @param id 会话Id
	 */
	private void closeDravedorSession(String id) {
		DravedorSession dravedorSession = sessionMap.get(id);
		// Unlike the null-tolerant overload, an absent id throws here.
		if (dravedorSession != null) {
			closeDravedorSession(dravedorSession);
		} else {
			throw new ERPException(ERPExceptionType.WARN, "DravedorSession not exist:" + id);
		}
	}

	private String getCurrentDravedorSessionId() {
		// Same thread property that newDravedorSession uses as the map key.
		return (String) ThreadLocalManager.getProperty(ThreadConstants.DRAVEDOR_SESSION_ID);
	}

}
