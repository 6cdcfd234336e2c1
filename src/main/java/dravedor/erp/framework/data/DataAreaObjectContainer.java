/*
 * Keeps per-data-area objects and values in static maps. Registration records a
 * base-to-implementation type pair and then builds one implementation instance for every data area
 * that DataAreaManager knows. Each instance goes into ObjectContainer under that area's name.
 * Lookups and the package-level put/remove/get all resolve the current data area from
 * DataAreaManager and reject a disabled area before touching state. Every non-private method is
 * static synchronized, so calls that touch the maps through them are serialized on the class lock.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.LayeredObject;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * 用以存储多账套对象实例的容器类
 *
 */
public class DataAreaObjectContainer {

	// 存储多账套变量值<账套名,<变量名,值>>
	private static Map<String, Map<String, Object>> dataAreaValues = new HashMap<>();

	// 存储多账套管理对象的映射关系，Key为接口，Value为实现类<接口父类，实现类>
	private static Map<Class<?>, Class<?>> multiDataAreaImpls = new HashMap<>();

	private static Logger log = Logger.getLogger(DataAreaObjectContainer.class);

	/**
	 * 注册多账套管理的对象，在每个账套下各注册一个实现类实例
	 * 
	 * @param baseType 接口或父类
	 * @param implType 实现类
	 */
	public static synchronized <T, I extends T> void registerMultiDataAreaObjects(Class<T> baseType,
			Class<I> implType) {

		log.debug(String.format("注册托管的多账套管理对象，接口为：%s，实现类为：%s", baseType.getName(), implType.getName()));

		// Both sides are checked, so a LayeredObject subtype is rejected whether it is the base or
		// the implementation type, before anything is recorded.
		if (LayeredObject.class.isAssignableFrom(baseType)) {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("%s是受层控制的模型类，不能注册为待托管的多账套管理对象！", baseType.getSimpleName()));
		}

		if (LayeredObject.class.isAssignableFrom(implType)) {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("%s是受层控制的模型类，不能注册为待托管的多账套管理对象！", implType.getSimpleName()));
		}

		// Registering the same baseType again replaces the implementation type recorded for it.
		multiDataAreaImpls.put(baseType, implType);

		Collection<DataArea> dataAreas = ObjectContainer.getInstance(DataAreaManager.class).getDataAreas();
		try {
			// Any exception is wrapped in an ERPException, and instances already registered for
			// earlier data areas in this loop are not removed.
			for (DataArea dataArea : dataAreas) {
				// The switcher is looked up by a fixed key, and the start/end calls bracket the
				// instance creation for each area.
				ObjectContainer
						.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF")
						.startUsingDataArea(dataArea.getName());
				// newInstance needs an accessible no-argument constructor on implType.
				ObjectContainer.registerInstance(baseType, dataArea.getName(),
						implType.newInstance());
				ObjectContainer
						.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF")
						.endUsingDataArea(dataArea.getName());
			}
		} catch (Exception e) {
			throw new ERPException("注册多账套托管对象时出现错误：", e);
		}
	}

	/**
	 * 获取当前账套下托管的多账套对象
	 * 
	 * @param cls 对象类型
	 * @return 当前账套下的实例，不存在时为null
	 */
	@SuppressWarnings("unchecked")
	public static synchronized <T> T getCurrentDataAreaInstance(Class<T> cls) {
		String currentDataArea = ObjectContainer.getInstance(DataAreaManager.class).getCurrentDataArea();

		// A null current area skips the enabled check, and the lookup below then uses null as the
		// instance name.
		checkDataAreaEnabled(currentDataArea);

		// Null when nothing was registered under this type for the current area; that case is only
		// logged at debug level.
		Object instance = ObjectContainer.getInstance(cls, currentDataArea);
		if (instance == null) {
			log.debug(String.format("获取账套实例null，className=%s, name=%s", cls.getName(), currentDataArea));
		}
		return (T) instance;
	}

	static synchronized void put(String key, Object value) {
		String currentDataArea = ObjectContainer.getInstance(DataAreaManager.class).getCurrentDataArea();

		checkDataAreaEnabled(currentDataArea);

		Map<String, Object> map = dataAreaValues.get(currentDataArea);
		// The per-area map is created on the first put for that area, and an existing key is
		// overwritten.
		if (map == null) {
			map = new HashMap<>();
			dataAreaValues.put(currentDataArea, map);
		}
		map.put(key, value);
	}

	static synchronized void remove(String key) {
		String currentDataArea = ObjectContainer.getInstance(DataAreaManager.class).getCurrentDataArea();

		checkDataAreaEnabled(currentDataArea);

		Map<String, Object> map = dataAreaValues.get(currentDataArea);
		if (map != null) {
			map.remove(key);
		}
	}

	static synchronized Object get(String key) {
		String currentDataArea = ObjectContainer.getInstance(DataAreaManager.class).getCurrentDataArea();

		checkDataAreaEnabled(currentDataArea);

		Map<String, Object> map = dataAreaValues.get(currentDataArea);
		// A null result means either no value was ever stored for this area, the key is absent, or
		// null was stored.
		if (map == null) {
			return null;
		}
		return map.get(key);
	}

	static synchronized Map<Class<?>, Class<?>> getMultiDataAreaImpls() {
		return multiDataAreaImpls;
	}

	/**
	 * 检查当前账套的管理状态必须为启用
	 *
	 * @param dataArea 账套名
	 */
	private static void checkDataAreaEnabled(String dataArea) {
		// The area returned by getDataArea is dereferenced directly; only the Disabled status
		// blocks an operation.
		if (dataArea != null && ObjectContainer.getInstance(DataAreaManager.class).getDataArea(dataArea)
				.getMgtStatus() == DataAreaMgtStatus.Disabled) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("%s账套当前已处于禁用状态，无法再进行相关操作！", dataArea));
		}
	}

}
