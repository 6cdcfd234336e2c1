package dravedor.erp.framework.core;

import dravedor.erp.framework.cache.GlobalCacheManager;
import dravedor.erp.framework.cache.GlobalCacheManagerMemoryImpl;
import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.configuration.ConfigurationWriter;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManagerImpl;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.extension.SolutionExtensionLocatorImpl;
import dravedor.erp.framework.core.extension.SolutionExtensionResolver;
import dravedor.erp.framework.core.extension.SolutionExtensionResolverImpl;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManagerImpl;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginLocatorImpl;
import dravedor.erp.framework.core.plugin.SolutionPluginResolver;
import dravedor.erp.framework.core.plugin.SolutionPluginResolverImpl;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManagerImpl;
import dravedor.erp.framework.core.solution.SolutionEntityCombiner;
import dravedor.erp.framework.core.solution.SolutionEntityCombinerImpl;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.core.solution.SolutionLocatorImpl;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.framework.core.solution.SolutionResolverImpl;
import dravedor.erp.framework.data.DataAreaFactory;
import dravedor.erp.framework.data.DataAreaFactoryImpl;
import dravedor.erp.framework.data.DataAreaListenerForBasicConfigImpl;
import dravedor.erp.framework.data.DataAreaListenerManager;
import dravedor.erp.framework.data.DataAreaListenerManagerImpl;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaManagerImpl;
import dravedor.erp.framework.event.ApplicationEventManager;
import dravedor.erp.framework.event.ApplicationEventManagerImpl;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.AuthenticationManager;
import dravedor.erp.framework.security.AuthenticationManagerImpl;
import dravedor.erp.framework.security.UserDetailDAO;
import dravedor.erp.framework.security.UserDetailDAOImpl;
import dravedor.erp.framework.services.UserSessionService;
import dravedor.erp.framework.services.UserSessionServiceImpl;
import dravedor.erp.framework.task.TaskFactory;
import dravedor.erp.framework.task.TaskFactoryImpl;
import dravedor.erp.framework.web.ServiceController;
import dravedor.erp.framework.web.ServiceControllerImpl;

/**
 * 框架管理器：注册框架的托管对象，初始化和销毁框架
 * <p>
 * FrameworkManager的类加载器即框架类加载器
 */
public class FrameworkManager {
	private static final Logger logger = Logger.getLogger(FrameworkManager.class);

	/**
	 * 注册框架对象，此方法早于服务对象（ERPServerManager）和模型对象（GOTModelManager）的注册
	 */
	public static void registerObjects() {
		// 注册运行环境和配置
		ObjectContainer.registerInstance(ConfigurationFactory.class, new ConfigurationFactory());
		ObjectContainer.registerInstance(ConfigurationWriter.class, new ConfigurationWriter());
		ObjectContainer.registerInstance(DravedorEnvironment.class, new DravedorEnvironment());

		// 注册事件和数据区监听器管理
		ObjectContainer.registerInstance(ApplicationEventManager.class, new ApplicationEventManagerImpl());
		ObjectContainer.registerInstance(DataAreaListenerManager.class, new DataAreaListenerManagerImpl());
		ObjectContainer.getInstance(DataAreaListenerManager.class).addListener(new DataAreaListenerForBasicConfigImpl());

		// 注册全局缓存
		ObjectContainer.registerInstance(GlobalCacheManager.class, new GlobalCacheManagerMemoryImpl());

		// 注册层和类加载相关的类
		ObjectContainer.registerInstance(LayerLocator.class, new LayerLocatorImpl());
		ObjectContainer.registerInstance(LayerResolver.class, new LayerResolverImpl());
		ObjectContainer.registerInstance(ClassLoaderManager.class, new ClassLoaderManagerImpl());
		ObjectContainer.registerInstance(DravedorBinaryLoader.class, new DravedorBinaryLoaderImpl());

		// 注册方案、方案插件、方案扩展的定位、解析和定义管理
		ObjectContainer.registerInstance(SolutionLocator.class, new SolutionLocatorImpl());
		ObjectContainer.registerInstance(SolutionResolver.class, new SolutionResolverImpl());
		ObjectContainer.registerInstance(SolutionDefinitionManager.class, new SolutionDefinitionManagerImpl());
		ObjectContainer.registerInstance(SolutionEntityCombiner.class, new SolutionEntityCombinerImpl());
		ObjectContainer.registerInstance(SolutionPluginLocator.class, new SolutionPluginLocatorImpl());
		ObjectContainer.registerInstance(SolutionPluginResolver.class, new SolutionPluginResolverImpl());
		ObjectContainer.registerInstance(SolutionPluginDefinitionManager.class, new SolutionPluginDefinitionManagerImpl());
		ObjectContainer.registerInstance(SolutionExtensionLocator.class, new SolutionExtensionLocatorImpl());
		ObjectContainer.registerInstance(SolutionExtensionResolver.class, new SolutionExtensionResolverImpl());
		ObjectContainer.registerInstance(SolutionExtensionDefinitionManager.class, new SolutionExtensionDefinitionManagerImpl());

		// 注册数据区管理
		ObjectContainer.registerInstance(DataAreaManager.class, new DataAreaManagerImpl());
		ObjectContainer.registerInstance(DataAreaFactory.class, new DataAreaFactoryImpl());

		// 注册任务工厂
		ObjectContainer.registerInstance(TaskFactory.class, new TaskFactoryImpl());

		// 注册用户认证和会话服务
		ObjectContainer.registerInstance(AuthenticationManager.class, new AuthenticationManagerImpl());
		ObjectContainer.registerInstance(UserDetailDAO.class, new UserDetailDAOImpl());
		ObjectContainer.registerInstance(UserSessionService.class, new UserSessionServiceImpl());

		// 注册客户端服务调用入口
		ObjectContainer.registerInstance(ServiceController.class, new ServiceControllerImpl());

		// 加载或注册用于扩展对象容器中默认类型的框架扩展
		ObjectContainerExtensionLoader.loadFrameworkExtensions();
	}

	/**
	 * 初始化框架：解析层链（基础层及其上的方案层、方案插件层、方案扩展层）
	 */
	public static void init() {
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		layerDefinationManager.resolveLayers();
		logger.info(String.format("当前层为%s，根层为%s", layerDefinationManager.getCurrentLayer().getLayerName(),
				layerDefinationManager.getRootLayer().getLayerName()));
	}

	/**
	 * 销毁框架：清除对象容器中的全部托管对象
	 */
	public static void destroy() {
		ObjectContainer.clear(ObjectContainer.clearKey);
		ThreadLocalManager.clear();
	}
}
