/*
 * Starts up and tears down the GOTModel component through the static ObjectContainer.
 * registerObjects binds each service interface to an implementation, mostly a single instance
 * created on the spot. It also registers the per-data-area RecIdManagerForTmp, adds a DAO listener
 * and loads container extensions. Per its own comment it runs before any manager's initialization.
 * init then registers command argument types and two exception policies, initializes GOTManager,
 * builds the layer class loaders, loads binary data, sets the thread's context class loader, and
 * registers and initializes the layers. destroyModel undoes this: it destroys the layers, walks
 * the layer chain downward clearing container entries and listeners tied to each loader, and
 * finally drops the loader tree.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.CommandHelper;
import dravedor.erp.framework.core.DravedorBinaryLoader;
import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerManager;
import dravedor.erp.framework.core.LayerManagerImpl;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ObjectContainerExtensionLoader;
import dravedor.erp.framework.core.SolutionLoaderManager;
import dravedor.erp.framework.core.SolutionLoaderManagerImpl;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionLibraryLoader;
import dravedor.erp.framework.core.extension.SolutionExtensionLibraryLoaderImpl;
import dravedor.erp.framework.core.extension.SolutionExtensionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionManagerImpl;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginLibraryLoader;
import dravedor.erp.framework.core.plugin.SolutionPluginLibraryLoaderImpl;
import dravedor.erp.framework.core.plugin.SolutionPluginManager;
import dravedor.erp.framework.core.plugin.SolutionPluginManagerImpl;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionLibraryLoader;
import dravedor.erp.framework.core.solution.SolutionLibraryLoaderImpl;
import dravedor.erp.framework.core.solution.SolutionManager;
import dravedor.erp.framework.core.solution.SolutionManagerImpl;
import dravedor.erp.framework.data.DataAreaListenerManager;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.event.ApplicationEventManager;
import dravedor.erp.framework.exception.ExceptionConstants;
import dravedor.erp.framework.exception.ExceptionHandlerChain;
import dravedor.erp.framework.exception.ExceptionPolicy;
import dravedor.erp.framework.exception.ThrowERPExceptionToClientExceptionHandler;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.form.DravedorFormProxyManager;
import dravedor.erp.gotmodel.form.DravedorFormProxyManagerImpl;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupArg;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupResult;
import dravedor.erp.gotmodel.form.datasource.TemporaryDataManager;
import dravedor.erp.gotmodel.form.datasource.TemporaryDataManagerImpl;
import dravedor.erp.gotmodel.form.load.FormAuthorityManager;
import dravedor.erp.gotmodel.form.load.FormAuthorityManagerImpl;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.form.remote.OpenFormArg;
import dravedor.erp.gotmodel.form.remote.OpenMainFormArg;
import dravedor.erp.gotmodel.form.remote.OpenSubFormArg;
import dravedor.erp.gotmodel.gotnode.Dom4jEntityParser;
import dravedor.erp.gotmodel.gotnode.FormItemRegistryImpl;
import dravedor.erp.gotmodel.gotnode.GOTEntityParser;
import dravedor.erp.gotmodel.gotnode.GOTJSONTranslator;
import dravedor.erp.gotmodel.gotnode.GOTJSONTranslatorImpl;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOTManagerImpl;
import dravedor.erp.gotmodel.gotnode.MenuRegistryImpl;
import dravedor.erp.gotmodel.gotnode.dynamic.FormItemRegistry;
import dravedor.erp.gotmodel.gotnode.dynamic.MenuRegistry;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.query.QueryWhereMethod;
import dravedor.erp.gotmodel.query.QueryWhereMethodImpl;
import dravedor.erp.gotmodel.report.ReportManager;
import dravedor.erp.gotmodel.report.ReportManagerImpl;
import dravedor.erp.gotmodel.services.AttachmentService;
import dravedor.erp.gotmodel.services.AttachmentServiceImpl;
import dravedor.erp.gotmodel.services.GOTService;
import dravedor.erp.gotmodel.services.GOTServiceImpl;
import dravedor.erp.gotmodel.services.JobService;
import dravedor.erp.gotmodel.services.JobServiceImpl;
import dravedor.erp.gotmodel.services.UniversalViewService;
import dravedor.erp.gotmodel.services.UniversalViewServiceImpl;
import dravedor.erp.gotmodel.services.UserSettingService;
import dravedor.erp.gotmodel.services.UserSettingServiceImpl;
import dravedor.erp.gotmodel.sqlquery.QueryConditionMethod;
import dravedor.erp.gotmodel.sqlquery.QueryConditionMethodImpl;
import dravedor.erp.gotmodel.table.GOTDravedorSession;
import dravedor.erp.gotmodel.table.RecIdManagerForTmp;
import dravedor.erp.gotmodel.table.RecIdManagerForTmpImpl;
import dravedor.erp.gotmodel.userset.form.UserSetFormDAO;
import dravedor.erp.gotmodel.userset.form.UserSetFormDAOImpl;

import java.util.List;

/**
 * GOTModel内部各种管理类的管理人
 *
 */
public class GOTModelManager {
    /**
     * A single static logger is shared by all the static methods. It is used here only for the
     * debug messages in init.
     */
    private static Logger log = Logger.getLogger(GOTModelManager.class);

    /**
     * The same constant goes with every class loader passed to ObjectContainer.clear in
     * destroyModel, for every layer and every solution, extension or plugin loader.
     */
    private static final String clearKey = "6F9619FF-8B86-D011-B42D-00C04FC964FF";

    /**
     * 注册GOTModel中各个管理类，此方法的调用早于各个管理类的初始化方法调用
     */
    public static void registerObjects() {

        // Each registerInstance call builds its implementation now and binds that one shared
        // object to the interface. The constructors therefore run during registration, before init
        // has initialized any manager.
        ObjectContainer.registerInstance(GOTLocator.class,
                new LayeredGOTLocatorImpl());

        ObjectContainer.registerInstance(LayeredGOTEntityManager.class,
                new LayeredGOTEntityManagerForSolutionsImpl());

        ObjectContainer.registerInstance(AttachmentService.class,
                new AttachmentServiceImpl());

        ObjectContainer.registerInstance(GOTService.class,
                new GOTServiceImpl());

        ObjectContainer.registerInstance(UserSettingService.class,
                new UserSettingServiceImpl());

        ObjectContainer.registerInstance(QueryWhereMethod.class,
                new QueryWhereMethodImpl());

        ObjectContainer.registerInstance(QueryConditionMethod.class,
                new QueryConditionMethodImpl());

        ObjectContainer.registerInstance(UniversalViewService.class,
                new UniversalViewServiceImpl());

        // These layer and solution loader and manager bindings are in place before init, which
        // later asks LayerManager to register and initialize the layers.
        ObjectContainer
                .registerInstance(LayerManager.class, new LayerManagerImpl());
        ObjectContainer.registerInstance(SolutionLoaderManager.class,
                new SolutionLoaderManagerImpl());
        ObjectContainer.registerInstance(SolutionLibraryLoader.class,
                new SolutionLibraryLoaderImpl());
        ObjectContainer.registerInstance(SolutionManager.class,
                new SolutionManagerImpl());
        ObjectContainer.registerInstance(SolutionPluginLibraryLoader.class,
                new SolutionPluginLibraryLoaderImpl());
        ObjectContainer.registerInstance(SolutionPluginManager.class,
                new SolutionPluginManagerImpl());
        ObjectContainer.registerInstance(SolutionExtensionLibraryLoader.class,
                new SolutionExtensionLibraryLoaderImpl());
        ObjectContainer.registerInstance(SolutionExtensionManager.class,
                new SolutionExtensionManagerImpl());

        // This binds an implementation type rather than an instance, unlike the other entries
        // here, so DravedorSession is not tied to one shared object created in this method.
        ObjectContainer.registerType(DravedorSession.class, GOTDravedorSession.class);

        // 注册GOT管理实现类
        ObjectContainer.registerInstance(JobService.class, new JobServiceImpl());
        // GOTManagerImpl is only constructed here. Its initialize method is called later in init,
        // after the command types and exception policies are registered.
        ObjectContainer.registerInstance(GOTEntityParser.class, new Dom4jEntityParser());
        ObjectContainer.registerInstance(GOTManager.class, new GOTManagerImpl());
        ObjectContainer.registerInstance(GOTJSONTranslator.class, new GOTJSONTranslatorImpl());
        // The form item and menu registries are registered alongside GOTManager, under their
        // interfaces from the dynamic package.
        ObjectContainer.registerInstance(FormItemRegistry.class, new FormItemRegistryImpl());
        ObjectContainer.registerInstance(MenuRegistry.class, new MenuRegistryImpl());

        // 注册窗体代理类
        ObjectContainer.registerInstance(DravedorFormProxyManager.class,
                new DravedorFormProxyManagerImpl());

        // 注册临时数据与真实数据转换服务
        ObjectContainer.registerInstance(TemporaryDataManager.class,
                new TemporaryDataManagerImpl());

        // 注册窗体权限、用户窗体设置存储与报表管理
        ObjectContainer.registerInstance(FormAuthorityManager.class,
                new FormAuthorityManagerImpl());
        // Per-user form settings storage is bound next to form authority, ahead of the report
        // manager.
        ObjectContainer.registerInstance(UserSetFormDAO.class,
                new UserSetFormDAOImpl());
        ObjectContainer.registerInstance(ReportManager.class,
                new ReportManagerImpl());

        // 注册需要在DataAreaListener中初始化的对象，这些对象在不同厂商的DAO对象实现中需要不同的初始化
        DataAreaObjectContainer
                .registerMultiDataAreaObjects(RecIdManagerForTmp.class,
                        RecIdManagerForTmpImpl.class);

        // 注册针对不同的数据库厂商需要进行不同初始化的监听器
        ObjectContainer.getInstance(DataAreaListenerManager.class)
                .addListener(new DataAreaListenerForDAOImpl());

        // 加载或注册用于扩展对象容器中默认类型的扩展
        ObjectContainerExtensionLoader.loadGOTModelExtensions();
    }

    /**
     * 初始化GOTModel组件
     */
    public static void init() {
        // 登记命令中用到的参数类型名称
        registerCommandTypes();

        // 注册异常处理策略
        log.debug("注册服务层默认的异常处理策略");
        // Both exception policies are registered before GOTManager initialization and the layer
        // setup that follow in init.
        registerServiceExceptionPolicy();
        // The upload policy is registered right after the service policy, and both are in place
        // before GOTManager initialization.
        log.debug("注册文件上传默认的异常处理策略");
        // The upload chain differs from the service chain only by leaving out the message
        // translation handler.
        registerFileUploadExceptionPolicy();

        // 初始化GOTManager
        ObjectContainer.getInstance(GOTManager.class).initialize();

        // 初始化层级类加载器
        ObjectContainer.getInstance(ClassLoaderManager.class)
                .initializeLayerClassLoaders();

        // 加载二进制数据信息
        ObjectContainer.getInstance(DravedorBinaryLoader.class).loadBinarys();

        // 设置当前线程的上下文类加载器为当前层级类加载器
        Thread.currentThread()
                .setContextClassLoader(ClassUtils.getCurrentLayerClassLoader());

        // 注册各层应用实现类到对象容器中，此方法仅仅注册组件，初始化方法留后调用
        ObjectContainer.getInstance(LayerManager.class).registerObjects();

        // 各层应用程序的初始化
        ObjectContainer.getInstance(LayerManager.class).initLayers();
    }

    /**
     * Each short name, equal to the simple class name, is mapped to its class so CommandHelper can
     * resolve command argument and result types by name.
     */
    private static void registerCommandTypes() {
        CommandHelper.addClassType("FormDataSourceGroupArg",
                FormDataSourceGroupArg.class);
        CommandHelper.addClassType("FormDataSourceGroupResult",
                FormDataSourceGroupResult.class);
        CommandHelper.addClassType("CommandArg",
                CommandArg.class);
        CommandHelper.addClassType("CommandResult",
                CommandResult.class);
        CommandHelper.addClassType("QueryTable",
                QueryTable.class);
        CommandHelper.addClassType("OpenFormArg",
                OpenFormArg.class);
        CommandHelper.addClassType("OpenSubFormArg",
                OpenSubFormArg.class);
        CommandHelper.addClassType("OpenMainFormArg",
                OpenMainFormArg.class);
    }

    /**
     * 服务层的默认异常处理策略，首先将打印控制台日志，然后翻译异常信息，最后将异常信息传递到客户端。
     */
    private static void registerServiceExceptionPolicy() {
        // Handlers are added in order: log, translate the message, then pass the exception to the
        // client, so the client receives the translated message.
        ExceptionHandlerChain servicePolicy = new ExceptionHandlerChain();
        servicePolicy.addHandler(new AlterLogLevelLogExceptionHandler());
        servicePolicy.addHandler(new ExceptionMessageTranslationHandler());
        servicePolicy.addHandler(new ThrowERPExceptionToClientExceptionHandler());
        ExceptionPolicy.registerPolicy(ExceptionConstants.SERVICE_EXCEPTION_POLICY, servicePolicy);
    }

    /**
     * 文件上传的默认异常处理策略，首先将打印控制台日志，最后仅仅将异常信息传递到客户端。
     */
    private static void registerFileUploadExceptionPolicy() {
        // This chain has the same log and client handlers as the service chain but no translation
        // step, so the client gets the message untranslated.
        ExceptionHandlerChain servicePolicy = new ExceptionHandlerChain();
        servicePolicy.addHandler(new AlterLogLevelLogExceptionHandler());
        servicePolicy.addHandler(new ThrowERPExceptionToClientExceptionHandler());
        ExceptionPolicy.registerPolicy(ExceptionConstants.FILE_UPLOAD_EXCEPTION_POLICY,
                servicePolicy);
    }

    /**
     * 卸载各层应用。
     * 
     * <pre>
     * 需要清除的内容
     * 1、静态对象容器中的由层级类加载器加载的内容，确保可以被GC，另外层级类加载器的层级引用关系都将被清除。
     * 2、应用事件管理器中的监听器信息
     * </pre>
     */
    public static void destroyModel() {
        // 卸载各层应用程序
        ObjectContainer.getInstance(LayerManager.class).destroyLayers();

        // The event manager is fetched once, before the loop, and reused for every layer's
        // listener removal.
        ApplicationEventManager applicationEventManager = ObjectContainer
                .getInstance(ApplicationEventManager.class);
        // 循环清除各个层的类加载器的内容
        LayerDefinationManager layerDefinationManager = ObjectContainer
                .getInstance(LayerDefinationManager.class);
        // The walk starts at the current layer and follows each layer's lower-layer name down the
        // chain.
        LayerDefination layer = layerDefinationManager.getCurrentLayer();
        while (layer != null) {
            // Every layer's loader is looked up by the layer's name. The three named layers below
            // are then handled per solution, per extension or per plugin.
            LayerClassLoader layerClassLoader = ObjectContainer
                    .getInstance(ClassLoaderManager.class)
                    .getLayerClassLoader(layer.getLayerName());
            // The "app", "ext" and "plg" layers hold one app class loader per solution, extension
            // or plugin, found by name. Any other layer is cleared through its own loader.
            if ("app".equals(layer.getLayerName())) {
                // 从每个可用解决方案层级类加载器中清除加载的对象
                SolutionDefinitionManager solutionDefinitionManager = ObjectContainer
                        .getInstance(SolutionDefinitionManager.class);
                // Solutions with no app loader in this layer return null and are skipped. Each one
                // that has a loader gets both its container objects and its application listeners
                // removed.
                solutionDefinitionManager.getSolutions().forEach(solution -> {
                    LayerAppClassLoader layerAppClassLoader = layerClassLoader
                            .getAppClassLoader(solution.getSolutionName());
                    if (layerAppClassLoader != null) {
                        // 清除静态对象容器内由层级类加载器加载的对象内容。
                        ObjectContainer.clear(layerAppClassLoader, clearKey);
                        // 从应用事件管理器中清除监听者的信息
                        applicationEventManager.removeApplicationListeners(layerAppClassLoader);
                    }
                });
            } else if ("ext".equals(layer.getLayerName())) {
                // 从每个可用解决方案扩展层级类加载器中清除加载的对象
                SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer
                        .getInstance(SolutionExtensionDefinitionManager.class);
                // Extension loaders in the "ext" layer are found by the extension's solution name.
                List<SolutionExtensionDefinition> solutionExtensions = solutionExtensionDefinitionManager
                        .getSolutionExtensions();
                // As in the app branch, a missing loader is skipped, and each one found is cleared
                // from the container and the event manager.
                solutionExtensions.forEach(solutionExtension -> {
                    LayerAppClassLoader layerAppClassLoader = layerClassLoader
                            .getAppClassLoader(solutionExtension.getSolutionName());
                    if (layerAppClassLoader != null) {
                        // 清除静态对象容器内由层级类加载器加载的对象内容。
                        ObjectContainer.clear(layerAppClassLoader, clearKey);
                        // 从应用事件管理器中清除监听者的信息
                        applicationEventManager.removeApplicationListeners(layerAppClassLoader);
                    }
                });
            } else if ("plg".equals(layer.getLayerName())) {
                // 从每个可用解决方案插件层级类加载器中清除加载的对象
                SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer
                        .getInstance(SolutionPluginDefinitionManager.class);
                // Plugin loaders are found by the plugin's own name, not by a solution name.
                List<SolutionPluginDefinition> solutionPlugins = solutionPluginDefinitionManager
                        .getSolutionPlugins();
                // A null loader is skipped, and each loader found is cleared the same way as in
                // the other branches.
                solutionPlugins.forEach(solutionPlugin -> {
                    LayerAppClassLoader layerAppClassLoader = layerClassLoader
                            .getAppClassLoader(solutionPlugin.getName());
                    if (layerAppClassLoader != null) {
                        // 清除静态对象容器内由层级类加载器加载的对象内容。
                        ObjectContainer.clear(layerAppClassLoader, clearKey);
                        // 从应用事件管理器中清除监听者的信息
                        applicationEventManager.removeApplicationListeners(layerAppClassLoader);
                    }
                });
            } else {
                // 清除静态对象容器内由层级类加载器加载的对象内容。
                ObjectContainer.clear(layerClassLoader, clearKey);
                // 从应用事件管理器中清除监听者的信息
                applicationEventManager.removeApplicationListeners(layerClassLoader);
            }

            // 获取下一层的类加载器并清除
            if (layer.getLowerLayer() == null
                    || "Dravedor_ERP_No_More_Layer".equals(layer.getLowerLayer())) {
                // The walk ends when there is no lower layer, or when the lower-layer name is the
                // sentinel "Dravedor_ERP_No_More_Layer". The loader tree itself is destroyed only
                // after this loop.
                break;
            }
            // The next layer is looked up by name. If getLayer returns null, the while condition
            // ends the loop.
            layer = layerDefinationManager.getLayer(layer.getLowerLayer());
        }

        // 清除层级类加载器的树形结构对象
        ObjectContainer.getInstance(ClassLoaderManager.class).destroyLayerClassLoaders();
    }
}
