package dravedor.erp.framework.security;

import dravedor.erp.framework.core.ObjectContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户会话提供器管理器
 * <p>
 * 后台服务会话与登录认证会话的提供器由框架创建；扩展会话提供器由解决方案/扩展以
 * {@link ExtensionUserSessionProvider}接口注册到ObjectContainer（例如META-INF/dravedor/container扩展配置）。
 */
public class UserSessionProviderManagerImpl implements UserSessionProviderManager {

	private final UserSessionProvider serviceSessionProvider;
	private final UserSessionProvider authenticationSessionProvider;

	public UserSessionProviderManagerImpl() {
		this.serviceSessionProvider = new ServiceUserSessionProviderImpl();
		this.authenticationSessionProvider = new AuthenticationUserSessionProviderImpl();
	}

	@Override
	public UserSessionProvider getServiceSessionProvider() {
		return this.serviceSessionProvider;
	}

	@Override
	public UserSessionProvider getAuthenticationSessionProvider() {
		return this.authenticationSessionProvider;
	}

	@Override
	public List<ExtensionUserSessionProvider> getExtensionSessionProviders() {
		List<ExtensionUserSessionProvider> providers = new ArrayList<>();
		ExtensionUserSessionProvider provider = ObjectContainer.getInstance(ExtensionUserSessionProvider.class);
		if (provider != null)
			providers.add(provider);
		return providers;
	}
}
