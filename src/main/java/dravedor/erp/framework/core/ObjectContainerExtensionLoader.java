/*
 * Reads extension lists from META-INF resources that a class loader can see, and registers one
 * object of each listed class under each listed interface. Each public entry point picks a loader
 * and a directory. loadExtensions reads the file named after ObjectContainer's fully qualified
 * name in that directory, builds each implementation once, and passes it to registerInstance for
 * every interface on its key. The three listener interfaces add the object to their listener
 * registries; any other interface goes to ObjectContainer. A missing class or a failed
 * construction is logged and skipped for that implementation alone.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.data.DataAreaListener;
import dravedor.erp.framework.data.DataAreaListenerManager;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.gotnode.GOTManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ObjectContainerExtensionLoader
{
	private static Logger log = Logger.getLogger(ObjectContainerExtensionLoader.class);

	public static void loadFrameworkExtensions()
	{
		// Framework and container extensions both use FrameworkManager's loader and differ only in
		// the directory they read.
		loadExtensions(FrameworkManager.class.getClassLoader(), "/dravedor/framework");
	}

	public static void loadERPContainerExtensions()
	{
		loadExtensions(FrameworkManager.class.getClassLoader(), "/dravedor/container");
	}

	public static void loadGOTModelExtensions()
	{
		loadExtensions(GOTManager.class.getClassLoader(), "/dravedor/gotmodel");
	}

	private static void loadExtensions(ClassLoader classLoader, String relativePath)
	{
		Map<String, String> objectMap = readExtensions(ObjectContainer.class, classLoader,
				relativePath);
		for (Map.Entry<String, String> entry : objectMap.entrySet())
		{
			// The value lists implementation classes separated by commas, already merged across
			// all resource files by readExtensions.
			String[] instanceClassArray = entry.getValue().split(",");
			if (instanceClassArray != null)
			{
				for (String instanceClass : instanceClassArray)
				{
					try
					{
						@SuppressWarnings("rawtypes")
						Class clazz = classLoader.loadClass(instanceClass.trim());
						// One object per implementation is shared by every interface on the key,
						// so a key "A,B" registers the same object for both A and B.
						Object instance = clazz.newInstance();

						String[] interfaces = entry.getKey().split(",");
						for (String interfaceName : interfaces)
						{
							if (StringUtils.isNotBlank(interfaceName))
							{
								@SuppressWarnings("rawtypes")
								Class interfaceClass = classLoader.loadClass(interfaceName.trim());
								// Only class lookup and construction errors are caught above, so
								// an ERPException from container validation propagates and ends
								// the whole load.
								registerInstance(interfaceClass, instance);
							}
						}
					}
					catch (ClassNotFoundException e)
					{
						log.warn("ObjectContainer扩展对象注册错误，接口类或实现类不存在", e);
					}
					catch (InstantiationException | IllegalAccessException e)
					{
						log.warn("ObjectContainer扩展对象注册错误，实现类实例化异常", e);
					}
				}
			}
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void registerInstance(Class interfaceClass, Object instance)
	{
		prepareInterface(interfaceClass);

		// Interfaces are compared by identity, so the key name must resolve through classLoader to
		// the same Class object the framework uses.
		if (interfaceClass == DataAreaListener.class)
		{
			if (instance instanceof DataAreaListener)
			{
				ObjectContainer.getInstance(DataAreaListenerManager.class).addListener(
						(DataAreaListener) instance);
			}
			else
			{
				log.warn(String.format("无效的DataAreaListener实现：%s", instance.getClass().getName()));
			}
		}
		else if (interfaceClass == ServerListener.class)
		{
			if (instance instanceof ServerListener)
			{
				ObjectContainer.getInstance(ServerListenerManager.class).addListener(
						(ServerListener) instance);
			}
			else
			{
				log.warn(String.format("无效的ServerListener实现：%s", instance.getClass().getName()));
			}
		}
		else if (interfaceClass == ApplicationListener.class)
		{
			// An object that is not an ApplicationListener is dropped here without a log entry.
			if (instance instanceof ApplicationListener)
			{
				ApplicationEventHelper.addApplicationListener((ApplicationListener) instance);
			}
		}
		else
		{
			// Raw types let a class loaded by name be passed into the generic registration, which
			// still runs its validation.
			ObjectContainer.registerInstance(interfaceClass, instance);
		}
	}

	// 注册前的预处理，目前不做任何操作
	@SuppressWarnings("rawtypes")
	private static void prepareInterface(Class interfaceClass)
	{
	}

	/**
	 * 读取META-INF下定义的扩展实例配置
	 * 
	 * @param interfaceClass
	 *            配置文件名对应的接口类
	 * @param classLoader
	 *            用于查找资源的ClassLoader
	 * @param relativePath
	 *            META-INF下的相对路径，例如 /dravedor/gotmodel
	 * @return 接口名到实现类名的映射
	 */
	@SuppressWarnings("rawtypes")
	private static Map<String, String> readExtensions(Class interfaceClass, ClassLoader classLoader,
			String relativePath)
	{
		// LinkedHashMap keeps keys in first-seen order, so registration follows the order of
		// resource files and lines.
		Map<String, String> extensions = new LinkedHashMap<String, String>();
		try
		{
			if (StringUtils.isBlank(relativePath))
			{
				throw new ERPException("META-INFO relativePath不允许为空");
			}

			// Normalises the path; for example "\dravedor\gotmodel\" becomes "dravedor/gotmodel",
			// giving META-INF/dravedor/gotmodel/ followed by the class name.
			relativePath = relativePath.replace("\\", "/");

			if (relativePath.startsWith("/"))
			{
				relativePath = relativePath.substring(1);
			}
			if (relativePath.endsWith("/"))
			{
				relativePath = relativePath.substring(0, relativePath.length() - 1);
			}

			// getResources returns every matching resource on the loader's path, for example one
			// per jar, and each one is read in turn.
			Enumeration<URL> resources = classLoader.getResources(String.format("META-INF/%s/%s",
					relativePath, interfaceClass.getName()));
			while (resources.hasMoreElements())
			{
				URL url = resources.nextElement();
				try
				{
					try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8")))
					{
						String line = null;
						while ((line = reader.readLine()) != null)
						{
							if (StringUtils.isBlank(line) || line.trim().startsWith("#")
									|| !line.contains("="))
							{
								continue;
							}
							// Only the text before the first '=' and the text between the first
							// and second '=' are used. A failure on any line, such as "key=" with
							// nothing after it, is logged and abandons the rest of that file,
							// while entries already read are kept.
							String[] configurationLine = line.split("=");
							String key = configurationLine[0].trim();
							String value = configurationLine[1].trim();
							String existing = extensions.get(key);
							// A repeated key appends its value, so "I=A" in one file and "I=B" in
							// another give "A,B".
							extensions.put(key, existing == null ? value : existing + "," + value);
						}
					}
				}
				catch (Exception e)
				{
					log.warn(String.format("服务接口扩展解析错误：%s", url.toString()), e);
				}
			}
		}
		catch (IOException e)
		{
			// Only failures from getResources reach here; the blank-path ERPException is not an
			// IOException, so it passes this catch.
			throw new ERPException(String.format("加载服务接口%s扩展错误", interfaceClass.getName()), e);
		}
		return extensions;
	}
}
