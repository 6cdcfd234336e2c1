package dravedor.erp.framework.core;

/**
 * 线程上下文（ThreadLocalManager）中使用的键
 */
public final class ThreadConstants {
	public static final String DRAVEDOR_SESSION_ID = "Dravedor_Session_Id";

	public static final String USER_SESSION_ID = "Dravedor_User_Session_Id";

	public static final String WEB_SOCKET_CONTEXT = "Dravedor_Web_Socket_Context";

	private ThreadConstants() {
	}
}
