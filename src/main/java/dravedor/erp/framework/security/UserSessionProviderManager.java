package dravedor.erp.framework.security;

import java.util.List;

/**
 * 用户会话提供器管理器
 */
public interface UserSessionProviderManager {

	/**
	 * 后台服务会话提供器（会话编号以"service_"开头）
	 * 
	 * @return UserSessionProvider
	 */
	UserSessionProvider getServiceSessionProvider();

	/**
	 * 登录认证会话提供器（X-Access-Token）
	 * 
	 * @return UserSessionProvider
	 */
	UserSessionProvider getAuthenticationSessionProvider();

	/**
	 * 扩展（第三方认证）会话提供器
	 * 
	 * @return List<ExtensionUserSessionProvider>
	 */
	List<ExtensionUserSessionProvider> getExtensionSessionProviders();
}
