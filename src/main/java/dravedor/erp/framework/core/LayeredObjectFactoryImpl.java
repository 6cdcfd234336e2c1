/*
 * Builds instances of layered model classes and, for DravedorClass types, wraps them in a CGLIB
 * subclass whose interceptor weaves solution-plugin advice around each call. When a solution
 * loads, its plugin classes are scanned for before, after and override annotations, and each
 * annotated method is filed under the app-layer method it targets; unloading drops those entries
 * again. The three advice maps are shared by every proxy this factory creates, so advice
 * registered after a proxy exists still applies to its later calls. A call runs in the order:
 * optional transaction begin, before advices, override or entity reference or the original body,
 * after advices, commit.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.annotation.SolutionPluginAspectAfter;
import dravedor.erp.framework.core.plugin.annotation.SolutionPluginAspectBefore;
import dravedor.erp.framework.core.plugin.annotation.SolutionPluginAspectOverride;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.Transactional;
import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.SolutionLoadedEvent;
import dravedor.erp.framework.event.SolutionUnLoadingEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.cls.DravedorClass;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Class;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.ReflectionUtils;

/***
 * 管控建模层对象工厂实现类
 * */
class LayeredObjectFactoryImpl implements LayeredObjectFactory {
    /**
     * Used for the debug note when a referenced entity class fails to load and for the warnings
     * logged whenever a plugin method cannot be woven.
     */
    private static Logger log = Logger.getLogger(LayeredObjectFactoryImpl.class);
    // 插件Class方法拦截指向与插件方法关系映射______前置切面
    private Map<Method, List<Method>> beforeAdvices = new ConcurrentHashMap<>();
    // 插件Class方法拦截指向与插件方法关系映射______后置切面
    private Map<Method, List<Method>> afterAdvices = new ConcurrentHashMap<>();
    // 插件Class方法拦截指向与插件方法关系映射______实现接口重写
    private Map<Method, Method> overrideAdvices = new ConcurrentHashMap<>();

    // Class实体方法拦截器
    class ClassEntityMethodInterceptor implements MethodInterceptor {
        /**
         * Every call on a proxy passes through here; the advice maps are looked up by the exact
         * Method object CGLIB passes, which is the superclass method of the app-layer class.
         */
        @SuppressWarnings({ "rawtypes", "unchecked" })
        public Object intercept(Object obj, java.lang.reflect.Method method, Object[] args, MethodProxy proxy)
                throws Throwable {
            Object result;

            // The transaction begins before any advice runs, so before advices, the body and after
            // advices all share it.
            if (method.isAnnotationPresent(Transactional.class)) {// 启动Transaction事务
                DravedorSession.ttsbegin();
            }

            // Before advices run in the order they were added to the list, which follows the order
            // getDeclaredMethods returned while the plugin was applied.
            if (beforeAdvices.containsKey(method)) {// 存在前置切面插件
                beforeAdvices.get(method).stream().forEach(adviceMethod -> {
                    // 获取插件Advice方法对应插件Class拦截子Class定义对象
                    Class adviceEntityClass = ObjectContainer.getInstance(LayerClassLocator.class)
                            .getLayerClass(adviceMethod.getDeclaringClass().getName());
                    // 获取插件Advice方法对应插件Class拦截子Class定义方法对象
                    Method adviceMethod2 = ReflectionUtils.findMethod(adviceEntityClass,
                            adviceMethod.getName(), adviceMethod.getParameterTypes());
                    // 获取Advice方法对应插件Class拦截子Class定义对象
                    Object adviceEntityObject = null;
                    try {
                        // The advice receiver comes from a static factory on the located layer
                        // class: util() when the advice method carries @Util, otherwise
                        // newInstance(); invoke(null) works because both are static.
                        if (adviceMethod2.isAnnotationPresent(Util.class)) {
                            adviceEntityObject = ReflectionUtils.findMethod(adviceEntityClass, "util").invoke(null);
                        } else {
                            adviceEntityObject = ReflectionUtils.findMethod(adviceEntityClass, "newInstance")
                                    .invoke(null);
                        }
                    } catch (IllegalAccessException | IllegalArgumentException
                            | InvocationTargetException e1) {
                        // Reflection failures while building the receiver are rethrown as
                        // ERPException naming the class, which stops the remaining advices and the
                        // call itself.
                        throw new ERPException(ERPExceptionType.ERROR,
                                String.format("构造Class实体实例对象错误：%s", adviceEntityClass.getName()), e1);
                    }

                    // 调用Adice方法
                    try {
                        // setAccessible lets non-public advice methods run; the advice gets the
                        // same argument array as the intercepted call and its return value is
                        // discarded.
                        adviceMethod2.setAccessible(true);
                        adviceMethod2.invoke(adviceEntityObject, args);
                    } catch (IllegalAccessException
                            | IllegalArgumentException | InvocationTargetException e1) {
                        // A failure inside a before advice aborts the whole intercepted call, so
                        // the body and after advices never run.
                        throw new ERPException(ERPExceptionType.ERROR, e1);
                    }
                });
            }

            // 执行方法
            if (overrideAdvices.containsKey(method)) {
                // 存在接口方法重载插件
                Method adviceMethod = overrideAdvices.get(method);
                // 获取插件Advice方法对应插件Class拦截子Class定义对象
                Class adviceEntityClass = ObjectContainer.getInstance(LayerClassLocator.class)
                        .getLayerClass(adviceMethod.getDeclaringClass().getName());
                // 获取插件Advice方法对应插件Class拦截子Class定义方法对象
                Method adviceMethod2 = ReflectionUtils.findMethod(adviceEntityClass,
                        adviceMethod.getName(), adviceMethod.getParameterTypes());
                // 获取Advice方法对应插件Class拦截子Class定义对象
                Object adviceEntityObject = null;
                // Same receiver lookup as for before advices: @Util on the located advice method
                // selects util(), otherwise newInstance().
                try {
                    if (adviceMethod2.isAnnotationPresent(Util.class)) {
                        adviceEntityObject = ReflectionUtils.findMethod(adviceEntityClass, "util").invoke(null);
                    } else {
                        adviceEntityObject = ReflectionUtils.findMethod(adviceEntityClass, "newInstance")
                                .invoke(null);
                    }
                } catch (IllegalAccessException | IllegalArgumentException
                        | InvocationTargetException e) {
                    // Rethrown with the advice class name so a failed construction is traceable to
                    // the plugin class.
                    throw new ERPException(ERPExceptionType.ERROR,
                            String.format("构造Class实体实例对象错误：%s", adviceEntityClass.getName()), e);
                }

                // 调用Adice方法
                try {
                    // Only one override is stored per join point, so exactly one plugin method
                    // replaces the body.
                    adviceMethod2.setAccessible(true);
                    // The override's return value becomes the call result and the original method
                    // body never runs.
                    result = adviceMethod2.invoke(adviceEntityObject, args);
                } catch (IllegalAccessException | IllegalArgumentException
                        | InvocationTargetException e) {
                    // Exceptions thrown by the override are wrapped, so callers see ERPException
                    // rather than the plugin's own exception type.
                    throw new ERPException(ERPExceptionType.ERROR, e);
                }
            } else if (method.isAnnotationPresent(SolutionMethodReference.class)) {
                // 方法声明指向实体方法
                SolutionMethodReference methodReference = method.getAnnotation(SolutionMethodReference.class);
                // The annotation redirects this call to a method on another modelled entity, named
                // by its entity id.
                String referenceEntityId = methodReference.entityId();
                // The target method name may differ from the intercepted one; parameter types are
                // always taken from the intercepted method.
                String referenceMethodName = methodReference.methodName();
                // A blank name means the target has a method of the same name, e.g. save(...)
                // forwards to the referenced entity's save(...).
                if (StringUtils.isBlank(referenceMethodName)) {
                    referenceMethodName = method.getName();
                }
                // The exact parameter types are needed because findMethod matches by name and
                // signature, so overloads are told apart.
                Class[] parameterTypes = method.getParameterTypes();
                // 获取实体创建元数据
                GOT_Entity referenceEntity = ObjectContainer.getInstance(GOTManager.class)
                        .getEntity(referenceEntityId);
                // 获取实体Class
                Class referenceEntityClass = null;
                // A class that fails to load leaves referenceEntityClass null, which sends the
                // call down the fallback path below instead of failing.
                try {
                    referenceEntityClass = ObjectContainer.getInstance(LayerClassLocator.class)
                            .getLayerClassById(referenceEntityId);
                } catch (Exception e) {
                    // Logged only at debug level because the call still proceeds through the
                    // original body.
                    log.debug(String.format("加载实体【%s】类Class对象错误", referenceEntityId), e);
                }
                // Falls back to the original body when the entity or its class is missing, when
                // the reference points at the method's own entity, or when the entity is neither a
                // Table nor a Class.
                if (referenceEntity == null || referenceEntityClass == null
                        // 不能引用自身指向表方法，这样会死循环_____自身指向方法用普通方式执行
                        || referenceEntityId.equals(GOTHelper.getEntityId(method.getDeclaringClass())) ||
                        (referenceEntity.getEntityType() != EntityType.Table
                                && referenceEntity.getEntityType() != EntityType.Class)) {
                    // 以普通方式调用
                    result = proxy.invokeSuper(obj, args);
                } else {
                    // 获取实体方法
                    Method referenceMethod = ReflectionUtils.findMethod(referenceEntityClass, referenceMethodName,
                            parameterTypes);
                    // Table entities may only be reached through @Util methods; for Class entities
                    // any matching method is used. A Table target without @Util takes the fallback
                    // branch.
                    if (referenceMethod != null && (referenceEntity.getEntityType() != EntityType.Table
                            || referenceMethod.isAnnotationPresent(Util.class))) {
                        // 实体方法存在
                        // 获取指向实体Class实例
                        Object referenceEntityInstance = null;
                        // The choice between util() and newInstance() here follows @Util on the
                        // intercepted method, not on the referenced method.
                        if (method.isAnnotationPresent(Util.class)) {
                            referenceEntityInstance = ReflectionUtils.findMethod(referenceEntityClass, "util")
                                    .invoke(null);
                        } else {
                            referenceEntityInstance = ReflectionUtils.findMethod(referenceEntityClass, "newInstance")
                                    .invoke(null);
                        }
                        // The referenced method gets the caller's arguments unchanged, and its
                        // result is converted so records leave as maps.
                        result = referenceMethod.invoke(referenceEntityInstance, args);
                        // 尝试转换记录
                        result = castRecords(result);
                    } else {
                        // 实体方法不存在_____以普通方式调用
                        result = proxy.invokeSuper(obj, args);
                    }
                }
            } else {
                // No override and no entity reference: the original superclass implementation runs
                // through the CGLIB proxy.
                result = proxy.invokeSuper(obj, args);
            }
            // After advices receive the original arguments, not the call result, and cannot change
            // what is returned.
            if (afterAdvices.containsKey(method)) {
                // 存在后置切面插件
                afterAdvices.get(method).stream().forEach(adviceMethod -> {
                    // 获取插件Advice方法对应插件Class拦截子Class定义对象
                    Class adviceEntityClass = ObjectContainer.getInstance(LayerClassLocator.class)
                            .getLayerClass(adviceMethod.getDeclaringClass().getName());
                    // 获取插件Advice方法对应插件Class拦截子Class定义方法对象
                    Method adviceMethod2 = ReflectionUtils.findMethod(adviceEntityClass,
                            adviceMethod.getName(), adviceMethod.getParameterTypes());
                    // 获取Advice方法对应插件Class拦截子Class定义对象
                    Object adviceEntityObject = null;
                    // Same receiver lookup as before advices; each after advice gets its own
                    // receiver built per call.
                    try {
                        if (adviceMethod2.isAnnotationPresent(Util.class)) {
                            adviceEntityObject = ReflectionUtils.findMethod(adviceEntityClass, "util").invoke(null);
                        } else {
                            adviceEntityObject = ReflectionUtils.findMethod(adviceEntityClass, "newInstance")
                                    .invoke(null);
                        }
                    } catch (IllegalAccessException | IllegalArgumentException
                            | InvocationTargetException e1) {
                        // A failure here happens after the body already ran, so its effects are
                        // not undone by this method.
                        throw new ERPException(ERPExceptionType.ERROR,
                                String.format("构造Class实体实例对象错误：%s", adviceEntityClass.getName()), e1);
                    }

                    // 调用Adice方法
                    try {
                        // Return values of after advices are ignored, like those of before
                        // advices.
                        adviceMethod2.setAccessible(true);
                        adviceMethod2.invoke(adviceEntityObject, args);
                    } catch (IllegalAccessException
                            | IllegalArgumentException | InvocationTargetException e1) {
                        // Wrapping here also skips the commit below, because the exception leaves
                        // the method before it.
                        throw new ERPException(ERPExceptionType.ERROR, e1);
                    }
                });
            }

            // The commit is reached only when the body and all advices finished without throwing.
            if (method.isAnnotationPresent(Transactional.class)) {// 提交Transaction事务
                DravedorSession.ttscommit();
            }

            // The result is either the override's, the referenced entity method's (records
            // converted), or the original body's.
            return result;
        }

        /**
         * A single DravedorRecord becomes its map form; in a List each DravedorRecord element is
         * swapped for its map in place, so the caller's list itself is changed and returned.
         * Example: [record, "x"] becomes [map, "x"]. Anything else is returned untouched.
         */
        private Object castRecords(Object t) {
            Object result = t;
            if (t instanceof DravedorRecord) {
                result = ((DravedorRecord) t).castToMap();
            } else if (t instanceof List) {
                // ListIterator.set replaces the current element without a second list, which needs
                // a list whose iterator supports set.
                ListIterator it = ((List) t).listIterator();
                while (it.hasNext()) {
                    Object t2 = it.next();
                    if (t2 instanceof DravedorRecord) {
                        Map record = ((DravedorRecord) t2).castToMap();
                        it.set(record);
                    }
                }
            }

            return result;
        }
    }

    /**
     * Registers two listeners so plugin advice is attached when a solution loads and dropped when
     * it unloads; each listener casts the incoming event to its own type and passes on the
     * solution name.
     */
    public LayeredObjectFactoryImpl() {
        // 注册解决方案加载事件
        ApplicationEventHelper.addApplicationListener(new ApplicationListener() {
            // Delegates to the outer factory's apply step with the loaded solution's name.
            public void handleSolutionLoaded(SolutionLoadedEvent event) {
                applySolutionPlugins(event.getSolutinName());
            }

            @Override
            public void onApplicationEvent(ApplicationEvent event) {
                // The event is cast to SolutionLoadedEvent before its solution name is read.
                this.handleSolutionLoaded((SolutionLoadedEvent) event);
            }
        });
        // 注册解决方案卸载事件
        ApplicationEventHelper.addApplicationListener(new ApplicationListener() {
            // Delegates to the outer factory's removal step for the unloading solution.
            public void handleSolutionUnLoading(SolutionUnLoadingEvent event) {
                removeSolutionPlugins(event.getSolutinName());
            }

            @Override
            public void onApplicationEvent(ApplicationEvent event) {
                // The event is cast to SolutionUnLoadingEvent before its solution name is read.
                this.handleSolutionUnLoading((SolutionUnLoadingEvent) event);
            }
        });
    }

    /**
     * For each plugin of the solution, finds its plg-layer Class entities, loads their Java
     * classes through the plugin's class loader and files each annotated method under the
     * app-layer method it targets.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void applySolutionPlugins(String solutionName) {
        // 获取解决方案所有插件
        List<SolutionPluginDefinition> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
                .getSolutionPlugins(solutionName);
        // An empty plugin list simply registers nothing.
        for (SolutionPluginDefinition pluginDefinition : solutionPlugins) {
            // 获取插件所有Class实体，plg层_____所有方法加载执行
            List<GOT_Entity> pluginClassEntitys = ObjectContainer.getInstance(GOTManager.class)
                    .getEntitys(EntityType.Class)
                    .stream()
                    .filter(entity -> {
                        // The id prefix before its last dot must equal the plugin name; e.g. id
                        // "pluginA.Order" matches plugin "pluginA".
                        if ("plg".equals(entity.getCreatedLayer()) &&
                                entity.getId().substring(0, entity.getId().lastIndexOf("."))
                                        .equals(pluginDefinition.getName())) {
                            return true;
                        }
                        return false;
                    })
                    .collect(Collectors.toList());
            // Each matching entity is resolved to a Java class by naming convention rather than by
            // a stored class reference.
            for (GOT_Entity classEntity : pluginClassEntitys) {
                // For plugin "pluginA" and entity name "x.Order" this builds
                // "pluginA.layers.plg.classes.Order".
                String pluginClassName = String.format("%s.layers.%s.classes.%s", pluginDefinition.getName(), "plg",
                        classEntity.getName().substring(classEntity.getName().lastIndexOf(".") + 1));
                // The plugin's own class loader is used, so plugin classes are resolved separately
                // from the app layer.
                LayerAppClassLoader pluginClassLoader = ClassUtils
                        .getSolutionPluginClassLoader(pluginDefinition.getName());
                Class pluginClass = null;
                try {
                    // 加载插件Java Class
                    pluginClass = pluginClassLoader.loadClass(pluginClassName);
                } catch (ClassNotFoundException e) {
                    // A missing class only skips this entity; the other entities and plugins are
                    // still processed.
                    log.warn(String.format("%s插件Class实体对应Java类不存在", pluginDefinition.getName()));
                    continue;
                }
                // 获取方法列表
                java.lang.reflect.Method[] methods = pluginClass.getDeclaredMethods();
                // Only methods declared directly on the plugin class are scanned; inherited ones
                // are ignored.
                for (java.lang.reflect.Method method : methods) {
                    // One method may carry several of the three annotations and is then registered
                    // in each matching map.
                    if (method.isAnnotationPresent(SolutionPluginAspectBefore.class)) {
                        SolutionPluginAspectBefore aspectBefore = method
                                .getAnnotation(SolutionPluginAspectBefore.class);
                        // 在前置切面织入_____解析切入点
                        Method joinPointMethod = this.resolveAspectJoinPoint((GOT_Class) classEntity,
                                method, aspectBefore.entityClass(), aspectBefore.methodName());
                        // A null join point means resolution already logged a warning, so the
                        // method is simply not woven.
                        if (joinPointMethod != null) {
                            // The list is created on first use; later plugin methods for the same
                            // join point are appended behind it.
                            if (!beforeAdvices.containsKey(joinPointMethod)) {
                                beforeAdvices.put(joinPointMethod, new ArrayList<>());
                            }
                            beforeAdvices.get(joinPointMethod).add(method);
                        }
                    }

                    if (method.isAnnotationPresent(SolutionPluginAspectAfter.class)) {
                        SolutionPluginAspectAfter aspectAfter = method.getAnnotation(SolutionPluginAspectAfter.class);
                        // 在后置切面织入_____解析切入点
                        Method joinPointMethod = this.resolveAspectJoinPoint((GOT_Class) classEntity,
                                method, aspectAfter.entityClass(), aspectAfter.methodName());
                        // Same list handling as for before advices, keyed by the resolved
                        // app-layer method.
                        if (joinPointMethod != null) {
                            if (!afterAdvices.containsKey(joinPointMethod)) {
                                afterAdvices.put(joinPointMethod, new ArrayList<>());
                            }
                            afterAdvices.get(joinPointMethod).add(method);
                        }
                    }

                    // Overrides replace the body, so only one per join point is kept.
                    if (method.isAnnotationPresent(SolutionPluginAspectOverride.class)) {
                        SolutionPluginAspectOverride override = method.getAnnotation(SolutionPluginAspectOverride.class);
                        // 重写方法织入_____解析切入点
                        Method joinPointMethod = this.resolveAspectJoinPoint((GOT_Class) classEntity,
                                method, override.entityClass(), override.methodName());
                        // The resolved method must be declared exactly by the annotation's
                        // entityClass, not merely inherited from it.
                        if (joinPointMethod != null && joinPointMethod.getDeclaringClass() == override.entityClass()) {
                            // The first override registered for a join point wins; later ones are
                            // silently ignored.
                            if (!overrideAdvices.containsKey(joinPointMethod)) {
                                overrideAdvices.put(joinPointMethod, method);
                            }
                        }
                    }
                }
            }
        }
    }

    // 移除解决方案对应插件
    private synchronized void removeSolutionPlugins(String solutionName) {
        // 移除加载前置切面插件
        Iterator<Map.Entry<Method, List<Method>>> aspectBeforeIterator = beforeAdvices.entrySet().iterator();
        // Entries are matched by the class loader of the join point's declaring class, i.e. the
        // app-layer class of the solution.
        while (aspectBeforeIterator.hasNext()) {
            Map.Entry<Method, List<Method>> entry = aspectBeforeIterator.next();
            // Join points whose declaring class was not loaded by a LayerAppClassLoader are never
            // removed here.
            ClassLoader classLoader = entry.getKey().getDeclaringClass().getClassLoader();
            // Every advice attached to a matching join point goes with it, whichever plugin
            // registered it.
            if (classLoader instanceof LayerAppClassLoader && ((LayerAppClassLoader) classLoader).getSolutionName().equals(solutionName)) {
                aspectBeforeIterator.remove();
            }
        }
        // 移除加载后置切面插件
        aspectBeforeIterator = afterAdvices.entrySet().iterator();
        // Same removal rule applied to the after-advice map.
        while (aspectBeforeIterator.hasNext()) {
            Map.Entry<Method, List<Method>> entry = aspectBeforeIterator.next();
            ClassLoader classLoader = entry.getKey().getDeclaringClass().getClassLoader();
            if (classLoader instanceof LayerAppClassLoader && ((LayerAppClassLoader) classLoader).getSolutionName().equals(solutionName)) {
                aspectBeforeIterator.remove();
            }
        }
        // 移除加载重载切面插件
        Iterator<Map.Entry<Method, Method>> aspectOverrideIterator = overrideAdvices.entrySet().iterator();
        // Same removal rule applied to the override map.
        while (aspectOverrideIterator.hasNext()) {
            Map.Entry<Method, Method> entry = aspectOverrideIterator.next();
            ClassLoader classLoader = entry.getKey().getDeclaringClass().getClassLoader();
            if (classLoader instanceof LayerAppClassLoader && ((LayerAppClassLoader) classLoader).getSolutionName().equals(solutionName)) {
                aspectOverrideIterator.remove();
            }
        }
    }

    // 解析切面切入点
    private Method resolveAspectJoinPoint(GOT_Class classEntity, Method method,
                                          Class<? extends DravedorClass> entityClass, String methodName) {
        // 获取插件描述定义
        SolutionPluginDefinition pluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
                .getSolutionPlugin(classEntity.getId().substring(0, classEntity.getId().lastIndexOf(".")));
        // 获取对应插件Class实体指向应用专属层实体Class_____以便于获取对应应用拦截Class_____开始解析
        String solutionEntityId = GOTHelper.getEntityId(entityClass);
        // A blank entity id for the annotation's class means there is nothing to weave into, so
        // the method is skipped.
        if (StringUtils.isBlank(solutionEntityId)) {
            log.warn(
                    String.format("应用【%s】插件【%s】Class【%s】方法【%s】织入无效，entityClass关联实体【%s】不存在",
                            pluginDefinition.getSolutionName(), pluginDefinition.getName(), classEntity.getName(),
                            method.getName(), entityClass.getName()));
            return null;
        }
        // The entity id must also exist in the model tree as a Class node.
        GOT_Class solutionEntity = ObjectContainer.getInstance(GOTManager.class).getClass(solutionEntityId);
        // Returning null tells the caller not to register this advice.
        if (solutionEntity == null) {
            log.warn(
                    String.format("应用【%s】插件【%s】Class【%s】方法【%s】织入无效，对应应用Class实体节点【%s】不存在",
                            pluginDefinition.getSolutionName(), pluginDefinition.getName(), classEntity.getName(),
                            method.getName(), solutionEntityId));
            return null;
        }
        // 应用层实体定义_____并且属于同应用
        if (!"app".equals(solutionEntity.getCreatedLayer()) || !pluginDefinition.getSolutionName()
                .equals(solutionEntity.getName().substring(0, solutionEntity.getName().lastIndexOf(".")))) {
            // Only app-layer entities whose name prefix equals the plugin's solution are accepted,
            // e.g. "sol.Order" for solution "sol".
            log.warn(String.format("应用【%s】插件【%s】Class【%s】方法【%s】织入无效，仅支持对所属应用Class实体节点切入",
                    pluginDefinition.getSolutionName(), pluginDefinition.getName(), classEntity.getName(),
                    method.getName()));
            return null;
        }
        // 获取应用层实体类名称
        String solutionClassName = String.format("%s.layers.%s.classes.%s", pluginDefinition.getSolutionName(), "app",
                solutionEntity.getName().substring(solutionEntity.getName().lastIndexOf(".") + 1));
        // The app class is loaded by the solution class loader, whose solution name is what
        // removal later matches on.
        try {
            // 加载应用层实体Class
            Class solutionEntityClass = ClassUtils.getSolutionClassLoader(pluginDefinition.getSolutionName())
                    .loadClass(solutionClassName);
            // 获取应用层实体Class方法
            Method solutionMethod = ReflectionUtils.findMethod(solutionEntityClass, methodName,
                    method.getParameterTypes());
            // The target is looked up by the annotation's method name with the plugin method's
            // parameter types, so signatures must line up exactly.
            if (solutionMethod == null) {
                log.warn(String.format("应用【%s】插件【%s】Class【%s】方法【%s】织入无效，对应应用Class实体节点方法不存在",
                        pluginDefinition.getSolutionName(), pluginDefinition.getName(), classEntity.getName(),
                        method.getName(), solutionEntityId));
                return null;
            }

            // This Method object becomes the map key that the interceptor later compares against.
            return solutionMethod;
        } catch (ClassNotFoundException e) {
            // A missing app-layer Java class is reported the same way as a missing method: warn
            // and skip.
            log.warn(String.format("应用【%s】插件【%s】Class【%s】方法【%s】织入无效，对应应用Class实体节点Java类不存在",
                    pluginDefinition.getSolutionName(), pluginDefinition.getName(), classEntity.getName(),
                    method.getName(), solutionEntityId));
            return null;
        }
    }

    /**
     * Produces an instance for any LayeredObject type; only DravedorClass types get the
     * intercepting proxy.
     */
    @Override
    public Object createObject(Class<?> modelClass) {
        // 判断是否为建模层次实体Class类
        if (!LayeredObject.class.isAssignableFrom(modelClass)) {
            // Rejected before anything is created, so no partially built object escapes.
            throw new IllegalArgumentException(String.format("%s不是层控制实体类，无法初始化", modelClass));
        }

        // Plain layered objects below take no plugin advice or entity references.
        if (DravedorClass.class.isAssignableFrom(modelClass)) {
            // DravedorClass类进行逻辑拦截
            Enhancer enhancer = new Enhancer();
            // The proxy subclasses the model class, so final classes or final methods cannot be
            // intercepted.
            enhancer.setSuperclass(modelClass);
            // Defining the proxy in the model class's loader keeps it in the same layer that
            // loaded the model class.
            enhancer.setClassLoader(modelClass.getClassLoader());
            // Each proxy gets a new interceptor, but all of them read the factory's shared advice
            // maps.
            enhancer.setCallback(new ClassEntityMethodInterceptor());
            // create() calls the superclass no-argument constructor.
            return enhancer.create();
        } else {
            try {
                // Requires an accessible no-argument constructor.
                return modelClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                // Construction failures are wrapped with the class name into ERPException.
                throw new ERPException(ERPExceptionType.ERROR, String.format("%s实例化错误", modelClass.getName()), e);
            }
        }
    }
}
