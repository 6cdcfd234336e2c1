package dravedor.erp.framework.event;

import dravedor.erp.framework.security.UserSession;

/**
 * 用户会话销毁事件
 */
public class UserSessionDestroyedEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	private final UserSession userSession;

	public UserSessionDestroyedEvent(UserSession userSession) {
		super(userSession);
		this.userSession = userSession;
	}

	public UserSession getUserSession() {
		return userSession;
	}
}
