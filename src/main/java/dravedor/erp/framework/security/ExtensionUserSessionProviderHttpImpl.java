/*
 * Abstract base for providers that accept a third-party token: a subclass gives the header name
 * and implements validateToken to map a token to a user id. getCurrentUserSession reads the token
 * from that header, optionally from the request parameter of the same name, then from WebSocket
 * properties. getUserSession validates the token, loads user details through an "admin" service
 * call and builds a User session around the token. Sessions are cached per thread under a key for
 * each subclass. A static thread-local guard makes a nested getCurrentUserSession call on the same
 * thread return null.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.core.WebSocketContextHolder;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.logging.Logger;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.servlet.http.HttpServletRequest;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import org.apache.commons.lang3.StringUtils;

/**
 * 基于HTTP服务的第三方Token方式认证的Session提供器
 * <p>
 * <blockquote><pre>
 * public class SampleUserSessionProviderImpl extends ExtensionUserSessionProviderHttpImpl {
 * 
 * 	private static final String headerName = "x-token-bearer";
 * 
 * 	public SampleUserSessionProviderImpl() {
 * 		super(headerName, true);
 * 	}
 * 
 * 	@Override
 * 	protected String validateToken(String token) {
 * 		// 根据token验证当前用户身份，返回用户ID
 * 		return null;
 * 	}
 * }
 * </pre></blockquote>
 */
public abstract class ExtensionUserSessionProviderHttpImpl implements ExtensionUserSessionProvider {

	/**
	 * Because the logger uses getClass(), it is named after the concrete subclass.
	 */
	protected final Logger log = Logger.getLogger(this.getClass());

	/**
	 * The guard is static, so all subclasses share it. While any subclass is resolving the current
	 * session, a nested call on that thread to any of them returns null.
	 */
	private static ThreadLocal<Boolean> currentSessionGuard = new ThreadLocal<>();

	/**
	 * http请求header中用户认证token的header name
	 */
	private String headerName = "";
	/**
	 * true：token也可从请求参数中读取
	 * <p>
	 * false：token仅从请求头header中读取
	 */
	private boolean requestParameterEnabled = false;

	/**
	 * The same name also serves as the request parameter and WebSocket property key.
	 */
	public ExtensionUserSessionProviderHttpImpl(String headerName, boolean requestParameter) {
		if (StringUtils.isBlank(headerName))
			throw new IllegalArgumentException("token header参数名不允许为空");
		this.headerName = headerName;
		this.requestParameterEnabled = requestParameter;
	}

	@Override
	public final UserSession getCurrentUserSession() {
		String sessionId = null;
		HttpServletRequest request = HttpContext.current().getRequest();
		if (request != null) {
			if (sessionId == null && request.getHeader(this.headerName) != null) {
				sessionId = request.getHeader(this.headerName);
			}
			if (this.requestParameterEnabled) {
				if (sessionId == null && request.getParameter(this.headerName) != null) {
					sessionId = request.getParameter(this.headerName).toString();
				}
			}
		}
		// The cache is used only when the cached id equals the token just read. For example, a
		// cached "abc" with header "xyz" goes on to validate "xyz". When no token was read,
		// equals(null) is false, so the cache is skipped.
		String cacheKey = this.getClass().getName() + "#CurrentUserSession";
		UserSession userSession = (UserSession) ThreadLocalManager.getProperty(cacheKey);
		if (userSession != null)
			if (userSession.getUserSessionId().equals(sessionId)) {
				return userSession;
			}
		// This check comes after the cache check, so a nested call with the same token can still
		// get the cached session.
		if (currentSessionGuard.get() != null) {
			if (currentSessionGuard.get())
				return null;
		}
		try {
			currentSessionGuard.set(true);
			// The WebSocket sources are read only when the HTTP request gave no token.
			if (sessionId == null) {
				EndpointConfig endpointConfig = WebSocketContextHolder.getEndpointConfig();
				if (endpointConfig != null) {
					sessionId = (String) endpointConfig.getUserProperties().get(this.headerName);
				}
			}
			if (sessionId == null) {
				Session session = WebSocketContextHolder.getWSSession();
				if (session != null) {
					if (session.getUserProperties() != null)
						sessionId = (String) session.getUserProperties().get(this.headerName);
				}
			}
			userSession = getUserSession(sessionId);
			if (userSession != null) {
				ThreadLocalManager.setProperty(cacheKey, userSession);
			}
			return userSession;
		} finally {
			// The guard is reset to false rather than removed. The null check above covers threads
			// that have never entered.
			currentSessionGuard.set(false);
		}
	}

	@Override
	public final UserSession getUserSession(final String sessionId) {
		if (StringUtils.isBlank(sessionId))
			return null;
		// This reads the same cache that getCurrentUserSession fills, so a token already resolved
		// on this thread skips validateToken and the user lookup.
		UserSession userSession = (UserSession) ThreadLocalManager.getProperty(this.getClass().getName() + "#CurrentUserSession");
		if (userSession != null) {
			if (userSession.getUserSessionId().equals(sessionId)) {
				return userSession;
			}
		}
		userSession = null;
		String userId = this.validateToken(sessionId);
		if (StringUtils.isNotBlank(userId)) {
			UserDetail userDetail = null;
			try {
				// The lookup runs through ServiceDispatcher under "admin" and is awaited with
				// get(). An interrupt or a failure is logged at debug level and leaves userDetail
				// null, so the method returns null instead of throwing.
				userDetail = ServiceDispatcher.supplyAsyncService("admin", () -> {
					return ObjectContainer.getInstance(UserDetailDAO.class).loadUserById(userId);
				}).get();
			} catch (InterruptedException | ExecutionException e) {
				log.debug(String.format("获取用户详细信息错误：%s", userId), e);
			}
			if (userDetail != null) {
				// The token itself becomes the session id. This method does not cache the session;
				// only getCurrentUserSession does.
				userSession = new UserSession(SessionType.User, sessionId, userDetail.getUserId());
				userSession.setUserName(userDetail.getUserName());
				userSession.setAutoLogout(userDetail.getAutoLogout());
				userDetail.getUserGroups().forEach(userSession::addUserGroup);
				userSession.setProperty("Dravedor_ERP_Data_Area", DataAreaHelper.getDefaultDataArea());
			}
		}
		return userSession;
	}

	/**
	 * 根据token验证用户
	 * 
	 * @param token token
	 * @return String 用户ID，如为空则验证失败
	 */
	protected abstract String validateToken(final String token);

	@Override
	public List<UserSession> getUserSessions() {
		// Sessions are built per token and never kept, so the list is always empty.
		return Collections.emptyList();
	}

	public String getHeaderName() {
		return headerName;
	}

	public boolean isRequestParameter() {
		return requestParameterEnabled;
	}

}
