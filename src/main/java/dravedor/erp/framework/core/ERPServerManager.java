/*
 * Builds the server's object graph at startup and tears parts of it down at shutdown, as static
 * steps called from the web bootstrap. registerServices fills ObjectContainer with service
 * instances, wires log appenders and listeners, registers per-data-area implementation classes
 * through DataAreaObjectContainer, then loads container extensions. init fixes the time zone,
 * registers command type names and schedules the daily license reload. initDataAreas2, initWeb and
 * their destroy counterparts hand off to DataAreaManager and WebManager, while destroy closes
 * database resources. Objects are looked up by interface from ObjectContainer, so each must be
 * registered before any step that fetches it.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.data.DataAreaListenerManager;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DatabaseManager;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.data.DravedorStatelessSessionFactoryImpl;
import dravedor.erp.framework.event.ApplicationEventManager;
import dravedor.erp.framework.license.LicenseReloadTask;
import dravedor.erp.framework.logging.BizLogAppenderChain;
import dravedor.erp.framework.logging.BizLogAppenderChainImpl;
import dravedor.erp.framework.logging.Log4jBizLogAppenderImpl;
import dravedor.erp.framework.logging.Log4jMultiDataAreaBizLogAppenderImpl;
import dravedor.erp.framework.logging.LogServerListenerImpl;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.message.MessageObject;
import dravedor.erp.framework.resource.ResourceManager;
import dravedor.erp.framework.security.UserSessionCreatedLogging;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.security.UserSessionManagerImpl;
import dravedor.erp.framework.security.UserSessionProviderManager;
import dravedor.erp.framework.security.UserSessionProviderManagerImpl;
import dravedor.erp.framework.services.ClientLoggingService;
import dravedor.erp.framework.services.ClientLoggingServiceImpl;
import dravedor.erp.framework.services.TaskService;
import dravedor.erp.framework.services.TaskServiceImpl;
import dravedor.erp.framework.spring.WebManager;
import dravedor.erp.framework.spring.WebManagerImpl;
import dravedor.erp.framework.task.TaskFactory;
import dravedor.erp.framework.task.TaskManager;
import dravedor.erp.framework.task.TaskManagerImpl;
import dravedor.erp.framework.task.TaskScope;
import dravedor.erp.framework.tools.io.FileUpLoadManager;
import dravedor.erp.framework.tools.io.FileUpLoadManagerImpl;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.table.NumSeqManager;
import dravedor.erp.gotmodel.table.NumSeqManagerImpl;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletContext;

/**
 * 服务器端管理器，管理web端启动，关闭事件
 */
class ERPServerManager {
    private static Logger log = Logger.getLogger(ERPServerManager.class);


    /**
     * 注册服务
     *
     * @param servletContext
     */
    public static void registerServices(ServletContext servletContext) {

        //注册层和Service相关类
        ObjectContainer.registerInstance(LayerDefinationManager.class,
                new ERPServerLayerDefinationManager());
        //注册日志服务
        ObjectContainer.registerInstance(BizLogAppenderChain.class,
                new BizLogAppenderChainImpl());
        // The chain must be registered on the line above before it can be fetched here; appenders
        // are added to that registered instance.
        ObjectContainer.getInstance(BizLogAppenderChain.class).addAppender(
                new Log4jBizLogAppenderImpl());
        // One object serves three roles: an appender in the log chain, a server-event listener and
        // a data-area listener, so the same instance receives log entries and both kinds of
        // events.
        Log4jMultiDataAreaBizLogAppenderImpl multiDataAreaBizLogAppender = new Log4jMultiDataAreaBizLogAppenderImpl();
        ObjectContainer.getInstance(BizLogAppenderChain.class).addAppender(
                multiDataAreaBizLogAppender);

        //注册服务器相关事件
        ObjectContainer.registerInstance(ServerListenerManager.class,
                new ServerListenerManagerImpl());
        ObjectContainer.getInstance(ServerListenerManager.class).addListener(
                new LogServerListenerImpl());
        ObjectContainer.getInstance(ServerListenerManager.class).addListener(
                multiDataAreaBizLogAppender);
        // DataAreaListenerManager is not registered in this method; it is fetched from
        // ObjectContainer as already available.
        ObjectContainer.getInstance(DataAreaListenerManager.class).addListener(
                multiDataAreaBizLogAppender);

        //注册网络相关类
        ServletContextManagerImpl servletContextManager = new ServletContextManagerImpl(servletContext);
        // The same ServletContextManagerImpl is stored in the container and added as a servlet
        // context listener, so the object callers look up is the one that receives the servlet's
        // callbacks.
        ObjectContainer.registerInstance(ServletContextManager.class, servletContextManager);
        servletContext.addListener(servletContextManager);
        ObjectContainer.registerInstance(WebManager.class, new WebManagerImpl());

        //注册事件相关类
        ObjectContainer.getInstance(ApplicationEventManager.class)
                .addApplicationListener(new UserSessionCreatedLogging());

        //注册对象类型相关的类
        ObjectContainer.registerInstance(LayerClassLocator.class, new LayerClassLocatorForSolutionsImpl());
        // 注册持久化会话工厂
        ObjectContainer.registerInstance(DravedorSessionFactory.class, new DravedorStatelessSessionFactoryImpl());
        // 注册任务服务
        ObjectContainer.registerInstance(TaskService.class, new TaskServiceImpl());
        //注册文件上传服务
        ObjectContainer.registerInstance(FileUpLoadManager.class, new FileUpLoadManagerImpl());
        //注册前端日志记录服务
        ObjectContainer.registerInstance(ClientLoggingService.class, new ClientLoggingServiceImpl());
        //注册前端部署服务
        ObjectContainer.registerInstance(FrontendDeployer.class, new FrontendDeployerImpl());

        //注册UserSessionProviderManager
        ObjectContainer.registerInstance(UserSessionProviderManager.class, new UserSessionProviderManagerImpl());
        //注册LayeredObjectFactory
        ObjectContainer.registerInstance(LayeredObjectFactory.class, new LayeredObjectFactoryImpl());

        //注册语言资源相关的类
        ResourceManager.registerObjects();


        //注册按数据区隔离的对象
        registerDataAreaObjects();

        //注册ERP扩展
        ObjectContainerExtensionLoader.loadERPContainerExtensions();
    }

    /**
     * Registers interface-to-implementation class pairs rather than built instances, unlike
     * registerServices, so no object is created here.
     */
    private static void registerDataAreaObjects() {
        DataAreaObjectContainer.registerMultiDataAreaObjects(
                UserSessionManager.class, UserSessionManagerImpl.class);
        DataAreaObjectContainer.registerMultiDataAreaObjects(TaskManager.class, TaskManagerImpl.class);
        DataAreaObjectContainer.registerMultiDataAreaObjects(NumSeqManager.class, NumSeqManagerImpl.class);
        DataAreaObjectContainer.registerMultiDataAreaObjects(
                WebSocketManager.class, WebSocketManagerImpl.class);
    }

    /**
     * 配置工作环境、校验
     */
    public static void init() {
        // Reads the JVM default zone, copies its ID into the user.timezone property and sets the
        // same zone back as default, so the property and TimeZone.getDefault agree for code that
        // runs afterwards.
        TimeZone timeZone = TimeZone.getDefault();
        System.setProperty("user.timezone", timeZone.getID());
        TimeZone.setDefault(timeZone);

        registerClassTypes();

        // Schedules a global task through TaskFactory, which must already be in ObjectContainer
        // when init runs.
        startLicenseCheckTask();
    }

    /**
     * 数据区被初始化
     */
    public static void initDataAreas2() {
        // Delegates all data-area start-up to DataAreaManager, which must be registered in
        // ObjectContainer before this call.
        ObjectContainer.getInstance(DataAreaManager.class).initDataAreas();
    }

    /**
     * 数据区被销毁
     */
    public static void destroyDataAreas() {
        ObjectContainer.getInstance(DataAreaManager.class).destroyDataAreas();
    }

    public static void initWeb() {
        // The thread's context class loader is switched to the current layer's loader before
        // deploying and initializing, so work in those calls that loads through the context loader
        // finds layer classes; the loader is not restored afterwards.
        Thread.currentThread().setContextClassLoader(ClassUtils.getCurrentLayerClassLoader());

        // The front-end deployer runs before WebManager.initialize.
        ObjectContainer.getInstance(FrontendDeployer.class).deployers();

        ObjectContainer.getInstance(WebManager.class).initialize();
    }

    public static void destroyWeb() {
        ObjectContainer.getInstance(WebManager.class).destroy();
    }

    /**
     * Maps type-name strings to Class objects in CommandHelper, e.g. "int[]" resolves to
     * int[].class and "Map" to the java.util.Map interface; each primitive, String and Object name
     * also gets an array form, while Map, List and MessageObject are added without one.
     */
    private static void registerClassTypes() {
        CommandHelper.addClassType("byte", byte.class);
        CommandHelper.addClassType("long", long.class);
        CommandHelper.addClassType("String", String.class);
        CommandHelper.addClassType("boolean", boolean.class);
        CommandHelper.addClassType("double", double.class);
        CommandHelper.addClassType("int", int.class);
        CommandHelper.addClassType("Object", Object.class);

        CommandHelper.addClassType("byte[]", byte[].class);
        CommandHelper.addClassType("long[]", long[].class);
        CommandHelper.addClassType("String[]", String[].class);
        CommandHelper.addClassType("boolean[]", boolean[].class);
        CommandHelper.addClassType("double[]", double[].class);
        CommandHelper.addClassType("int[]", int[].class);
        CommandHelper.addClassType("Object[]", Object[].class);

        CommandHelper.addClassType("Map", Map.class);
        CommandHelper.addClassType("List", List.class);

        CommandHelper.addClassType("MessageObject", MessageObject.class);

    }

    private static void startSessionCheckTask() {
        log.info("启动SessionCheck定时任务");
        TaskFactory taskFactory = ObjectContainer.getInstance(TaskFactory.class);
    }

    private static void startLicenseCheckTask() {
        log.debug("启动LicenseCheck定时任务");
        // The period argument is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the task is
        // registered by its LicenseReloadTask class with TaskScope.Global, not as an instance.
        TaskFactory taskFactory = ObjectContainer.getInstance(TaskFactory.class);
        // 每天重新加载一次许可证
        taskFactory.newTask(TaskScope.Global, LicenseReloadTask.class, 1000L, 24 * 60 * 60 * 1000L);

    }

    /**
     * 释放资源
     */
    public static void destroy() {
        // Shutdown here only calls DatabaseManager.contextDestroyed; web and data-area teardown
        // are separate methods.
        DatabaseManager.contextDestroyed();
    }
}
