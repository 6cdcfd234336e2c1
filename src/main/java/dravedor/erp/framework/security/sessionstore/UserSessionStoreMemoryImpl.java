package dravedor.erp.framework.security.sessionstore;

import dravedor.erp.framework.security.UserSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 用户会话存储：保存在服务器内存中
 */
public class UserSessionStoreMemoryImpl implements UserSessionStore {
	private final Map<String, UserSession> sessions = new ConcurrentHashMap<>();

	public UserSessionStoreMemoryImpl() {
	}

	@Override
	public UserSession getUserSession(String sessionId) {
		return sessions.get(sessionId);
	}

	@Override
	public List<UserSession> getUserSessions() {
		return new ArrayList<>(sessions.values());
	}

	@Override
	public void addUserSession(UserSession session) {
		sessions.put(session.getUserSessionId(), session);
	}

	@Override
	public void removeUserSession(String sessionId) {
		sessions.remove(sessionId);
	}
}
