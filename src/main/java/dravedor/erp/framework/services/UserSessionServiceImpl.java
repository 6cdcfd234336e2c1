/*
 * Manages HTTP user sessions. Three login paths (password, token, code) each settle on a user id.
 * If the current session already has that id, the call returns quietly; if it has a different id,
 * the call is rejected; if there is no session, a new one is built. A new session is filled from
 * the stored user detail, tagged with the client address and data area, and registered with the
 * data area's session manager. Its id is then sent as an HttpOnly X-Access-Token cookie. Logout
 * and kick-off remove sessions from that same manager, and the current session can be read back as
 * a map.
 */
package dravedor.erp.framework.services;

import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.UserSessionCreatedEvent;
import dravedor.erp.framework.event.UserSessionDestroyedEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.exception.LoginFailException;
import dravedor.erp.framework.security.AuthenticationManager;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserDetail;
import dravedor.erp.framework.security.UserDetailDAO;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class UserSessionServiceImpl implements UserSessionService{

	@Override
	public void login(String userId, String password,Object clientInfo, String dataArea) {
		
		// Credentials are checked before the existing session is looked at, so even a repeated
		// login by the same user is authenticated on every call.
		ObjectContainer.getInstance(AuthenticationManager.class).login(userId,password);
		UserSession userSession=UserSession.current();
		if(userSession!=null) {
			if(userSession.getUserId().equals(userId)) {
				//可能存在多个相同UserId的连续调用，不考虑这种已经登录的情况，不需要写cookie信息。
				return;
			}
			throw new LoginFailException(ERPExceptionType.WARN, String.format("重新登录时账号不匹配：%s %s",userSession.getUserId(),userId));
		}
		// clientInfo is cast directly, so it must be a Map<String, Object> or null.
		userSession=createUserSession(dataArea,userId,(Map<String, Object>)clientInfo);
		writeAccessTokenCookie(userSession);
	}

	@Override
	public void loginByToken(String token,Object clientInfo, String dataArea) {
		AuthenticationManager authenticationManager=ObjectContainer.getInstance(AuthenticationManager.class);
		// The token is resolved to a user id first; a blank id stops the login before any session
		// is touched.
		String userId=authenticationManager.loginByToken(token);
		if(StringUtils.isBlank(userId)) {
			throw new ERPException(ERPExceptionType.ERROR,"UserId不允许为空");
		}
		
		UserSession userSession=UserSession.current();
		if(userSession!=null) {
			if(userSession.getUserId().equals(userId)) {
				return;
			}
			throw new LoginFailException(ERPExceptionType.WARN, String.format("重新登录时账号不匹配：%s %s",userSession.getUserId(),userId));
		}
		userSession=createUserSession(dataArea,userId,(Map<String, Object>)clientInfo);
		// 将客户端参数clientParameters存入UserSession
		if(clientInfo != null && clientInfo instanceof Map) {
			Map<String, Object> paramsMap = (Map<String, Object>)clientInfo;
			// The parameter is stored only when the key exists with a non-null value, and that
			// value must be a String or the cast throws.
			if(paramsMap.containsKey("clientParameters") && paramsMap.get("clientParameters") != null) {
				userSession.setProperty("clientParameters", (String)paramsMap.get("clientParameters"));
			}
		}
		// The cookie is written after the property is set, so the session is complete when its id
		// is handed to the client.
		writeAccessTokenCookie(userSession);
	}
	
	@Override
	public void loginByCode(String code, Function<String, String> userIdFunction){
		// The caller supplies the mapping from code to user id, and the session always uses the
		// default data area with no client info.
		Objects.requireNonNull(userIdFunction, "UserId转换函数不允许为空");
		String userId = userIdFunction.apply(code);
		if(StringUtils.isBlank(userId)) {
			throw new ERPException(ERPExceptionType.ERROR,"UserId不允许为空");
		}
		UserSession userSession=UserSession.current();
		if(userSession!=null) {
			if(userSession.getUserId().equals(userId)) {
				//可能存在多个相同UserId的连续调用，不考虑这种已经登录的情况，不需要写cookie信息。
				return;
			}
			throw new LoginFailException(ERPExceptionType.WARN, String.format("重新登录时账号不匹配：%s %s",userSession.getUserId(),userId));
		}
		String dataArea=ObjectContainer.getInstance(DataAreaManager.class).getDefaultDataArea();
		userSession=createUserSession(dataArea,userId,null);
		writeAccessTokenCookie(userSession);
	}
	
	private void writeAccessTokenCookie(UserSession userSession) {
		HttpServletResponse httpResponse=HttpContext.current().getResponse();
		if(httpResponse!=null) {
			// setHeader replaces any Set-Cookie header already on this response. Without a bound
			// response no cookie is written, but the session stays registered.
			httpResponse.setHeader("Set-Cookie",String.format("%s=%s; Path=/; HttpOnly;","X-Access-Token", UserSession.current().getUserSessionId()));
		}		
	}
	
	private UserSession createUserSession(String dataArea,String userId,Map<String, Object> clientInfo) {
		HttpServletRequest request = HttpContext.current().getRequest();
		// Sessions can only be created inside an HTTP request, which also supplies the remote
		// address below.
		if(request==null)
			throw new ERPException(ERPExceptionType.WARN,"仅支持注册HTTP请求用户会话。");
		// An unknown user id stops here, before any session state is created.
		UserDetail userDetail=ObjectContainer.getInstance(UserDetailDAO.class).loadUserById(userId);
		if(userDetail==null)
			throw new ERPException(ERPExceptionType.WARN,String.format("无效的用户：%s",userId));
		/**
         * 设置用户会话信息
         */
        
        UserSession userSession=new UserSession(SessionType.User,UUID.randomUUID().toString(),userDetail.getUserId());
        // The session id is a fresh random UUID, so two logins by the same user get distinct
        // sessions.
        userSession.setUserName(userDetail.getUserName());
        userSession.setAutoLogout(userDetail.getAutoLogout());
        userDetail.getUserGroups().forEach(userSession::addUserGroup);
        userSession.setProperty("RemoteAddr", getRemoteAddress());
        userSession.setProperty("Dravedor_ERP_Data_Area",dataArea);
        // The token is put in thread-local state before registration, so later code on this thread
        // can find the new session id.
        ThreadLocalManager.setProperty("X-Access-Token", userSession.getUserSessionId());
        DataAreaObjectContainer.
        getCurrentDataAreaInstance(UserSessionManager.class).
        registerNewSession(userSession);
        // The event is published after registration, so listeners see a registered session;
        // clientInfo is null when the login came through loginByCode.
        ApplicationEventHelper.publishApplicationEvent(new UserSessionCreatedEvent(userSession,clientInfo));
        return userSession;
	}
	
	private String getRemoteAddress() {
		HttpServletRequest request = HttpContext.current().getRequest();
        if(request==null)
        	return null;
        // forwarded-for格式: clientIP, proxy1, proxy2，取第一个
        String forwarded = request.getHeader("x-forwarded-for"); 
        
        String ip;
        // With an x-forwarded-for header of "a, b, c", the text before the first comma ("a") is
        // used untrimmed; a single value is taken whole.
        if(StringHelper.isNotBlank(forwarded)){ 
            if(forwarded.indexOf(',') != -1){ 
                ip = forwarded.substring(0,forwarded.indexOf(',')); 
            }else{ 
                ip = forwarded.substring(0,forwarded.length()); 
            } 
        }else{ 
            // Without a forwarded header, the socket peer address is used.
            ip = request.getRemoteAddr(); 
        } 
        
        return ip;
	}

	@Override
	public void logout() {
		UserSession session = UserSession.current();
        // Logging out with no current session does nothing and sets no cookie.
        if (session == null) {
            return;
        }
        //销毁会话信息
        DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class).removeSession(session);
        //删除cookie认证信息
        removeAccessTokenCookie();
        // Steps run in order: the session is removed from the manager, the cookie is expired, then
        // the thread-local token is cleared. Unlike kickOffSession, no destroyed event is
        // published here.
        ThreadLocalManager.removeProperty("X-Access-Token");
     
		
	}
	
	private void removeAccessTokenCookie() {
		// 删除cookie认证信息
		HttpServletRequest httpServletRequest = HttpContext.current().getRequest();
		if (httpServletRequest != null) {
			Cookie[] cookies = httpServletRequest.getCookies();
			if (cookies != null) {
				// The cookie name is matched ignoring case, and only the first match is expired.
				Optional<Cookie> accessTokenCookieOptional = Arrays.stream(cookies)
						.filter(cookie -> "X-Access-Token".equalsIgnoreCase(cookie.getName())).findFirst();
				if (accessTokenCookieOptional.isPresent()) {
					HttpServletResponse httpResponse = HttpContext.current().getResponse();
					Cookie accessTokenCookie = accessTokenCookieOptional.get();
					// A max age of zero tells the browser to delete the cookie when the response
					// comes back.
					accessTokenCookie.setMaxAge(0);
					httpResponse.addCookie(accessTokenCookie);
				}
			}
		}
	}

	@Override
	public void kickOffSession(String sessionId) {
		// An unknown session id is ignored silently.
		UserSession userSession= DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class).getSession(sessionId);
		if(userSession==null)
			return;
		// The finally block removes the session even if a listener of the destroyed event throws.
		try {
			ApplicationEventHelper.publishApplicationEvent(new UserSessionDestroyedEvent(userSession));
		}finally {
            DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class).removeSession(userSession);
		}
		
		
	}
	

	@Override
	public Map<String,Object> getCurrentUserSession(){
		// A LinkedHashMap keeps the keys in insertion order for callers that serialize the map.
		Map<String,Object> currentUserInfo=new LinkedHashMap<>();
		UserSession currentUserSession=UserSession.current();
		if(currentUserSession!=null) {
			currentUserInfo.put("sessionType", currentUserSession.getSessionType().name());
			currentUserInfo.put("userSessionId", currentUserSession.getUserSessionId());
			currentUserInfo.put("userId", currentUserSession.getUserId());
			currentUserInfo.put("userName", currentUserSession.getUserName());
			currentUserInfo.put("userGroups", currentUserSession.getUserGroups());
			currentUserInfo.put("autoLogout", currentUserSession.getAutoLogout());
			// The single login timestamp is split into separate date and time strings.
			currentUserInfo.put("loginDate", SysDateHelper.simpleDate(currentUserSession.getLoginDate()));
			currentUserInfo.put("loginTime", SysTimeHelper.simpleTime(currentUserSession.getLoginDate()));
			currentUserInfo.put("lastCallPrefix", currentUserSession.getLastCallPrefix());
			currentUserInfo.put("lastCallSuffix", currentUserSession.getLastCallSuffix());
			currentUserInfo.put("lastPresenceTime", currentUserSession.getLastPresenceTime());
            return currentUserInfo;
		}
		// With no session, an empty immutable map is returned rather than null.
		return Collections.emptyMap();
	}
	
	
}
