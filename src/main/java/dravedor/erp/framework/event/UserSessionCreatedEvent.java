package dravedor.erp.framework.event;

import dravedor.erp.framework.security.UserSession;

import java.util.Map;

/**
 * 用户会话创建事件
 */
public class UserSessionCreatedEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	private final UserSession userSession;

	@SuppressWarnings("rawtypes")
	private final Map clientInfo;

	@SuppressWarnings("rawtypes")
	public UserSessionCreatedEvent(UserSession userSession, Map clientInfo) {
		super(userSession);
		this.userSession = userSession;
		this.clientInfo = clientInfo;
	}

	public UserSession getUserSession() {
		return userSession;
	}

	/**
	 * 登录时客户端传入的信息
	 */
	@SuppressWarnings("rawtypes")
	public Map getClientInfo() {
		return clientInfo;
	}
}
