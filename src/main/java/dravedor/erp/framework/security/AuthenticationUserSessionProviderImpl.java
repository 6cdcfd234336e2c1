/*
 * Resolves the sessions of authenticated users through a session store that the constructor picks
 * once from the "session-configuration" section. The memory store is used when that section or its
 * store-type property is missing; Redis and JDBC stores are used only when configured. The current
 * session is looked up in this order: a per-thread cache, then a thread-local token, then the HTTP
 * request, then WebSocket properties, all under the name "X-Access-Token". A session that is found
 * is cached on the thread, and removing a session clears that cache when the ids match.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.core.WebSocketContextHolder;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.sessionstore.UserSessionStore;
import dravedor.erp.framework.security.sessionstore.UserSessionStoreJDBCImpl;
import dravedor.erp.framework.security.sessionstore.UserSessionStoreMemoryImpl;
import dravedor.erp.framework.security.sessionstore.UserSessionStoreRedisImpl;
import dravedor.erp.framework.security.sessionstore.UserSessionStoreType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import org.apache.commons.lang.StringUtils;

class AuthenticationUserSessionProviderImpl implements UserSessionProvider {

	private static final Logger logger = Logger.getLogger(AuthenticationUserSessionProviderImpl.class);
	/**
	 * Prefixing the key with the class name keeps the cached session apart from other properties
	 * held by ThreadLocalManager.
	 */
	private static final String currentSessionKey = AuthenticationUserSessionProviderImpl.class.getName() + "#CurrentSession";

	/**
	 * Only the constructor assigns this. Every public method uses it without a null check, so
	 * initSessionStore must either set it or throw.
	 */
	private UserSessionStore sessionStore;

	AuthenticationUserSessionProviderImpl() {
		initSessionStore();
	}

	/**
	 * Every failure inside the try block, including the Redis checks and the unsupported-type
	 * branch, is caught below. It is rethrown as one ERPException naming the store-type property,
	 * with the first exception as its cause.
	 */
	private void initSessionStore() {
		ConfigurationSection section = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration().getSection("session-configuration");
		if (section == null) {
			this.sessionStore = new UserSessionStoreMemoryImpl();
		} else {
			String storeTypePropertyName = "dravedor.framework.security.session.store";
			String sessionStoreText = section.getProperty(storeTypePropertyName);
			if (StringUtils.isBlank(sessionStoreText)) {
				logger.warn(String.format("Config.xml文件%s属性未配置（默认值：%s），可选属性值：%s", storeTypePropertyName, UserSessionStoreType.Memory.name(), Arrays.stream(UserSessionStoreType.values()).map(x -> x.name()).collect(Collectors.joining(","))));
				sessionStoreText = UserSessionStoreType.Memory.name();
			}
			try {
				// valueOf must match a constant name exactly. For example, "redis" in lower case
				// throws IllegalArgumentException, which the outer catch reports along with the
				// list of valid names.
				UserSessionStoreType sessionStoreType = UserSessionStoreType.valueOf(sessionStoreText);
				if (sessionStoreType == UserSessionStoreType.Memory) {
					this.sessionStore = new UserSessionStoreMemoryImpl();
				} else if (sessionStoreType == UserSessionStoreType.Redis) {
					// Redis needs both hostname and port to be non-blank. The password is read but
					// not checked, so it may be null.
					String hostName = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration().getSection("session-configuration").getProperty("dravedor.framework.security.session.redis.hostname");
					if (StringUtils.isBlank(hostName))
						throw new ERPException(ERPExceptionType.ERROR, String.format("Config.xml文件%s属性未配置", "dravedor.framework.security.session.redis.hostname"));
					String port = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration().getSection("session-configuration").getProperty("dravedor.framework.security.session.redis.port");
					if (StringUtils.isBlank(port))
						throw new ERPException(ERPExceptionType.ERROR, String.format("Config.xml文件%s属性未配置", "dravedor.framework.security.session.redis.port"));
					try {
						// This parse only validates the value, so "6379x" fails here with an
						// invalid-value message. The value is parsed again for the constructor
						// call.
						Integer.parseInt(port);
					} catch (Exception e) {
						throw new ERPException(ERPExceptionType.ERROR, String.format("Config.xml文件%s属性值无效", "dravedor.framework.security.session.redis.port"));
					}
					String password = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration().getSection("session-configuration").getProperty("dravedor.framework.security.session.redis.password");
					this.sessionStore = new UserSessionStoreRedisImpl(hostName, Integer.parseInt(port), password);
				} else if (sessionStoreType == UserSessionStoreType.JDBC) {
					this.sessionStore = new UserSessionStoreJDBCImpl();
				} else
					throw new ERPException(ERPExceptionType.ERROR, String.format("暂不支持的UserSessionStoreType：%s", sessionStoreText));
			} catch (Exception e) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("Config.xml文件%s属性值%s无效，可选属性值：%s", storeTypePropertyName, sessionStoreText, Arrays.stream(UserSessionStoreType.values()).map(x -> x.name()).collect(Collectors.joining(","))), e);
			}
		}
	}

	@Override
	public UserSession getUserSession(final String sessionId) {
		// Null, empty or whitespace ids return null without touching the store. This lets
		// getCurrentUserSession pass a token it did not find straight through.
		if (StringUtils.isBlank(sessionId))
			return null;
		return sessionStore.getUserSession(sessionId);
	}

	@Override
	public UserSession getCurrentUserSession() {
		// A cached session is returned as is, without asking the store again.
		UserSession userSession = (UserSession) ThreadLocalManager.getProperty(currentSessionKey);
		if (userSession != null)
			return userSession;
		else {
			// A token that other code has put on the thread is tried first. The request and
			// WebSocket sources are searched only if that token resolves no session.
			userSession = getUserSession((String) ThreadLocalManager.getProperty("X-Access-Token"));
			if (userSession == null) {
				String sessionId = null;
				HttpServletRequest request = HttpContext.current().getRequest();
				if (request != null) {
					// The request header wins over the request parameter, and the parameter wins
					// over the first cookie named X-Access-Token. Each later source is read only
					// while no id has been found.
					if (sessionId == null && request.getHeader("X-Access-Token") != null) {
						sessionId = request.getHeader("X-Access-Token");
					}
					if (sessionId == null && request.getParameter("X-Access-Token") != null) {
						sessionId = request.getParameter("X-Access-Token");
					}
					if (sessionId == null) {
						Cookie[] cookies = request.getCookies();
						if (cookies != null) {
							Optional<javax.servlet.http.Cookie> accessTokenOptional = Arrays.stream(cookies).filter(x -> "X-Access-Token".equals(x.getName())).findFirst();
							if (accessTokenOptional.isPresent()) {
								sessionId = accessTokenOptional.get().getValue();
							}
						}
					}
				}
				// This path runs when there is no HTTP request or the request carried no token. It
				// tries the endpoint config's user properties first, then the WebSocket session's.
				if (sessionId == null) {
					EndpointConfig endpointConfig = WebSocketContextHolder.getEndpointConfig();
					if (endpointConfig != null) {
						sessionId = (String) endpointConfig.getUserProperties().get("X-Access-Token");
					}
				}
				if (sessionId == null) {
					Session session = WebSocketContextHolder.getWSSession();
					if (session != null) {
						if (session.getUserProperties() != null)
							sessionId = (String) session.getUserProperties().get("X-Access-Token");
					}
				}
				userSession = getUserSession(sessionId);
			}
			// Only found sessions are cached, so a failed lookup is tried again on the next call
			// from the same thread.
			if (userSession != null) {
				ThreadLocalManager.setProperty(currentSessionKey, userSession);
			}
			return userSession;
		}
	}

	@Override
	public List<UserSession> getUserSessions() {
		// Callers get a read-only view of whatever list the store returns.
		return Collections.unmodifiableList(sessionStore.getUserSessions());
	}

	@Override
	public void addUserSession(final UserSession session) {
		// Only User-type sessions are accepted. An id the store already holds is rejected before
		// anything is added.
		Objects.requireNonNull(session, "用户会话对象为空");
		if (session.getSessionType() != SessionType.User)
			throw new ERPException(ERPExceptionType.ERROR, String.format("%s仅支持%s类型会话", this.getClass().getName(), SessionType.User.name()));
		if (sessionStore.getUserSession(session.getUserSessionId()) != null)
			throw new ERPException(ERPExceptionType.ERROR, String.format("用户会话重复：%s", session.getUserSessionId()));

		this.sessionStore.addUserSession(session);
	}

	@Override
	public void removeUserSession(final String sessionId) {
		if (sessionId == null)
			return;
		// Only the calling thread's cache is cleared. Cached copies on other threads are left as
		// they are.
		UserSession currentSession = (UserSession) ThreadLocalManager.getProperty(currentSessionKey);
		if (currentSession != null) {
			// getUserSessionId cannot be null here, because the UserSession constructor requires a
			// non-null id.
			if (currentSession.getUserSessionId().equals(sessionId)) {
				ThreadLocalManager.removeProperty(currentSessionKey);
			}
		}

		sessionStore.removeUserSession(sessionId);
	}
}
