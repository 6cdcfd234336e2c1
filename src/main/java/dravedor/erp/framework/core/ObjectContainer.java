/*
 * Keeps three process-wide static registries: one object per type, objects keyed by type and then
 * by name, and base types mapped to implementation classes for building fresh objects. Every
 * registration first goes through validateRegistration, which checks that the object fits the
 * type. For objects loaded by a LayerAppClassLoader, it also refuses to replace an existing entry
 * under a framework-loaded type, or under a type from a layer whose level is below 4. Layered
 * lookups ask the registered LayerClassLocator which class to use for a base type, then either
 * build a new object or cache one as a named instance. The two clear methods empty everything, or
 * only the entries tied to one class loader, and both need the key constant.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 全局对象容器：管理接口单例、按名称注册的命名实例以及接口到实现类型的映射。
 */
public final class ObjectContainer
{
	/**
	 * Both clear methods compare their argument to this value with equals; any other value,
	 * including null, makes them throw instead of clearing.
	 */
	static final String clearKey = "6F9619FF-8B86-D011-B42D-00C04FC964FF";
	private static Logger log = Logger.getLogger(ObjectContainer.class);

	/**
	 * Unnamed objects, at most one per key type; registering again under the same type replaces
	 * the earlier object.
	 */
	private static Map<Class<?>, Object> instances = new HashMap<Class<?>, Object>();
	/**
	 * Named objects. The inner map is created on the first registration for a type and stays in
	 * place even after removals or loader clearing empty it.
	 */
	private static Map<Class<?>, Map<String, Object>> namedInstances = new HashMap<Class<?>, Map<String, Object>>();
	/**
	 * Base type to implementation class, read by newInstance, which builds a new object from the
	 * class on every call.
	 */
	private static Map<Class<?>, Class<?>> implTypes = new HashMap<Class<?>, Class<?>>();

	/**
	 * 注册已有的实例
	 * 
	 * @param <T>
	 *            接口类型
	 * @param <I>
	 *            实例类型
	 * @param c
	 *            实例类型的抽象类或接口
	 * @param instance
	 *            将要注册的接口实例
	 */
	public static <T, I extends T> void registerInstance(Class<T> c, I instance)
	{
		// Validation runs before the put, so a rejected object leaves any earlier registration
		// untouched.
		validateRegistration(c, null, instance);

		log.debug("调用ObjectContainer.registerInstance: 接口类型为" + c.getName() + "，实例为"
				+ instance.getClass().getName());

		instances.put(c, instance);
	}

	/**
	 * 注册已有的实例
	 * 
	 * @param <T>
	 *            接口类型
	 * @param <I>
	 *            实例类型
	 * @param c
	 *            实例类型的抽象类或接口
	 * @param name
	 *            给定的命名实例名称
	 * @param instance
	 *            将要注册的接口实例
	 */
	public static <T, I extends T> void registerInstance(Class<T> c, String name, I instance)
	{
		validateRegistration(c, name, instance);

		// registerObject runs the same validation again against the same state, so the second
		// check gives the same result.
		registerObject(c, name, instance);
	}

	/**
	 * 注册已有的对象实例
	 * 
	 * @param c
	 *            对象类型的抽象类或接口
	 * @param name
	 *            给定的命名实例名称
	 * @param instance
	 *            将要注册的对象实例
	 */
	public static void registerObject(Class<?> c, String name, Object instance)
	{
		validateRegistration(c, name, instance);

		log.debug("调用ObjectContainer.registerInstance: 接口类型为" + c.getName() + "，对象名称为" + name + "，实例为"
				+ instance.getClass().getName());

		if (!namedInstances.containsKey(c))
		{
			namedInstances.put(c, new HashMap<String, Object>());
		}

		// The same type and name pair overwrites the earlier object.
		namedInstances.get(c).put(name, instance);

	}

	/**
	 * Both c and instance must be non-null, because their classes are read here. The overwrite
	 * rules below apply only when the object's class came from a LayerAppClassLoader, whose parent
	 * is cast to LayerClassLoader; objects from any other loader pass once they fit the type. The
	 * checks rely on ClassLoaderManager and LayerDefinationManager being registered as unnamed
	 * objects.
	 */
	private static void validateRegistration(Class<?> c, String name, Object instance)
	{
		if (!c.isAssignableFrom(instance.getClass()))
		{
			throw new ERPException(ERPExceptionType.WARN, String.format("%s并不是%s接口（或基类）的子类对象，不能注册为待托管的管理对象！", c.getSimpleName(), instance
					.getClass().getSimpleName()));
		}
		else if (instance.getClass().getClassLoader() instanceof LayerAppClassLoader)
		{
			LayerAppClassLoader valueClassLoader = (LayerAppClassLoader) instance.getClass()
					.getClassLoader();
			LayerClassLoader valueLayerClassLoader = (LayerClassLoader) valueClassLoader.getParent();
			// A framework-loaded key type accepts a layered app object only when nothing is
			// registered yet under the same key, meaning the unnamed slot or the same name.
			if (c.getClassLoader() == getInstance(ClassLoaderManager.class)
					.getFrameworkClassLoader())
			{
				if ((name == null && null != getInstance(c))
						|| (name != null && null != getInstance(c, name)))
				{
					throw new ERPException(ERPExceptionType.ERROR, String.format("【%s】层【%s】应用不允许覆盖Framework接口实例:%s",
							valueLayerClassLoader.getLayerName(), valueClassLoader.getAppName(),
							instance.getClass().getName()));
				}
			}
			else if (c.getClassLoader() instanceof LayerClassLoader)
			{
				LayerClassLoader keyClassLoader = (LayerClassLoader) c.getClassLoader();
				// For a key type from a layer at level 2, for example, an app object may add the
				// first entry but may not replace an existing one. Key types from layers at level
				// 4 or higher can be overwritten.
				if (getInstance(LayerDefinationManager.class).getLayerLevel(
						keyClassLoader.getLayerName()) < 4
						&& ((name == null && null != getInstance(c)) || (name != null && null != getInstance(
								c, name))))
				{
					throw new ERPException(ERPExceptionType.ERROR, String.format("【%s】层【%s】应用不允许注册或覆盖下层接口实例:%s",
							valueLayerClassLoader.getLayerName(), valueClassLoader.getAppName(),
							instance.getClass().getName()));
				}
			}
		}
	}

	/**
	 * 移除容器中某个接口的实例
	 * 
	 * @param <T>
	 *            接口类型
	 * @param c
	 *            移除的接口类型
	 */
	public static <T> void removeInstance(Class<T> c)
	{
		log.debug("调用ObjectContainer.removeInstance: 接口类型为" + c.getName());

		// A missing key is ignored. Only the unnamed map is touched, so named objects of the same
		// type stay.
		if (instances.containsKey(c))
		{
			instances.remove(c);
		}
	}

	/**
	 * Removes one named object and ignores a missing type or name. The inner map stays even if it
	 * becomes empty.
	 */
	public static void removeInstance(Class<?> c, String name)
	{
		log.debug("调用ObjectContainer.removeInstance: 接口类型为" + c.getName() + "，对象名称为" + name);

		if (namedInstances.containsKey(c))
		{
			Map<String, Object> namedObjectsMap = namedInstances.get(c);
			if (namedObjectsMap.containsKey(name))
			{
				namedObjectsMap.remove(name);
			}
		}
	}

	/**
	 * 获取某个接口类型最终注册的实例
	 * 
	 * @param c
	 *            接口类型
	 * @return 某个接口类型的实例，未注册时为null
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getInstance(Class<T> c)
	{
		// The unchecked cast holds because every registration path checked that the object is
		// assignable to its key type.
		return (T) instances.get(c);
	}

	@SuppressWarnings("unchecked")
	public static <T> T getInstance(Class<T> c, String name)
	{
		// Returns null both when the type has no named map and when the name is absent from it.
		if (namedInstances.containsKey(c))
		{
			return (T) namedInstances.get(c).get(name);
		}
		return null;
	}

	/**
	 * 注册接口和接口具体实现的类型，主要为普通对象而用
	 * 
	 * @param <T>
	 *            接口类型
	 * @param <I>
	 *            实现的类型
	 * @param baseType
	 *            接口类型
	 * @param implType
	 *            实现的类型
	 */
	public static <T, I extends T> void registerType(Class<T> baseType, Class<I> implType)
	{
		log.debug("调用ObjectContainer.registerType: 基类类型为" + baseType.getName() + "，实现类类型为"
				+ implType.getName());

		// No type or loader checks run here; a later call for the same base type replaces the
		// mapping.
		implTypes.put(baseType, implType);
	}

	/**
	 * 获取已经注册过的接口类型的一个新的实例，与getInstance不同的是获取的是新的实例
	 * 
	 * @param <T>
	 *            接口类型
	 * @param c
	 *            接口类型
	 * @return 接口类型的一个新的实例
	 */
	public static <T> T newInstance(Class<T> c)
	{
		log.debug("调用ObjectContainer.newInstance: 接口类型为" + c.getName());

		if (implTypes.containsKey(c))
		{
			try
			{
				@SuppressWarnings("unchecked")
				Class<T> implType = (Class<T>) implTypes.get(c);
				// Needs an accessible no-argument constructor. Any failure, including one thrown
				// from the constructor, is wrapped in an ERPException that keeps the cause.
				return implType.newInstance();
			}
			catch (Exception e)
			{
				throw new ERPException("为基类" + c.getName() + "构造实例失败：" + e.getMessage(), e);
			}
		}
		else
		{
			throw new ERPException(ERPExceptionType.WARN, "没有为基类" + c.getName()
					+ "注册实现类，无法构造实例。");
		}
	}

	/**
	 * 按层定位控制类的最高层实现，并构造一个新的实例
	 * 
	 * @param c
	 *            层控制类
	 * @return 层实现类的新实例
	 */
	@SuppressWarnings("unchecked")
	public static <T> T newLayeredInstance(Class<T> c)
	{
		log.debug("调用ObjectContainer.newLayeredInstance: 接口类型为" + c.getName());

		try
		{
			// The class to build is looked up by c's fully qualified name through the registered
			// LayerClassLocator.
			Class<?> layerClass = getInstance(LayerClassLocator.class).getLayerClass(c.getName());

			if (!c.isAssignableFrom(layerClass))
			{
				throw new ERPException(ERPExceptionType.WARN, String.format(
						"类%s无法转换为底层的类%s，缺少合法的继承关系！", layerClass.getName(), c.getSimpleName(),
						c.getName()));
			}
			Object instance = null;
			// LayeredObject subclasses are built by the registered LayeredObjectFactory; any other
			// class is built through its no-argument constructor.
			if (LayeredObject.class.isAssignableFrom(layerClass))
			{
				instance = getInstance(LayeredObjectFactory.class).createObject(layerClass);
			}
			else
			{
				instance = layerClass.newInstance();
			}

			if (instance instanceof DravedorRecord)
			{
				// 记录对象需要打开字段格式
				DravedorRecord dravedorRecord = (DravedorRecord) instance;
				dravedorRecord.doOpenFieldFormat();
			}

			return (T) instance;
		}
		catch (Exception e)
		{
			// ERPExceptions, such as the inheritance check above, are rethrown unchanged; any
			// other failure is wrapped with the base class name.
			if (e instanceof ERPException)
			{
				throw (ERPException) e;
			}
			else
			{
				throw new ERPException("为层控制类" + c.getName() + "构造实例失败：" + e.getMessage(), e);
			}
		}
	}

	/**
	 * 获取层控制类的单例，按层实现类的名称缓存为命名实例
	 * 
	 * @param <T>
	 *            层控制类类型
	 * @param c
	 *            层控制类
	 * @return 层实现类的单例
	 */
	public static <T> T getLayeredInstance(Class<T> c)
	{
		// The cache key is the resolved class name. If the locator later resolves c to a different
		// class, a second object is built and cached beside the first.
		Class<?> layerClass = getInstance(LayerClassLocator.class).getLayerClass(c.getName());
		String layerClassName = layerClass.getName();

		T instance = getInstance(c, layerClassName);
		if (instance == null)
		{
			instance = newLayeredInstance(c);
			// Stored as a named object under c, so later calls return this same object until it is
			// removed or cleared.
			registerInstance(c, layerClassName, instance);
		}

		return instance;
	}

	/**
	 * 清理容器中的全部对象，需提供正确的密钥
	 * 
	 * @param secretKey
	 *            清理密钥
	 */
	public static void clear(String secretKey)
	{
		if (ObjectContainer.clearKey.equals(secretKey))
		{
			log.debug("Clear ObjectContainer", new Exception("非异常信息，用于跟踪执行堆栈"));
			// All three registries are emptied here, framework entries included, unlike the
			// loader-scoped clear.
			implTypes.clear();
			instances.clear();
			namedInstances.clear();
		}
		else
		{
			throw new ERPException("二次开发代码不允许执行ObjectContainer容器对象操清理操作");
		}
	}

	/**
	 * 用于清理某个ClassLoader下的相关对象
	 * 
	 * @param classLoader
	 *            要清理的ClassLoader
	 * @param secretKey
	 *            清理密钥
	 */
	public static void clear(ClassLoader classLoader, String secretKey)
	{
		// A null loader returns before the key is checked, so a wrong key with a null loader does
		// not throw.
		if (classLoader == null)
		{
			return;
		}

		if (ObjectContainer.clearKey.equals(secretKey))
		{
			log.debug("Clear ObjectContainer", new Exception("非异常信息，用于跟踪执行堆栈"));

			// 第一步，实现类绑定类
			Iterator<Map.Entry<Class<?>, Class<?>>> classMapIterator = implTypes.entrySet().iterator();
			while (classMapIterator.hasNext())
			{
				Map.Entry<Class<?>, Class<?>> entry = classMapIterator.next();
				// A binding is dropped when either its base type or its implementation was loaded
				// by classLoader or by a loader beneath it.
				if (isChildLoaderOf(entry.getKey().getClassLoader(), classLoader)
						|| isChildLoaderOf(entry.getValue().getClassLoader(), classLoader))
				{
					classMapIterator.remove();
				}
			}

			// 第二步，单接口的对象实例对
			Iterator<Map.Entry<Class<?>, Object>> instanceMapIterator = instances.entrySet().iterator();
			while (instanceMapIterator.hasNext())
			{
				Map.Entry<Class<?>, Object> entry = instanceMapIterator.next();
				// Here the object's own class decides, together with the key type.
				if (isChildLoaderOf(entry.getKey().getClassLoader(), classLoader)
						|| isChildLoaderOf(entry.getValue().getClass().getClassLoader(), classLoader))
				{
					instanceMapIterator.remove();
				}
			}

			// 第三步，命名的管理对象实例对
			Iterator<Map.Entry<Class<?>, Map<String, Object>>> namedInstanceMapIterator = namedInstances
					.entrySet().iterator();
			while (namedInstanceMapIterator.hasNext())
			{
				Map.Entry<Class<?>, Map<String, Object>> entry = namedInstanceMapIterator.next();
				// A key type from the cleared loader drops the whole inner map. Otherwise each
				// named object is checked by its own class's loader, and the inner map is kept
				// even if it ends up empty.
				if (isChildLoaderOf(entry.getKey().getClassLoader(), classLoader))
				{
					namedInstanceMapIterator.remove();
				}
				else
				{
					Iterator<Map.Entry<String, Object>> objValueIterator = entry.getValue().entrySet()
							.iterator();
					while (objValueIterator.hasNext())
					{
						Map.Entry<String, Object> objValueEntry = objValueIterator.next();
						if (isChildLoaderOf(objValueEntry.getValue().getClass().getClassLoader(),
								classLoader))
						{
							objValueIterator.remove();
						}
					}
				}
			}
		}
		else
		{
			throw new ERPException("二次开发代码不允许执行ObjectContainer容器对象操清理操作");
		}
	}

	/**
	 * True when candidate is parent, or when parent appears on candidate's getParent chain; for
	 * example, a candidate whose parent is P gives true after one step. Null loaders, such as
	 * those of bootstrap classes, and the framework loader itself always give false, so
	 * framework-loaded entries survive even when parent is that loader.
	 */
	private static boolean isChildLoaderOf(ClassLoader candidate, ClassLoader parent)
	{
		if (candidate == null || parent == null)
		{
			return false;
		}

		// 默认的框架类型资源，是不能清除的
		if (candidate == (ClassLoader) getInstance(ClassLoaderManager.class).getFrameworkClassLoader())
		{
			return false;
		}

		if (candidate == parent)
		{
			return true;
		}

		ClassLoader classLoaderToCheck = candidate;
		while (classLoaderToCheck != null)
		{
			// The chain is stepped before each comparison; reaching the top, where getParent is
			// null, ends the loop with false.
			classLoaderToCheck = classLoaderToCheck.getParent();
			if (classLoaderToCheck == parent)
			{
				return true;
			}
		}
		return false;
	}
}
