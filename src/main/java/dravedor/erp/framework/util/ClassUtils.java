/*
 * Resolves layer class loaders and scans packages for classes. Every loader lookup goes through
 * ObjectContainer singletons: a definition manager checks that the name exists, then
 * ClassLoaderManager returns the layer loader registered under a fixed key ("app", "plg" or
 * "ext"), and that layer loader returns the per-name loader. loadClass uses the current layer's
 * loader. The two scanning methods turn a package name into a classpath pattern, read each
 * matching .class resource's metadata with Spring, load the named class through one chosen loader
 * and collect the results. getProxyActualClass maps a class whose simple name contains '$' to its
 * superclass.
 */
package dravedor.erp.framework.util;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.SimpleMetadataReaderFactory;

/**
 * 类帮助类：加载类文件
 */
public abstract class ClassUtils {
    /**
     * Shared by both scanning methods; it records only classes that failed to load, at debug
     * level.
     */
    private static Logger log = Logger.getLogger(ClassUtils.class);

    /**
     * 获取当前层类加载器
     *
     * @return
     */
    public static LayerClassLoader getCurrentLayerClassLoader() {
        // The current layer's name, not the layer object, is the key ClassLoaderManager uses to
        // find the loader.
        LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        String layerName = layerDefinationManager.getCurrentLayer().getLayerName();
        ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);
        return classLoaderManager.getLayerClassLoader(layerName);
    }

    /**
     * 获取应用类加载器
     *
     * @param solutionName
     * @return
     */
    public static LayerAppClassLoader getSolutionClassLoader(String solutionName) {
        SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
        // An unknown solution name fails here with an ERPException that names it, before any
        // loader is looked up.
        if (!solutionDefinitionManager.solutionExists(solutionName)){
            throw new ERPException(ERPExceptionType.ERROR,String.format("无效的方案名称：%s",solutionName));
        }
        ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);
        // All solutions share the layer loader registered as "app"; the solution's own loader is
        // then fetched from it by name.
        LayerClassLoader solutionLayerClassLoader = classLoaderManager.getLayerClassLoader("app");
        // Turns a missing app layer loader into a NullPointerException with a message, instead of
        // a bare one on the next line.
        Objects.requireNonNull(solutionLayerClassLoader,"方案层类加载器不存在");
        return solutionLayerClassLoader.getAppClassLoader(solutionName);
    }

    /**
     * 获取方案插件类加载器
     *
     * @param solutionPluginName
     * @return
     */
    public static LayerAppClassLoader getSolutionPluginClassLoader(String solutionPluginName) {
        SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
        // Checked against the plugin registry, so only a registered plugin name gets past this
        // point.
        if (!solutionPluginDefinitionManager.solutionPluginExists(solutionPluginName)){
            throw new ERPException(ERPExceptionType.ERROR,String.format("无效的方案插件名称：%s",solutionPluginName));
        }
        ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);
        // Plugins share the layer loader registered as "plg", which returns the loader for the
        // plugin name.
        LayerClassLoader solutionPluginLayerClassLoader = classLoaderManager.getLayerClassLoader("plg");
        Objects.requireNonNull(solutionPluginLayerClassLoader,"方案插件层类加载器不存在");
        return solutionPluginLayerClassLoader.getAppClassLoader(solutionPluginName);
    }

    /**
     * 获取方案扩展类加载器
     * @param solutionName
     * @return
     */
    public static LayerAppClassLoader getSolutionExtensionClassLoader(String solutionName) {
        SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
        // Checked against the extension registry, not the solution registry, so a solution without
        // an extension fails here even though the message calls it a solution name.
        if (!solutionExtensionDefinitionManager.solutionExtensionExists(solutionName)){
            throw new ERPException(ERPExceptionType.ERROR,String.format("无效的方案名称：%s",solutionName));
        }
        ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);
        // Extensions share the layer loader registered as "ext".
        LayerClassLoader solutionExtensionLayerClassLoader = classLoaderManager.getLayerClassLoader("ext");
        Objects.requireNonNull(solutionExtensionLayerClassLoader,"方案扩展层类加载器不存在");
        return solutionExtensionLayerClassLoader.getAppClassLoader(solutionName);
    }

    /**
     * 加载类
     *
     * @param className
     * @return
     * @throws ClassNotFoundException
     */
    public static Class<?> loadClass(String className) throws ClassNotFoundException  {
        // 获取当前类加载器
        LayerClassLoader layerClassLoader = getCurrentLayerClassLoader();
        // A ClassNotFoundException from the layer loader reaches the caller unchanged.
        return layerClassLoader.loadClass(className);
    }

    /**
     * 加载接口全部实现子类
     *
     * @param basePackage    实现类所在包
     * @param interfaceClass 接口Class对象
     * @return
     */
    public static <T> List<Class<T>> loadInterfaceSubClass(String basePackage, Class<T> interfaceClass) {
        // Both arguments are required; a blank or whitespace-only package fails before any
        // scanning starts.
        if (StringUtils.isBlank(basePackage)) {
            throw new ERPException("basePackage不允许为空");
        }
        if (interfaceClass == null) {
            throw new ERPException("interFaceClass不允许为空");
        }
        // 包名转换为spring资源搜索路径
        String packageSearchPath = "classpath*:" + org.springframework.util.ClassUtils.convertClassNameToResourcePath(basePackage) + "/**/*.class";
        // 首先从当前线程获取类加载器，获取不到从当前层类加载器获取，依然获取不到从框架类加载器加载
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // The layer loader is used only when the thread has no context loader, and the framework
        // loader only when the layer lookup also returns null. The same loader drives both the
        // resource scan and the class loading.
        if (classLoader == null) {
            classLoader = getCurrentLayerClassLoader();
        }
        if (classLoader == null) {
            classLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getFrameworkClassLoader();
        }
        try {
            // 加载类
            List<Class<T>> classList = new ArrayList<>();
            // 获取所有资源
            PathMatchingResourcePatternResolver patternResolver = new PathMatchingResourcePatternResolver(classLoader);
            // 获取资源
            Resource[] resources = patternResolver.getResources(packageSearchPath);
            // 元数据读取器工厂
            SimpleMetadataReaderFactory metadataReaderFactory = new SimpleMetadataReaderFactory(patternResolver);
            // 遍历资源进行处理
            for (Resource resource : resources) {
                // Resources that cannot be read are skipped without logging.
                if (resource.isReadable()) {
                    MetadataReader metadataReader = metadataReaderFactory.getMetadataReader(resource);
                    // The name comes from the bytecode metadata, so the class is identified
                    // without loading it, then loaded by name through the scan's loader.
                    String className = metadataReader.getClassMetadata().getClassName();
                    @SuppressWarnings("unchecked")
                    Class<T> clazz = null;
                    try{
                        // The unchecked cast is not verified here; the isAssignableFrom test below
                        // decides whether the class is kept.
                        clazz = (Class<T>) classLoader.loadClass(className);
                    } catch (Exception | LinkageError e) {
                        // Any Exception or LinkageError, such as a class whose dependencies are
                        // absent, is logged and the class is skipped, so one bad class does not
                        // stop the scan.
                        log.debug(String.format("加载【%s】异常",className),e);
                        clazz = null;
                    }
                    // Interfaces, including interfaceClass itself, and abstract classes are
                    // dropped. Only concrete classes assignable to interfaceClass remain.
                    if (clazz != null && !clazz.isInterface() && !Modifier.isAbstract(clazz.getModifiers()) && interfaceClass.isAssignableFrom(clazz)) {
                        classList.add(clazz);
                    }
                }
            }
            // Order follows the resource order from the resolver; the list is empty when nothing
            // matches.
            return classList;
        } catch (IOException e) {
            // Only an IOException from resolving or reading resources aborts the scan, wrapped at
            // WARN level with the interface name.
            throw new ERPException(ERPExceptionType.WARN, String.format("加载接口【%s】实现类异常", interfaceClass.getName()), e);
        }
    }

    /**
     * 加载指定包下所有类
     *
     * @param basePackage
     * @return
     */
    public static <T> List<Class<T>> loadBasePackageClass(String basePackage) {
        // Same precondition as loadInterfaceSubClass; there is no interface argument to check.
        if (StringUtils.isBlank(basePackage)) {
            throw new ERPException("basePackage不允许为空");
        }
        // 包名转换为spring资源搜索路径
        String packageSearchPath = "classpath*:" + org.springframework.util.ClassUtils.convertClassNameToResourcePath(basePackage) + "/**/*.class";
        // 首先从当前线程获取类加载器，获取不到从当前层类加载器获取，依然获取不到从框架类加载器加载
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // Same loader fallback as loadInterfaceSubClass: context loader, then current layer, then
        // framework.
        if (classLoader == null) {
            classLoader = getCurrentLayerClassLoader();
        }
        if (classLoader == null) {
            classLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getFrameworkClassLoader();
        }
        try {
            // 加载类
            List<Class<T>> classList = new ArrayList<>();
            // 获取所有资源
            PathMatchingResourcePatternResolver patternResolver = new PathMatchingResourcePatternResolver(classLoader);
            // 获取资源
            Resource[] resources = patternResolver.getResources(packageSearchPath);
            // 元数据读取器工厂
            SimpleMetadataReaderFactory metadataReaderFactory = new SimpleMetadataReaderFactory(patternResolver);
            // 遍历资源进行处理
            for (Resource resource : resources) {
                if (resource.isReadable()) {
                    MetadataReader metadataReader = metadataReaderFactory.getMetadataReader(resource);
                    String className = metadataReader.getClassMetadata().getClassName();
                    @SuppressWarnings("unchecked")
                    Class<T> clazz = null;
                    try{
                         // No type test follows, so every loadable class in the package, including
                         // interfaces and abstract classes, is returned as Class<T> unchecked.
                         clazz = (Class<T>) classLoader.loadClass(className);
                    } catch (Exception | LinkageError e) {
                        log.debug(String.format("加载【%s】异常",className),e);
                        clazz = null;
                    }
                    // Only classes that failed to load are left out.
                    if (clazz != null) {
                        classList.add(clazz);
                    }
                }
            }
            return classList;
        } catch (IOException e) {
            // Wrapped at WARN level with the package name rather than an interface name.
            throw new ERPException(ERPExceptionType.WARN, String.format("加载package【%s】类异常", basePackage), e);
        }
    }

    /**
     * 判断是否是代理类，获取实际的类型
     * @param clazz
     * @return
     */
    public static Class<?> getProxyActualClass(Class<?> clazz) {
        // Null in, null out.
        if (clazz == null) {
            return null;
        }
        // Checks the simple name for '$': a class named "Order$$Proxy" yields its superclass,
        // while "Order" is returned unchanged.
        boolean isProxy = clazz.getSimpleName().indexOf("$") != -1;
        return isProxy ? clazz.getSuperclass() : clazz;
    }
}
