package dravedor.erp.framework.security;

import dravedor.erp.framework.core.ObjectContainer;

/**
 * 用户会话管理器：后台服务会话（"service_"开头或{@link SessionType#Service}）交由服务会话提供器，
 * 其余交由登录认证会话提供器，再依次查找扩展会话提供器
 */
public class UserSessionManagerImpl implements UserSessionManager {

	private static final String SERVICE_SESSION_ID_PREFIX = "service_";

	public UserSessionManagerImpl() {
	}

	private UserSessionProviderManager getProviderManager() {
		return ObjectContainer.getInstance(UserSessionProviderManager.class);
	}

	@Override
	public UserSession getCurrentSession() {
		UserSessionProviderManager providerManager = getProviderManager();
		UserSession userSession = providerManager.getServiceSessionProvider().getCurrentUserSession();
		if (userSession != null)
			return userSession;
		userSession = providerManager.getAuthenticationSessionProvider().getCurrentUserSession();
		if (userSession != null)
			return userSession;
		for (ExtensionUserSessionProvider provider : providerManager.getExtensionSessionProviders()) {
			userSession = provider.getCurrentUserSession();
			if (userSession != null)
				return userSession;
		}
		return null;
	}

	@Override
	public UserSession getSession(String sessionId) {
		if (sessionId == null)
			return null;
		UserSessionProviderManager providerManager = getProviderManager();
		if (sessionId.startsWith(SERVICE_SESSION_ID_PREFIX))
			return providerManager.getServiceSessionProvider().getUserSession(sessionId);
		UserSession userSession = providerManager.getAuthenticationSessionProvider().getUserSession(sessionId);
		if (userSession != null)
			return userSession;
		for (ExtensionUserSessionProvider provider : providerManager.getExtensionSessionProviders()) {
			userSession = provider.getUserSession(sessionId);
			if (userSession != null)
				return userSession;
		}
		return null;
	}

	@Override
	public void registerNewSession(UserSession session) {
		getProvider(session).addUserSession(session);
	}

	@Override
	public void removeSession(UserSession session) {
		if (session == null)
			return;
		getProvider(session).removeUserSession(session.getUserSessionId());
	}

	private UserSessionProvider getProvider(UserSession session) {
		UserSessionProviderManager providerManager = getProviderManager();
		if (session != null && (session.getSessionType() == SessionType.Service || session.getUserSessionId().startsWith(SERVICE_SESSION_ID_PREFIX)))
			return providerManager.getServiceSessionProvider();
		return providerManager.getAuthenticationSessionProvider();
	}
}
