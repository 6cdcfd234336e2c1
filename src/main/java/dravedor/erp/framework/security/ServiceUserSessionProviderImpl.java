/*
 * Keeps background-service sessions in an in-memory map keyed by session id, and accepts only
 * Service-type sessions whose ids start with "service_". The current session is found through the
 * id stored on the thread under ThreadConstants.USER_SESSION_ID, and an id without the prefix is
 * an error rather than a miss.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 后台服务会话提供器，会话编号须以"service_"开头
 */
class ServiceUserSessionProviderImpl implements UserSessionProvider {

	private static final String SERVICE_SESSION_ID_PREFIX = "service_";

	/**
	 * Reads go to the concurrent map without locking. Add and remove are synchronized, so the
	 * duplicate check and the put happen as one step.
	 */
	private Map<String, UserSession> sessions = new ConcurrentHashMap<>();

	@Override
	public UserSession getUserSession(final String sessionId) {
		if (sessionId == null)
			return null;
		return this.sessions.get(sessionId);
	}

	@Override
	public UserSession getCurrentUserSession() {
		// With no id on the thread, null is passed on and null is returned. An id such as
		// "service_sync" is looked up in the map, while "abc123" throws a WARN exception.
		String sessionId = (String) ThreadLocalManager.getProperty(ThreadConstants.USER_SESSION_ID);
		if (sessionId != null)
			if (!sessionId.startsWith(SERVICE_SESSION_ID_PREFIX))
				throw new ERPException(ERPExceptionType.WARN, String.format("当前sessionId为%s，不是标准的后台服务Session，但却没有对应的HttpSession对象！", sessionId));
		return this.getUserSession(sessionId);
	}

	@Override
	public List<UserSession> getUserSessions() {
		// The values are copied into a new list, so later adds and removes do not change what the
		// caller holds.
		return Collections.unmodifiableList(new ArrayList<UserSession>(this.sessions.values()));
	}

	@Override
	public synchronized void addUserSession(final UserSession session) {
		Objects.requireNonNull(session, "服务会话对象不允许为空");
		// The checks run in this order: duplicate id, then session type, then id prefix. The first
		// one that fails determines the message.
		if (this.sessions.containsKey(session.getUserSessionId()))
			throw new ERPException(ERPExceptionType.ERROR, String.format("服务会话重复：%s", session.getUserSessionId()));
		if (session.getSessionType() != SessionType.Service)
			throw new ERPException(ERPExceptionType.ERROR, String.format("会话类型错误：%s", session.getUserSessionId()));
		if (!session.getUserSessionId().startsWith(SERVICE_SESSION_ID_PREFIX))
			throw new ERPException(ERPExceptionType.ERROR, String.format("服务会话Id格式错误：%s", session.getUserSessionId()));
		this.sessions.put(session.getUserSessionId(), session);
	}

	@Override
	public synchronized void removeUserSession(final String sessionId) {
		if (sessionId == null)
			return;
		this.sessions.remove(sessionId);
	}
}
