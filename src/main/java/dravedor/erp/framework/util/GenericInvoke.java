/*
 * Builds and runs reflective calls on a generated Class or Table entity that belongs to a solution
 * or solution plugin. A static factory fixes the namespace, entity type and entity name and checks
 * that the namespace exists. obtainMethodInvoker then creates an inner MethodInvoker bound to that
 * instance, whose append methods collect parameter types and values in call order. invoke finds
 * the GOT entity and derives its class name from the namespace, the modifying layer and the entity
 * name. It loads the class through that layer's loader, finds the method by name and collected
 * types, and gets a target object from a static util() or newInstance() method. It then calls the
 * method and turns DravedorRecord results into maps.
 */
package dravedor.erp.framework.util;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.Util;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

import org.springframework.util.ReflectionUtils;

/**
 * 反射调用方法工具类，多例
 */
@Deprecated
public final class GenericInvoke {
    /**
     * 名字空间ID
     */
    private String namespaceId;

    /**
     * 实体类型
     */
    private EntityType entityType;

    /**
     * 实体名称
     */
    private String entityName;

    /**
     * 构造函数
     * @param namespaceId
     */
    private GenericInvoke(String namespaceId,EntityType entityType,String entityName){
        this.namespaceId = namespaceId;
        this.entityType = entityType;
        this.entityName = entityName;
        // The namespace must name either a solution or a solution plugin; otherwise construction
        // throws, so no instance exists for an unknown namespace.
        if (!ObjectContainer.getInstance(SolutionDefinitionManager.class).solutionExists(namespaceId) &&
                !ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).solutionPluginExists(namespaceId)){
            throw new ERPException(ERPExceptionType.ERROR,String.format("应用或插件%s未找到",namespaceId));
        }
    }

    /**
     * 获取class方法调用者
     * @param namespaceId
     * @param classesName
     * @return
     */
    public static GenericInvoke getClassesInvoker(String namespaceId,String classesName){
        // Targets entities of type Class; the name is later combined with the namespace, e.g.
        // "sales" and "Order" give the GOT key "sales.Order".
        return new GenericInvoke(namespaceId,EntityType.Class,classesName);
    }

    /**
     * 获取表方法调用者
     * @param namespaceId
     * @param tableName
     * @return
     */
    public static GenericInvoke getTableInvoker(String namespaceId,String tableName){
        // Targets entities of type Table; lookup and class naming work as for Class, but under a
        // "tables" package.
        return new GenericInvoke(namespaceId,EntityType.Table,tableName);
    }


    /**
     * 方法调用者
     */
    public class MethodInvoker{

        /**
         * 方法名
         */
        private String methodName;


        /**
         * 方法参数类型
         */
        private List<Class<?>> parameterTypes;

        /**
         * 方法参数值
         */
        private List<Object> parameterValues;



        /**
         * 构造函数
         * @param methodName
         */
        MethodInvoker(String methodName){
            // Both lists start empty and grow together, so index i of parameterTypes always
            // describes index i of parameterValues.
            this.methodName = methodName;
            this.parameterTypes = new ArrayList<>();
            this.parameterValues = new ArrayList<>();
        }

        /**
         * A Class value is stored as is under the declared type Class.
         */
        public MethodInvoker appendClassParameter(Class<?> value){
            return this.appendParameter(Class.class,value);
        }

        public MethodInvoker appendClassParameter(String className){
            // A String value is turned into a Class by the resolution in appendParameter(Class,
            // Object).
            return this.appendParameter(Class.class,className);
        }

        public MethodInvoker appendStringParameter(String value){
            return this.appendParameter(String.class,value);
        }

        public MethodInvoker appendBooleanParameter(boolean value){
            // Primitive and wrapper overloads record different declared types.
            // ReflectionUtils.findMethod compares declared types exactly, so
            // appendBooleanParameter(true) matches m(boolean) but not m(Boolean).
            return this.appendParameter(boolean.class,value);
        }

        public MethodInvoker appendBooleanParameter(Boolean value){
            return this.appendParameter(Boolean.class,value);
        }

        public MethodInvoker appendLongParameter(long value){
            return this.appendParameter(long.class,value);
        }

        public MethodInvoker appendLongParameter(Long value){
            return this.appendParameter(Long.class,value);
        }

        public MethodInvoker appendIntParameter(int value){
            return this.appendParameter(int.class,value);
        }

        public MethodInvoker appendIntParameter(Integer value){
            return this.appendParameter(Integer.class,value);
        }

        /**
         * 添加方法参数
         * @param parameterType
         * @param parameterValue
         * @return
         */
        public MethodInvoker appendParameter(String parameterType,Object parameterValue){
            Objects.requireNonNull(parameterType,"方法参数类型不允许为空");
            Class<?> parameterClass ;
            // Each supported type is accepted by qualified name, simple name or, for the three
            // primitives, the keyword: "java.lang.Long" and "Long" give Long.class, while "long"
            // gives long.class.
            if (Long.class.getName().equals(parameterType) ||
                    Long.class.getSimpleName().equals(parameterType) ||
                    "long".equals(parameterType)){
                parameterClass = "long".equals(parameterType) ? long.class : Long.class;
            } else if (Integer.class.getName().equals(parameterType) ||
                    Integer.class.getSimpleName().equals(parameterType) ||
                    "int".equals(parameterType)){
                parameterClass = "int".equals(parameterType) ? int.class : Integer.class;
            } else if (Boolean.class.getName().equals(parameterType) ||
                    Boolean.class.getSimpleName().equals(parameterType) ||
                    "boolean".equals(parameterType)){
                parameterClass = "boolean".equals(parameterType) ? boolean.class : Boolean.class;
            } else if (Date.class.getName().equals(parameterType) ||
                    Date.class.getSimpleName().equals(parameterType)){
                // Date and Time are the java.sql types, so "Date" means java.sql.Date, not
                // java.util.Date.
                parameterClass = Date.class;
            } else if (Time.class.getName().equals(parameterType) ||
                    Time.class.getSimpleName().equals(parameterType)){
                parameterClass = Time.class;
            } else if (String.class.getName().equals(parameterType) ||
                    String.class.getSimpleName().equals(parameterType)){
                parameterClass = String.class;
            } else if (Class.class.getName().equals(parameterType) ||
                    Class.class.getSimpleName().equals(parameterType)){
                parameterClass = Class.class;
            } else {
                // Any other type name, including other fully qualified classes, is rejected.
                throw new ERPException(String.format("GenericInvoke调用方法参数类型不支持：%s",parameterType));
            }
            return this.appendParameter(parameterClass,parameterValue);
        }

        /**
         * 添加方法参数
         * @param parameterType
         * @param parameterValue
         * @return
         */
        public MethodInvoker appendParameter(Class<?> parameterType,Object parameterValue){
            Objects.requireNonNull(parameterType,"方法参数类型不允许为空");
            // Only a String value declared as Class is resolved; every other value is stored
            // unchanged.
            if (parameterType == Class.class && parameterValue instanceof String){
                String valueText = (String)parameterValue;
                try{
                    if (valueText.startsWith(".")){
                        // A leading dot selects the locator form ".TYPE.pkg.Name": the text
                        // between the first and second dot goes to LayerClassType.valueOf and the
                        // rest to LayerClassLocator. The text must contain a second dot, and TYPE
                        // must be an enum constant name.
                        LayerClassType classType = LayerClassType.valueOf(valueText.substring(1,valueText.indexOf(".",1)));
                        String className = valueText.substring(valueText.indexOf(".",1) + 1);
                        parameterValue = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(classType,className);
                    } else {
                        // Without a leading dot, the name is loaded through the current layer's
                        // loader.
                        parameterValue = ClassUtils.loadClass(valueText);
                    }
                } catch (ClassNotFoundException e){
                    // parameterValue still holds the original text here, so the message reports
                    // the name that was asked for.
                    throw new ERPException(String.format("调用%s应用%s方法参数类型%s不存在",
                            GenericInvoke.this.namespaceId,this.methodName,parameterValue));
                }
            }
            // The declared type is recorded, not the value's runtime class, so null values are
            // allowed and still match by type.
            this.parameterTypes.add(parameterType);
            this.parameterValues.add(parameterValue);
            // Returning this lets append calls be chained before invoke.
            return this;
        }

        /**
         * 执行调用
         */
        public Object invoke(){
            // The entity key is the namespace and entity name joined by a dot.
            final GOT_Entity entity = ObjectContainer.getInstance(GOTManager.class)
                    .getEntityByName(GenericInvoke.this.entityType,GenericInvoke.this.namespaceId + "." + GenericInvoke.this.entityName);
            if (entity == null){
                throw new ERPException(ERPExceptionType.ERROR,String.format("GOT实体【%s  %s】未找到",GenericInvoke.this.entityType,GenericInvoke.this.namespaceId + "." + GenericInvoke.this.entityName));
            }
            // 获取class名
            final String entityClassName;
            if (GenericInvoke.this.entityType == EntityType.Class){
                // An entity created in "plg" and modified in "ext" gets the plugin's owning
                // solution name as the package prefix, not the plugin namespace.
                if ("plg".equals(entity.getCreatedLayer()) &&
                        "ext".equals(entity.getModifiedLayer())){
                    // 方案插件类
                    SolutionPluginDefinition pluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
                            .getSolutionPlugin(GenericInvoke.this.namespaceId);
                    entityClassName = String.format("%s.layers.%s.classes.%s", pluginDefinition.getSolutionName(),
                            entity.getModifiedLayer(), GenericInvoke.this.entityName);
                } else {
                    // E.g. namespace "sales", modified layer "ext" and entity "Order" give
                    // "sales.layers.ext.classes.Order".
                    entityClassName = String.format("%s.layers.%s.classes.%s", GenericInvoke.this.namespaceId,
                            entity.getModifiedLayer(), GenericInvoke.this.entityName);
                }
            } else if (GenericInvoke.this.entityType == EntityType.Table){
                if ("plg".equals(entity.getCreatedLayer()) &&
                        "ext".equals(entity.getModifiedLayer())){
                    // 方案插件类
                    SolutionPluginDefinition pluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
                            .getSolutionPlugin(GenericInvoke.this.namespaceId);
                    // Same derivation as for classes, with "tables" as the package segment.
                    entityClassName = String.format("%s.layers.%s.tables.%s", pluginDefinition.getSolutionName(),
                            entity.getModifiedLayer(), GenericInvoke.this.entityName);
                } else {
                    entityClassName = String.format("%s.layers.%s.tables.%s", GenericInvoke.this.namespaceId,
                            entity.getModifiedLayer(), GenericInvoke.this.entityName);
                }
            } else {
                // Only Class and Table entities are supported.
                throw new ERPException(ERPExceptionType.ERROR,String.format("%s类型节点暂不支持泛化调用",GenericInvoke.this.entityType));
            }
            // 获取类加载器
            final LayerClassLoader classLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader(entity.getModifiedLayer());
            try {
                final Class<?> entityClass = classLoader.loadClass(entityClassName);
                final Method targetMethod;
                try{
                    // 反射查找目标方法
                    if (this.parameterTypes == null || this.parameterTypes.isEmpty()){
                        targetMethod = ReflectionUtils.findMethod(entityClass,this.methodName);
                    } else {
                        // The collected declared types must equal the method's parameter types
                        // exactly and in order.
                        targetMethod = ReflectionUtils.findMethod(entityClass,this.methodName,this.parameterTypes.toArray(new Class<?>[this.parameterTypes.size()]));
                    }
                    // If no method matched, findMethod returns null and this call fails. The catch
                    // below wraps that failure, which also lets non-public methods be called.
                    targetMethod.setAccessible(true);
                } catch (Exception e){
                    // An ERPException is rethrown as is; any other failure is wrapped at ERROR
                    // level.
                    if (e instanceof ERPException){
                        throw (ERPException) e;
                    }
                    throw new ERPException(ERPExceptionType.ERROR,e);
                }
                // 生成方法调用对象实体
                final Object entityInstance;
                try {
                    // A method annotated with @Util runs on the object returned by a static
                    // no-argument util(); any other method runs on the object from a static
                    // no-argument newInstance(). Both are called with a null receiver, so they
                    // must be static.
                    if (targetMethod.isAnnotationPresent(Util.class)){
                        // util实例化
                        final Method utilMethod = entityClass.getMethod("util",(Class<?>[]) null);
                        entityInstance = utilMethod.invoke(null);
                    } else {
                        // 实体类
                        final Method newInstanceMethod = entityClass.getMethod("newInstance",(Class<?>[]) null);
                        entityInstance = newInstanceMethod.invoke(null);
                    }
                } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
                        | InvocationTargetException e) {
                    throw new ERPException(ERPExceptionType.ERROR,String.format("构造应用【%s %s %s】实例异常",
                            GenericInvoke.this.namespaceId, GenericInvoke.this.entityType, GenericInvoke.this.entityName),e);
                }
                // 构造调用参数
                final Object[] args = buildArguments(targetMethod, parameterValues);
                // An exception thrown by the target method arrives wrapped in
                // InvocationTargetException and is handled by the catch below.
                final Object result = targetMethod.invoke(entityInstance,args);
                // 自动转换记录类GongqiRecord为Map
                return this.castRecordsToMaps(result);
            } catch (ClassNotFoundException e) {
                throw new ERPException(ERPExceptionType.ERROR,String.format("应用【%s %s %s】实体类不存在",
                        GenericInvoke.this.namespaceId,GenericInvoke.this.entityType,GenericInvoke.this.entityName),e);
            } catch (IllegalAccessException | IllegalArgumentException |InvocationTargetException
                    | SecurityException e) {
                // For InvocationTargetException the cause is the target's own exception, so an
                // ERPException thrown by the called method reaches the caller unchanged. Other
                // failures are wrapped.
                if (e.getCause() != null && e.getCause() instanceof ERPException){
                    // 业务异常，透传
                    throw (ERPException)e.getCause();
                }
                throw new ERPException(ERPExceptionType.ERROR,e);
            }
        }

        /**
         * 构造方法参数
         * @param method
         * @param parameterValues
         * @return
         */
        private Object[] buildArguments(Method method,List<Object> parameterValues){
            final Class<?>[] parameterTypes = method.getParameterTypes();
            // No declared parameters and no values give null arguments, which Method.invoke
            // accepts for a zero-argument method.
            if ((parameterTypes == null || parameterTypes.length == 0) && (parameterValues == null || parameterValues.size() == 0)){
                return null;
            }
            Object[] args = new Object[parameterValues.size()];
            // The count must match exactly: a method declaring two parameters with one appended
            // value fails here with the method name in the message.
            if (parameterTypes == null && parameterValues != null && parameterValues.size() > 0 ||
                    parameterValues == null && parameterTypes != null && parameterTypes.length > 0 ||
                    (parameterTypes != null && parameterValues != null && parameterTypes.length != parameterValues.size())){
                throw new ERPException(ERPExceptionType.ERROR,String.format("应用【%s %s %s】调用方法【%s】参数数量错误",
                        GenericInvoke.this.namespaceId,GenericInvoke.this.entityType,GenericInvoke.this.entityName,method.getName()));
            }
            // 数量正确，按顺序填充参数
            for (int i = 0; i < parameterTypes.length; i++) {
                final Class<?> parameterType = parameterTypes[i];
                Object value = parameterValues.get(i);
                if (DravedorRecord.class.isAssignableFrom(parameterType) && value instanceof Map){
                    // Map参数暂不转换为GongqiRecord
                }
                // Values are passed in the order they were appended, without conversion.
                args[i] = value;
            }
            return args;
        }

        /**
         * 转换返回类型
         * 将GongqiRecord转换成为Map
         * 支持GongqiRecord集合转换
         *
         * @param value
         * @return
         */
        private Object castRecordsToMaps(Object value){
            // Values that are neither a record nor a List, including null, are returned unchanged.
            Object result = value;
            // 记录转map
            if (value instanceof DravedorRecord){
                // A single record is replaced by the map that castToMap returns.
                result = ((DravedorRecord) value).castToMap();
            } else if (value instanceof List){
                // 集合转换
                for (ListIterator<Object> it = ((List<Object>)value).listIterator(); it.hasNext(); ) {
                    Object o = it.next();
                    if (o instanceof DravedorRecord){
                        Map recordMap = ((DravedorRecord) o).castToMap();
                        // Records in a List are replaced in place through the iterator, so the
                        // caller's list object is changed and returned: [record, "x"] becomes
                        // [map, "x"]. This needs a list that supports set.
                        it.set(recordMap);
                    }
                }
            }
            return result;
        }
    }

    /**
     * 获取方法调用者
     * @return
     */
    public MethodInvoker obtainMethodInvoker(String methodName){
        // Each call creates an invoker with empty parameter lists, bound to this instance's
        // namespace, type and entity name.
        return new MethodInvoker(methodName);
    }
}
