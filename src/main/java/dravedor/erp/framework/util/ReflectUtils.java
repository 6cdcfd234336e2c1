/*
 * Extends Spring's ReflectionUtils in three ways: field lookup, field reads and method calls that
 * first make the member accessible, and per-class caches of public getters and setters for
 * DravedorRecord subclasses. The getter and setter lookups fill their cache for a record's class
 * on first use, as a map from method name to Method. They then turn the field name into a method
 * name and look that name up in the map. Both caches are shared static state, and clearCache
 * empties them so the next lookup rebuilds from reflection.
 */
package dravedor.erp.framework.util;

import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.util.ConcurrentReferenceHashMap;
import org.springframework.util.ReflectionUtils;

/**
 * Title: ReflectUtils
 * Description: 反射功能拓展
 */
public abstract class ReflectUtils extends ReflectionUtils {

    /**
     *  findField方法，可查找父类属性
     */
    public static Field findField(Class<?> clazz, String name) {
        // Spring's lookup walks up the superclass chain, so inherited fields are found too.
        return ReflectionUtils.findField(clazz, name);
    }

    /**
     *  获取字段值
     */
    public static Object getFieldValue(Class<?> clazz, String name, Object target) {
        Field field = ReflectionUtils.findField(clazz, name);
        // Private fields must be made accessible before getField reads them from the target.
        ReflectionUtils.makeAccessible(field);
        return ReflectionUtils.getField(field, target);
    }

    /**
     *  执行方法
     */
    public static Object invokeMethod(Class<?> clazz, String name, Class<?>[] paramTypes, Object target,
            Object[] args) {
        // findMethod matches the exact parameter types across the class hierarchy, and
        // makeAccessible allows non-public methods to be invoked.
        Method method = findMethod(clazz, name, paramTypes);
        makeAccessible(method);
        return invokeMethod(method, target, args);
    }

    /**
     * Record 中Getter方法缓存
     */
    private static final Map<Class<?>, Map<String, Method>> getterCache = new ConcurrentReferenceHashMap<>(256);

    /**
     * 获取Record的Getter方法
     * @param record 实例类
     * @param fieldName 字段名称，传入字段名称(带.)时，方法名为get{namespace中.全部转换为_}${字段}
     */
    public static Method getRecordGetterMethod(DravedorRecord record, String fieldName) {
        // A null record yields null rather than an exception; fieldName is not checked, and a null
        // one fails at contains below.
        if (record == null) {
            return null;
        }

        // The check happens outside the lock and is not repeated inside it, so two threads can
        // both build the map, and the later put overwrites the earlier one.
        if (!getterCache.containsKey(record.getClass())) {
            synchronized (getterCache) {
                // getMethods returns public methods, inherited ones included, so getClass also
                // passes the filter and is stored under the key "getClass".
                Map<String, Method> getterMethods = Arrays
                        .stream(record.getClass().getMethods())
                        .filter(method -> {
                            if (!Modifier.isPublic(method.getModifiers())) {
                                return false;
                            }
                            if (Modifier.isStatic(method.getModifiers())) {
                                return false;
                            }
                            if (method.getReturnType() == void.class) {
                                return false;
                            }
                            if (!method.getName().startsWith("get")) {
                                return false;
                            }
                            if (method.getParameterTypes() != null && method.getParameterTypes().length > 0) {
                                return false;
                            }
                            if (method.getParameterCount() != 0) {
                                return false;
                            }
                            return true;
                        })
                        .collect(Collectors.toMap(Method::getName, method -> method));
                // ConcurrentReferenceHashMap uses soft references by default, so an entry may be
                // dropped under memory pressure and rebuilt on a later call.
                getterCache.put(record.getClass(), getterMethods);
            }
        }
        String javaFieldName = fieldName;
        // Only the last dot splits the name: "order.line.amount" gives namespace "order.line" and
        // simple name "amount", so javaFieldName becomes "order_line$amount"; a name without a dot
        // is used unchanged.
        if (fieldName.contains(".")) {
            String namespace = fieldName.substring(0, fieldName.lastIndexOf("."));
            String simpleName = fieldName.substring(fieldName.lastIndexOf(".") + 1);
            javaFieldName = namespace.replace(".", "_") + "$" + simpleName;
        }
        // Returns null when no cached getter has exactly this name, because the lookup is an
        // exact, case-sensitive key match.
        return getterCache.get(record.getClass()).get("get" + StringHelper.upperFirst(javaFieldName));
    }
    /**
     * Record 中Setter方法缓存
     */
    private static final Map<Class<?>, Map<String, Method>> setterCache = new ConcurrentReferenceHashMap<>(256);
    /**
     * 获取Record的Setter方法
     * @param record 实例类
     * @param fieldName 字段名称，传入字段名称(带.)时，方法名为set{namespace中.全部转换为_}${字段}
     */
    public static Method getRecordSetterMethod(DravedorRecord record, String fieldName) {
        if (record == null) {
            return null;
        }

        // Same unlocked check-then-build pattern as the getter cache, kept separately in
        // setterCache.
        if (!setterCache.containsKey(record.getClass())) {
            synchronized (setterCache) {
                // Keeps non-static void methods named "set…" that take exactly one parameter; the
                // array check rejects zero parameters and the count check rejects more than one.
                Map<String, Method> setterMethods = Arrays
                        .stream(record.getClass().getMethods())
                        .filter(method -> {
                            if (!Modifier.isPublic(method.getModifiers())) {
                                return false;
                            }
                            if (Modifier.isStatic(method.getModifiers())) {
                                return false;
                            }
                            if (method.getReturnType() != void.class) {
                                return false;
                            }
                            if (!method.getName().startsWith("set")) {
                                return false;
                            }
                            if (method.getParameterTypes() == null || method.getParameterTypes().length == 0) {
                                return false;
                            }
                            if (method.getParameterCount() != 1) {
                                return false;
                            }
                            return true;
                        })
                        .collect(Collectors.toMap(Method::getName, method -> method));
                setterCache.put(record.getClass(), setterMethods);
            }
        }
        String javaFieldName = fieldName;
        if (fieldName.contains(".")) {
            String namespace = fieldName.substring(0, fieldName.lastIndexOf("."));
            String simpleName = fieldName.substring(fieldName.lastIndexOf(".") + 1);
            // Same translation as for getters: "a.b.c" becomes "a_b$c", and the key is "set" plus
            // StringHelper.upperFirst of that.
            javaFieldName = namespace.replace(".", "_") + "$" + simpleName;
        }
        // Null when the class has no matching one-argument void setter.
        return setterCache.get(record.getClass()).get("set" + StringHelper.upperFirst(javaFieldName));
    }

    /**
     *  清理缓存
     */
    public static void clearCache() {
        // Later lookups rebuild each class's map from reflection.
        getterCache.clear();
        setterCache.clear();
    }
}
