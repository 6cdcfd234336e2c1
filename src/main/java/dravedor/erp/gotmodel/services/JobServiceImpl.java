/*
 * Lists, describes, runs and compiles job classes that implement DravedorJob across the layered
 * solution, extension and plugin structure. jobs() scans the job packages of the current layer
 * chain and builds sorted name and description entries. jobDeclaration() and execute() turn such a
 * dotted job name back into a class name, then inspect or call its execute method.
 * executeDynamicJob() compiles source text with Groovy under a class loader chosen from the job's
 * package, caching one Groovy loader per solution, extension, plugin or layer, and one class per
 * code digest. A solution-unloading listener registered in the constructor evicts entries from
 * both caches.
 */
package dravedor.erp.gotmodel.services;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.SolutionUnLoadingEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.job.DravedorJob;

import groovy.lang.GroovyClassLoader;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.SimpleMetadataReaderFactory;
import org.springframework.util.ClassUtils;

/**
 * classLoaderCache keys are "app#<solution>", "ext#<solution>", "plg#<solution>#<plugin>" or a
 * bare layer name; classCache keys are MD5 hex digests of trimmed job source. compileJobClass
 * holds this instance's lock while it reads and fills both maps, and the unloading listener edits
 * them from the thread that delivers the event.
 */
public class JobServiceImpl implements JobService{
    private Logger log = Logger.getLogger(JobServiceImpl.class);

    // GroovyClassLoader缓存，方案、扩展和插件各有一个，层有一个
    // 缓存键->GroovyClassLoader
    private Map<String, GroovyClassLoader> classLoaderCache
        = new HashMap<String, GroovyClassLoader>();

    // 动态编译Job缓存
    // Job代码摘要 -> jobClass
    private Map<String, Class<?>> classCache = new HashMap<String, Class<?>>();

    /**
     * Registers the unloading listener for this instance; without it, Groovy loaders and compiled
     * classes for an unloaded solution would stay cached and be reused by later compiles.
     */
    public JobServiceImpl(){
        ApplicationListener listener = new ApplicationListener() {
            // For one unloaded name the same eviction runs up to three times: for an extension
            // under that name, for each plugin of that solution, and for the solution itself, each
            // only when a loader exists under its key.
            public void handleSolutionUnloading(SolutionUnLoadingEvent event) {
                String solutinName = event.getSolutinName();

                // 如果卸载的是扩展，应该清理该扩展对应的缓存
                SolutionExtensionDefinition extensionDefinition
                    = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutinName);
                // The extension key is built from the unloaded name itself, e.g. unloading "sol"
                // looks for "ext#sol".
                if(extensionDefinition != null) {
                    String cacheKey = String.format("%s#%s", "ext", solutinName);
                    if (classLoaderCache.containsKey(cacheKey)) {
                        GroovyClassLoader groovyClassLoader = classLoaderCache.get(cacheKey);
                        // Classes are matched by loader identity, so this scan must run before the
                        // loader entry is removed below; removing through the iterator avoids
                        // ConcurrentModificationException while walking the map.
                        Iterator<Map.Entry<String, Class<?>>> iterator = classCache.entrySet()
                            .iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, Class<?>> entry = iterator.next();
                            if (entry.getValue().getClassLoader() == groovyClassLoader) {
                                iterator.remove();
                            }
                        }
                        // Dropping the key makes the next compile for this extension create a
                        // fresh GroovyClassLoader on top of the extension class loader.
                        classLoaderCache.remove(cacheKey);
                    }
                }

                // 如果卸载的是插件，应该清理该插件对应的缓存
                List<SolutionPluginDefinition> pluginDefinitions = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutinName);
                // A null or empty plugin list skips plugin cleanup entirely.
                if(pluginDefinitions != null && pluginDefinitions.size() > 0){
                    for(SolutionPluginDefinition solutionPluginDefinition : pluginDefinitions) {
                        // Plugin keys carry both solution and plugin name, e.g. solution "sol"
                        // with plugin "p1" gives "plg#sol#p1", so each plugin's loader is evicted
                        // separately.
                        String cacheKey = String.format("%s#%s#%s", "plg", solutionPluginDefinition.getSolutionName(), solutionPluginDefinition.getName());
                        if (classLoaderCache.containsKey(cacheKey)) {
                            GroovyClassLoader groovyClassLoader = classLoaderCache.get(cacheKey);
                            Iterator<Map.Entry<String, Class<?>>> iterator = classCache.entrySet()
                                .iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<String, Class<?>> entry = iterator.next();
                                if (entry.getValue().getClassLoader() == groovyClassLoader) {
                                    iterator.remove();
                                }
                            }
                            classLoaderCache.remove(cacheKey);
                        }
                    }
                }

                // 如果卸载的是方案，应该清理该方案对应的缓存
                SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutinName);
                // For the solution itself the key uses the definition's own solution name, e.g.
                // "app#sol"; the same identity scan drops every compiled class whose loader is
                // that Groovy loader.
                if(solutionDefinition != null) {
                    String cacheKey = String.format("%s#%s", "app", solutionDefinition.getSolutionName());
                    if(classLoaderCache.containsKey(cacheKey)){
                        GroovyClassLoader groovyClassLoader = classLoaderCache.get(cacheKey);
                        Iterator<Map.Entry<String, Class<?>>> iterator = classCache.entrySet().iterator();
                        while(iterator.hasNext()){
                            Map.Entry<String, Class<?>> entry = iterator.next();
                            if(entry.getValue().getClassLoader() == groovyClassLoader){
                                iterator.remove();
                            }
                        }
                        classLoaderCache.remove(cacheKey);
                    }
                }
            }

            // Each delivered event is treated as a solution unloading event and passed on.
            @Override
            public void onApplicationEvent(ApplicationEvent event) {
                // 方案卸载
                this.handleSolutionUnloading((SolutionUnLoadingEvent)event);
            }
        };
        // Registration happens in the constructor, so every instance adds its own listener bound
        // to its own caches.
        ApplicationEventHelper.addApplicationListener(listener);
    }

    /**
     * Returns one map per visible job with keys "jobName" and "jobDescription"; when no job
     * package is found it returns the shared immutable empty list. A class that cannot be loaded
     * or instantiated is only logged and skipped, while other failures during scanning end up as
     * an ERPException.
     */
    public List<Map<String, String>> jobs() {
        try {
            Set<String> basePackages = this.getJobBasePackages();
            if(basePackages.isEmpty()){
                return Collections.EMPTY_LIST;
            }
            List<Map<String, String>> jobs = new ArrayList<Map<String, String>>();
            for(String basePackage : basePackages){
                String packageSearchPath = ResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX + ClassUtils.convertClassNameToResourcePath(basePackage) + "/*.class";
                PathMatchingResourcePatternResolver resourcePatternResolver = new PathMatchingResourcePatternResolver(Thread.currentThread().getContextClassLoader());
                Resource[] resources = resourcePatternResolver.getResources(packageSearchPath);
                SimpleMetadataReaderFactory metadataReaderFactory = new SimpleMetadataReaderFactory(resourcePatternResolver);
                for (Resource resource : resources) {
                    if (resource.isReadable()) {
                        // The class name is read from the bytecode without loading the class;
                        // loading then goes through the current layer's class loader so the class
                        // resolves against that layer.
                        MetadataReader metadataReader = metadataReaderFactory.getMetadataReader(resource);
                        String className = metadataReader.getClassMetadata().getClassName();
                        Class<?> clazz = null;
                        try {
                            clazz = dravedor.erp.framework.util.ClassUtils.getCurrentLayerClassLoader().loadClass(className);
                        }catch(Exception | LinkageError e){
                            log.warn(String.format("加载Job【%s】异常", className), e);
                            continue;
                        }
                        // Classes in a jobs package that are not DravedorJob types are silently
                        // ignored.
                        if(clazz != null && DravedorJob.class.isAssignableFrom(clazz)) {
                            try {
                                // try to instantiate
                                Object obj = null;
                                try {
                                    // Only a public no-argument constructor counts; without one
                                    // the job is logged, obj stays null and the job is left out of
                                    // the list.
                                    Constructor<?> cos = clazz.getConstructor();
                                    obj = cos.newInstance();
                                } catch (NoSuchMethodException e) {
                                    log.warn(String.format("Job【%s】缺少无参构造函数，实例构造失败", clazz.getName()), e);
                                }

                                if(obj != null){
                                    // visible() is called reflectively on the instance, and hidden
                                    // jobs are skipped before any name is built. The cast unboxes,
                                    // so the method must return a non-null boolean value.
                                    boolean visible = (Boolean)clazz.getMethod("visible").invoke(obj);
                                    if(!visible){
                                        continue;
                                    }

                                    Map<String, String> jobInfo = new HashMap<String, String>();
                                    String jobClassFullName = clazz.getName();
                                    // ".layers." is 8 characters, so packagePrefix.length() + 8 is
                                    // the index right after it, and layerName runs up to the next
                                    // dot. E.g. "sol.layers.app.jobs.MyJob" gives packagePrefix
                                    // "sol" and layerName "app". A class name without ".layers."
                                    // makes substring throw, which the outer catch wraps into
                                    // ERPException.
                                    String packagePrefix = jobClassFullName.substring(0, jobClassFullName.indexOf(".layers."));
                                    String layerName = jobClassFullName.substring(packagePrefix.length() + 8, jobClassFullName.indexOf(".", packagePrefix.length() + 8));
                                    String jobName;
                                    // Core layer jobs get two-part names such as "ent.MyJob"; all
                                    // others keep the prefix, e.g. "sol.app.MyJob". jobDeclaration
                                    // and execute rebuild the class name from exactly these two
                                    // forms.
                                    if(jobClassFullName.startsWith("dravedor.erp.layers.")){
                                        jobName = layerName + "." + clazz.getSimpleName();
                                    }else{
                                        jobName = packagePrefix + "." + layerName + "." + clazz.getSimpleName();
                                    }
                                    jobInfo.put("jobName"
                                        , jobName);
                                    // jobDescription() is also read reflectively, and its result
                                    // must be a String or the cast fails.
                                    jobInfo.put("jobDescription", (String)clazz.getMethod("jobDescription").invoke(obj));
                                    jobs.add(jobInfo);
                                }
                            } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
                                log.warn(String.format("获取Job信息错误：%s", clazz.getSimpleName()), e);
                            }
                        }
                    }
                }
            }

            // Sorts by the number of dot-separated parts first, then lexically, so two-part core
            // names come first, e.g. "ent.B" sorts before "sol.app.A".
            Collections.sort(jobs, new Comparator(){
                public int compare(Object o1, Object o2) {
                    Map<String, String> jobInfo1 = (Map<String, String>)o1;
                    Map<String, String> jobInfo2 = (Map<String, String>)o2;
                    final String jobName1 = jobInfo1.get("jobName");
                    final String jobName2 = jobInfo2.get("jobName");
                    if(jobName1.split("\\.").length != jobName2.split("\\.").length){
                        return jobName1.split("\\.").length - jobName2.split("\\.").length;
                    }else{
                        return jobName1.compareTo(jobName2);
                    }
                }
            });
            return jobs;
        }catch (IOException e) {
            throw new ERPException(ERPExceptionType.ERROR, "获取Job列表失败", e);
        }catch (Exception e) {
            throw new ERPException(ERPExceptionType.ERROR, "获取Job列表失败", e);
        }
    }

    /**
     * Returns metadata for the first public method named execute, or an immutable empty map when
     * the class is missing or has no such method. collectJobInfo fills the description keys first,
     * then "paramType" (null, "String", "clipboard" or "unsupported") and "returnType" (a simple
     * name or "void") are added.
     */
    public Map<String, Object> jobDeclaration(String jobName) {
        String[] segments = jobName.split("\\.");
        String jobClassName = null;
        // A two-part name maps into the core layers package, e.g. "ent.MyJob" becomes that prefix
        // followed by "ent.jobs.MyJob".
        if(segments.length == 2){ // just two segments
            jobClassName = String.format("%s%s.jobs.%s", "dravedor.erp.layers.", segments[0], segments[1]);
        }else{ // more segments
            // Everything before the second-to-last dot is the solution name: for "sol.x.app.Foo"
            // the inner lastIndexOf finds index 9 and the outer one index 5, giving "sol.x" and
            // class "sol.x.layers.app.jobs.Foo".
            String solutionName = jobName.substring(0, jobName.lastIndexOf(".", jobName.lastIndexOf(".") - 1));
            jobClassName = String.format("%s.layers.%s.jobs.%s", solutionName, segments[segments.length - 2], segments[segments.length - 1]);
        }

        try {
            // Loaded through the thread context class loader, not the current layer loader that
            // jobs() uses.
            Class clazz = Thread.currentThread().getContextClassLoader().loadClass(jobClassName);
            // getMethods() returns public members, inherited ones included, in no specified order;
            // if execute is overloaded, the one described is whichever comes first.
            for (Method method : clazz.getMethods()) {
                if (Modifier.isPublic(method.getModifiers())) {
                    if (method.getName().equals("execute")) {
                        Map<String, Object> resultMap = new HashMap<String, Object>();

                        // Job方法基本信息
                        this.collectJobInfo(clazz, resultMap);

                        // Job参数信息
                        Class<?>[] clsParams = method.getParameterTypes();
                        if(clsParams == null || clsParams.length == 0){
                            resultMap.put("paramType", null);
                        }else if(clsParams.length == 1){
                            Class<?> clsParam = clsParams[0];
                            // A single non-String parameter is reported as "clipboard" only when a
                            // fresh instance says paramClipboard() is true; if instantiation fails
                            // it is treated as not clipboard and reported as "unsupported".
                            if (clsParam.equals(String.class)) {
                                resultMap.put("paramType", "String");
                            } else{
                                // 检查是否为Clipboard Job
                                boolean clipboard = false;
                                try{
                                    DravedorJob jobInstance = (DravedorJob)clazz.newInstance();
                                    clipboard = jobInstance.paramClipboard();
                                }catch(InstantiationException | IllegalAccessException e){
                                    // 忽略，按非Clipboard Job处理
                                }
                                if(clipboard){
                                    resultMap.put("paramType", "clipboard");
                                }else{
                                    resultMap.put("paramType", "unsupported");
                                }
                            }
                        }else{
                            resultMap.put("paramType", "unsupported");
                        }

                        // Job结果返回类型按结果类名称返回
                        Class<?> returnType = method.getReturnType();
                        // Primitive and array return types are reported by simple name too, e.g.
                        // "int" or "String[]".
                        if(returnType.equals(void.class)){
                            resultMap.put("returnType", "void");
                        }else {
                            resultMap.put("returnType", returnType.getSimpleName());
                        }
                        return resultMap;
                    }
                }
            }
        }catch(ClassNotFoundException e){
            // Only a missing class is logged; the method then falls through to the empty map, the
            // same result as a class with no public execute method.
            log.warn("获取Job信息异常:" + jobName, e);
        }

        return Collections.EMPTY_MAP;
    }

    /**
     * Fills the four description entries in order from one fresh instance. Any failure, such as a
     * missing method or constructor, stops silently at that point, so the map may hold only the
     * entries gathered before it. paramClipboard is stored as the returned object, not as a
     * string.
     */
    private void collectJobInfo(Class<?> clazz, Map<String, Object> resultMap) {
        try {
            Object obj = clazz.newInstance();
            String methodName = "jobDescription";
            Method method = clazz.getMethod(methodName);
            resultMap.put(methodName, method.invoke(obj));

            methodName = "paramDescription";
            method = clazz.getMethod(methodName);
            resultMap.put(methodName, method.invoke(obj));

            methodName = "returnDescription";
            method = clazz.getMethod(methodName);
            resultMap.put(methodName, method.invoke(obj));

            methodName = "paramClipboard";
            method = clazz.getMethod(methodName);
            resultMap.put(methodName, method.invoke(obj));
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Resolves the class name the same way jobDeclaration does and hands it to invokeJob; a
     * missing class becomes an ERPException that names the resolved class.
     */
    public Object execute(String jobName, String argType, Object argValue) {
        String[] segments = jobName.split("\\.");
        String jobClassName = null;
        if(segments.length == 2){ // just two segments
            jobClassName = String.format("%s%s.jobs.%s", "dravedor.erp.layers.", segments[0], segments[1]);
        }else{ // more segments
            String solutionName = jobName.substring(0, jobName.lastIndexOf(".", jobName.lastIndexOf(".") - 1));
            jobClassName = String.format("%s.layers.%s.jobs.%s", solutionName, segments[segments.length - 2], segments[segments.length - 1]);
        }

        Class jobClasss = null;
        try{
            jobClasss = Thread.currentThread().getContextClassLoader().loadClass(jobClassName);
        }catch(ClassNotFoundException e){
            throw new ERPException(ERPExceptionType.ERROR, String.format("JobClass不存在：%s", jobClassName), e);
        }
        return this.invokeJob(jobClasss, argType, argValue);
    }

    /**
     * 执行Job，根据参数类型调用相应方法
     *
     * @param jobClass Job实现类
     * @param argType 参数类型
     * @param argValue 参数值
     * @return 执行结果
     */
    private Object invokeJob(Class<?> jobClass, String argType, Object argValue){
        // A new instance is created for every call, so an instance keeps no state from one run to
        // the next.
        try {
            Class clsArgType = null;
            // A null argType runs the no-argument execute() and ignores argValue;
            // executeDynamicJob always takes this path.
            if (argType == null) {
                Method method = jobClass.getMethod("execute");
                return method.invoke(jobClass.newInstance());
            } else if ("String".equals(argType)) {
                clsArgType = String.class;
            } else if ("Map".equals(argType)) {
                clsArgType = Map.class;
            } else if("List".equals(argType)){
                clsArgType = List.class;
            }

            Method method = jobClass.getMethod("execute", clsArgType);
            // argValue is passed as given; if its runtime type does not fit the parameter, invoke
            // throws IllegalArgumentException, which is wrapped below.
            return method.invoke(jobClass.newInstance(), argValue);
        }catch(Exception e){
            // An ERPException thrown inside the job arrives wrapped in InvocationTargetException
            // and is unwrapped so callers see the job's own error; any other failure is wrapped
            // with type ERROR.
            if (e instanceof ERPException) {
                throw (ERPException) e;
            } else if (e instanceof InvocationTargetException) {
                if (((InvocationTargetException) e).getTargetException() instanceof ERPException) {
                    throw (ERPException)((InvocationTargetException) e).getTargetException();
                }else{
                    throw new ERPException(ERPExceptionType.ERROR, e);
                }
            } else {
                throw new ERPException(ERPExceptionType.ERROR, "调用远程方法出错: " + e.getMessage(), e);
            }
        }
    }

    /**
     * 查找Job实现类所在包
     *
     * @return Job实现类所在包
     */
    private Set<String> getJobBasePackages(){
        // Walks from the current layer down through getLowerLayer() until the end-of-chain marker,
        // collecting one jobs package for each source-deployed solution, extension or plugin and
        // for qualifying plain layers. The set drops duplicates when several entries resolve to
        // the same package.
        Set<String> basePackages = new HashSet<String>();
        LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        LayerDefination layer = layerDefinationManager.getCurrentLayer();
        while (true) {
            // The app, ext and plg layers contribute per-solution packages; any other layer
            // contributes its own package only when it is "ent" or is deployed as source.
            if("app".equals(layer.getLayerName())){
                List<SolutionDefinition> solutions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions();
                for (SolutionDefinition solutionDefinition : solutions) {
                    if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source) {
                        String solutionName = solutionDefinition.getSolutionName();
                        String basePackage = String.format("%s.layers.%s.jobs", solutionName, "app");
                        basePackages.add(basePackage);
                    }
                }
            }else if("ext".equals(layer.getLayerName())){
                List<SolutionExtensionDefinition> solutionExtensions = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions();
                for (SolutionExtensionDefinition solutionExtensionDefinition : solutionExtensions) {
                    // 当前为ext层时显示所有扩展的Job，否则只显示源码扩展的Job
                    if("ext".equals(layerDefinationManager.getCurrentLayer().getLayerName())
                        || solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Source) {
                        // The package uses the extension's solution name, e.g. solution "sol"
                        // gives "sol.layers.ext.jobs".
                        String solutionName = solutionExtensionDefinition.getSolutionDefinition().getSolutionName();
                        String basePackage = String.format("%s.layers.%s.jobs", solutionName, "ext");
                        basePackages.add(basePackage);
                    }
                }
            }else if("plg".equals(layer.getLayerName())){
                List<SolutionPluginDefinition> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins();
                for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
                    if (solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
                        // Plugin packages are named after the plugin rather than the solution,
                        // e.g. plugin "p1" gives "p1.layers.plg.jobs".
                        String solutionPluginName = solutionPluginDefinition.getName();
                        String basePackage = String.format("%s.layers.%s.jobs", solutionPluginName, "plg");
                        basePackages.add(basePackage);
                    }
                }
            }else if("ent".equals(layer.getLayerName())
                || layer.getDeploymentMode() == LayerDeploymentMode.Source ){
                // 企业层或源码层，获取普通Job
                String basePackage = "dravedor.erp.layers." + layer.getLayerName() + ".jobs";
                basePackages.add(basePackage);
            }

            // 扫描到没有更低的层为止
            if (layer.getLowerLayer().equals("Dravedor_ERP_No_More_Layer")) {
                break;
            }
            // The next lower layer is resolved by name, and the loop body then runs for it as
            // well.
            layer = layerDefinationManager.getLayer(layer.getLowerLayer());
        }

        return basePackages;
    }

    /**
     * Compiles the given source, or takes it from the cache, and runs its no-argument execute() on
     * a new instance.
     */
    public Object executeDynamicJob(String jobCode){
        Class<?> jobClass = compileJobClass(jobCode);
        return invokeJob(jobClass, null, null);
    }

        /**
         * 编译Job实现
         *
         * @return Job类
         */
    private synchronized Class<?> compileJobClass(String jobCode){
        // Blank or whitespace-only code is rejected before any digest or parsing.
        if(StringUtils.isBlank(jobCode)){
            throw new ERPException("动态Job代码不允许为空");
        }
        // The digest covers the trimmed text, so code that differs only in leading or trailing
        // whitespace reuses one cached class, while any inner change is compiled anew.
        final String codeDigest = DigestUtils.md5Hex(jobCode.trim());
        if(classCache.containsKey(codeDigest)){
            // 从缓存中加载
            return classCache.get(codeDigest);
        }

        String jobClassName;
        try {
            //create AST
            ASTParser parser = ASTParser.newParser(AST.JLS8);
            parser.setKind(ASTParser.K_COMPILATION_UNIT);
            parser.setSource(jobCode.toCharArray());
            parser.setResolveBindings(true);
            CompilationUnit compilationUnit = (CompilationUnit) parser.createAST(null);

            List types = compilationUnit.types();
            // Exactly one top-level type is allowed; zero types and several types are rejected
            // with different messages.
            if (types == null || types.isEmpty()) {
                throw new ERPException("Job代码未找打类型定义");
            }
            if (types.size() > 1) {
                throw new ERPException("Job代码错误，仅支持一个Class定义");
            }

            // The cast expects a class or interface declaration; an enum or annotation type fails
            // the cast and is reported by the Throwable catch as a format error.
            TypeDeclaration typeDeclaration = (TypeDeclaration) types.get(0);
            String pacakgeName = compilationUnit.getPackage() != null ? compilationUnit.getPackage().getName().getFullyQualifiedName() : "";
            if(StringUtils.isBlank(pacakgeName)){
                jobClassName = typeDeclaration.getName().getFullyQualifiedName();
            }else {
                jobClassName = pacakgeName + "." + typeDeclaration.getName().getFullyQualifiedName();
            }

            // The name must have the form <namespace>.layers.<layer>.jobs.<Name>, with a namespace
            // that does not start with a digit, a layer of letters and digits only, and a simple
            // name without '$'. E.g. "sol.layers.app.jobs.MyJob" passes and "sol.jobs.MyJob"
            // fails.
            if(!jobClassName.matches("^(?!\\d)[a-zA-Z\\d_$]+(\\.[a-zA-Z\\d_$]+)*\\.layers\\.[a-zA-Z\\d]+\\.jobs\\.[a-zA-Z\\d_]+$")){
                throw new ERPException("Job代码错误，仅支持jobs包文件");
            }
        }catch(Throwable e){
            if(e instanceof ERPException){
                throw e;
            }
            throw new ERPException(ERPExceptionType.ERROR, "Job代码格式错误", e);
        }

        // Same split as in jobs(): ".layers." has 8 characters, so "sol.layers.app.jobs.MyJob"
        // gives namespace "sol" and hostingLayer "app". The regex above ensures that both indexOf
        // calls find a match.
        final String namespace = jobClassName.substring(0, jobClassName.indexOf(".layers."));
        final String hostingLayer = jobClassName.substring(namespace.length() + 8, jobClassName.indexOf(".", namespace.length() + 8));
        GroovyClassLoader groovyClassLoader = null;
        // Each kind of hosting layer picks its parent loader and cache key: the solution loader
        // under "app#<solution>", the plugin loader under "plg#<solution>#<plugin>", the extension
        // loader under "ext#<solution>", and for any other layer the layer class loader keyed by
        // the bare layer name.
        if("app".equals(hostingLayer)){ // 方案
            // 获取应用类加载器
            SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(namespace);
            if(solutionDefinition == null){
                throw new ERPException(String.format("Job所属应用定义不存在：%s", namespace));
            }
            String cacheKey = String.format("%s#%s", "app", solutionDefinition.getSolutionName());
            // One Groovy loader per key is created lazily and reused until the unloading listener
            // evicts it.
            if (classLoaderCache.containsKey(cacheKey)) {
                groovyClassLoader = classLoaderCache.get(cacheKey);
            } else {
                LayerAppClassLoader solutionClassLoader = dravedor.erp.framework.util.ClassUtils.getSolutionClassLoader(solutionDefinition.getSolutionName());
                groovyClassLoader = new GroovyClassLoader(solutionClassLoader);
                classLoaderCache.put(cacheKey, groovyClassLoader);
            }
        }else if("plg".equals(hostingLayer)){ // 插件
            // 获取应用类加载器
            SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(namespace);
            if(solutionPluginDefinition == null){
                throw new ERPException(String.format("Job所属应用插件定义不存在：%s", namespace));
            }
            String cacheKey = String.format("%s#%s#%s", "plg", solutionPluginDefinition.getSolutionName(), solutionPluginDefinition.getName());
            if (classLoaderCache.containsKey(cacheKey)) {
                groovyClassLoader = classLoaderCache.get(cacheKey);
            } else {
                LayerAppClassLoader pluginClassLoader = dravedor.erp.framework.util.ClassUtils.getSolutionPluginClassLoader(solutionPluginDefinition.getName());
                groovyClassLoader = new GroovyClassLoader(pluginClassLoader);
                classLoaderCache.put(cacheKey, groovyClassLoader);
            }
        }else if("ext".equals(hostingLayer)){ // 扩展
            // 获取应用类加载器
            SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(namespace);
            if(solutionExtensionDefinition == null){
                throw new ERPException(String.format("Job所属应用扩展定义不存在：%s", namespace));
            }
            String cacheKey = String.format("%s#%s", "ext", solutionExtensionDefinition.getSolutionName());
            if (classLoaderCache.containsKey(cacheKey)) {
                groovyClassLoader = classLoaderCache.get(cacheKey);
            } else {
                LayerAppClassLoader extensionClassLoader = dravedor.erp.framework.util.ClassUtils.getSolutionExtensionClassLoader(solutionExtensionDefinition.getSolutionName());
                groovyClassLoader = new GroovyClassLoader(extensionClassLoader);
                classLoaderCache.put(cacheKey, groovyClassLoader);
            }
        }else {
            // Any other layer name is looked up directly, and an unknown layer is rejected before
            // a loader is built.
            LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(hostingLayer);
            if(layerDefination == null){
                throw new ERPException(String.format("Job所属层定义不存在：%s", namespace));
            }

            if(classLoaderCache.containsKey(hostingLayer)){
                groovyClassLoader = classLoaderCache.get(hostingLayer);
            }else {
                LayerClassLoader layerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader(hostingLayer);
                groovyClassLoader = new GroovyClassLoader(layerClassLoader);
                classLoaderCache.put(hostingLayer, groovyClassLoader);
            }
        }

        // 加载Job代码
        Class<?> jobClass = groovyClassLoader.parseClass(jobCode);

        // 检查Job类型及execute方法
        if(!DravedorJob.class.isAssignableFrom(jobClass)){
            // Groovy compile errors from parseClass propagate as Groovy throws them; this check
            // rejects classes that are not DravedorJob types.
            throw new ERPException(String.format("动态Job代码错误，必须继承%s", DravedorJob.class.getName()));
        }
        try{
            // getDeclaredMethod requires a no-argument execute declared on the class itself, so
            // one that is only inherited is rejected even though invokeJob's getMethod would find
            // it.
            jobClass.getDeclaredMethod("execute");
        }catch(NoSuchMethodException | SecurityException e){
            throw new ERPException(String.format("动态Job代码错误，未发现%s()方法", "execute"));
        }

        // Only classes that pass both checks are cached; a rejected class is still defined in the
        // Groovy loader, and the same code is compiled again on the next call.
        classCache.put(codeDigest, jobClass);
        return jobClass;
    }
}
