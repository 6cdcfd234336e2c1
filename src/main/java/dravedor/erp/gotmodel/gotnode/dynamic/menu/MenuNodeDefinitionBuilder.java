/*
 * Fluent builder that checks the target menu, works out the owning solution from the call stack,
 * and creates a definition of the subclass's type argument T. Callers then set label, location,
 * other properties and a replaced item before register hands the definition to MenuRegistry. Every
 * setter changes the single definition created in the constructor and returns this cast to R, so R
 * is expected to be the concrete builder type. The constructor throws unless it is reached from a
 * Solution class loaded in the app layer or a SolutionPlugin class loaded in the plg layer.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.menu;

import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPlugin;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.Solution;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Menu;
import dravedor.erp.gotmodel.gotnode.dynamic.GOTProperty;
import dravedor.erp.gotmodel.gotnode.dynamic.MenuRegistry;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

abstract class MenuNodeDefinitionBuilder<T extends BaseMenuNodeDefinition, R> {

	private final static Logger logger = Logger.getLogger(MenuNodeDefinitionBuilder.class);

	protected String menuId;

	protected T menuNodeDefinition;

	/**
	 * 构造函数
	 * @param menuId
	 * @param menuNodeName
	 * @throws IllegalArgumentException
	 */
	protected MenuNodeDefinitionBuilder(String menuId, String menuNodeName) {
		// Checks run in order: a blank menuId, an unknown menu, a wrong layer, a blank node name,
		// then a duplicate name. Each failure throws before any definition is built.
		if (StringUtils.isBlank(menuId)) {
			throw new NullPointerException("MenuId不允许为空");
		}

		// 检测menuId是否确实存在
		GOT_Menu menuEntity = ObjectContainer.getInstance(GOTManager.class).getMenu(menuId);
		if (menuEntity == null) {
			throw new IllegalArgumentException(String.format("无效的MenuId：%s", menuId));
		}
		// The menu's created layer must report level 4; the error message names it the app layer.
		if (ObjectContainer.getInstance(LayerDefinationManager.class)
				.getLayerLevel(menuEntity.getCreatedLayer()) != 4) {
			throw new IllegalArgumentException(
					String.format("目标Menu【%s】非%s层实体，不允许动态注入菜单项", menuId, "app"));
		}

		if (StringUtils.isBlank(menuNodeName)) {
			throw new NullPointerException("MenuNode名称不允许为空");
		}

		// 检测menuNode名称是否存在
		GOT_Menu.MenuNode menuNode = menuEntity.getMenuNodeByName(menuNodeName);
		// Node names must be unique within one menu, since the name also feeds the generated ID.
		if (menuNode != null) {
			throw new IllegalArgumentException(
					String.format("无效的菜单项名称%s，Menu【%s】已存在重复名称的菜单项", menuNodeName, menuId));
		}

		// 找出调用堆栈中，首个为应用主类（Solution或SolutionPlugin继承类）的Class对象
		// 迭代调用堆栈，先确定出应用包名称
		String solutionName = null;
		// The stack is captured from a fresh Exception and walked from the innermost frame
		// outward; the first qualifying frame wins.
		StackTraceElement[] invokerStackTrace = (new Exception()).getStackTrace();
		for (StackTraceElement stackTraceElement : invokerStackTrace) {
			// Only frames whose class name ends in "." plus the source file's base name are kept.
			// For example, a.b.Foo from Foo.java passes, while the nested class a.b.Foo$1 is
			// skipped.
			if (!stackTraceElement.getClassName()
					.endsWith("." + FilenameUtils.getBaseName(stackTraceElement.getFileName()))) {
				continue;
			}

			try {
				Class clazz = ClassUtils.loadClass(stackTraceElement.getClassName());
				// A plugin class only counts when its app class loader's parent is a
				// LayerClassLoader for the plg layer.
				if (SolutionPlugin.class.isAssignableFrom(clazz)
						&& clazz.getClassLoader() instanceof LayerAppClassLoader) {
					LayerAppClassLoader appClassLoader = (LayerAppClassLoader) clazz.getClassLoader();
					if (appClassLoader.getParent() instanceof LayerClassLoader) {
						LayerClassLoader layerClassLoader = (LayerClassLoader) appClassLoader.getParent();
						if ("plg".equals(layerClassLoader.getLayerName())) {
							String solutionPluginName = appClassLoader.getAppName();
							SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
									.getInstance(SolutionPluginDefinitionManager.class)
									.getSolutionPlugin(solutionPluginName);
							// A plugin's node is attributed to the solution that owns the plugin,
							// not to the plugin's own name.
							solutionName = solutionPluginDefinition.getSolutionName();
							break;
						}
					}
				} else if (Solution.class.isAssignableFrom(clazz)) {
					if (clazz.getClassLoader() instanceof LayerAppClassLoader) {
						LayerAppClassLoader appClassLoader = (LayerAppClassLoader) clazz.getClassLoader();
						if (appClassLoader.getParent() instanceof LayerClassLoader) {
							LayerClassLoader layerClassLoader = (LayerClassLoader) appClassLoader.getParent();
							if ("app".equals(layerClassLoader.getLayerName())) {
								solutionName = appClassLoader.getAppName();
								break;
							}
						}
					}
				}
			} catch (ClassNotFoundException e) {
				// A class that cannot be loaded is only logged at debug level, and the walk moves
				// on to the next frame.
				logger.debug(String.format("加载%s类错误", stackTraceElement.getClassName()), e);
			}
		}
		if (solutionName == null) {
			throw new ERPException(ERPExceptionType.ERROR, "菜单项注入时机错误，仅支持应用插件初始化时进行注入");
		}

		// 通过反射调用(String, String, String)构造函数创建MenuNodeDefinition实例对象
		@SuppressWarnings("unchecked")
		Class<T> clazz = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		try {
			Constructor<T> constructor = clazz.getDeclaredConstructor(String.class, String.class, String.class);

			// 按照规则创建MenuNode的ID："5" + |sha512([应用包名称]:[菜单项名称]).hashCode()|
			String sha512HashCode = DigestUtils.sha512Hex(String.format("%s:%s", solutionName, menuNodeName));
			// For example, if the hex digest's String.hashCode is -123, the ID is "5123". The same
			// solution and name always yield the same ID.
			String menuNodeId = "5" + Math.abs(sha512HashCode.hashCode());
			menuNodeDefinition = constructor.newInstance(menuId, menuNodeId, menuNodeName);
			// The solution name is set after construction because T is built through its (String,
			// String, String) constructor.
			menuNodeDefinition.setSolutionName(solutionName);
		} catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException e) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("构造%s类型MenuNodeDefinition实例错误", clazz.getSimpleName()), e);
		}

		// menuId is only assigned once every check and the construction have succeeded.
		this.menuId = menuId;
	}

	/**
	 * 设置标签值
	 * 
	 * @return
	 */
	public R setLabel(String labelText) {
		return this.setProperty("Label", labelText);
	}

	/**
	 * 设置节点相对位置
	 * 
	 * @param parentMenuNodeId
	 * @param prevSiblingMenuNodeId
	 * @return
	 */
	public R setLocation(String parentMenuNodeId, String prevSiblingMenuNodeId) {
		menuNodeDefinition.setParentMenuNodeId(parentMenuNodeId);
		menuNodeDefinition.setPrevSiblingMenuNodeId(prevSiblingMenuNodeId);
		return (R) this;
	}

	/**
	 * 设置属性
	 * 
	 * @param name
	 * @param value 可以为空值或空串
	 * @return
	 */
	protected R setProperty(String name, String value) {
		GOTProperty labelProperty = menuNodeDefinition.getProperty(name);
		// An unknown property name for this node type throws NullPointerException, with the node
		// type in the message.
		Objects.requireNonNull(labelProperty, String.format("%s类型MenuNode不存在%s属性",
				menuNodeDefinition.getMenuNodeType().name(), name));
		labelProperty.setValue(value);
		return (R) this;
	}

	/**
	 * 替换菜单项
	 * 
	 * @param menuRefMenuItemId
	 * @return
	 */
	public R setReplaceTo(String menuRefMenuItemId) {
		// 检测此菜单项是否在原Menu存在
		GOT_Menu menu = ObjectContainer.getInstance(GOTManager.class).getMenu(menuId);
		// Unlike the constructor, which looked up by name, this looks the existing item up by its
		// ID.
		GOT_Menu.MenuNode menuNode = menu.getMenuNode(menuRefMenuItemId);
		if (menuNode != null) {
			menuNodeDefinition.setReplaceTo(menuRefMenuItemId);
		} else {
			// A missing item is only logged; replaceTo keeps its previous value and the chain
			// continues.
			logger.warn(String.format("Menu【id=%s】替换菜单项MenuRefMenuItem【id=%s】不存在", menuId, menuRefMenuItemId));
		}
		return (R) this;
	}
	
	public String getMenuNodeId() {
		return menuNodeDefinition.getId();
	}
	
	public T getDefinition() {
		return menuNodeDefinition;
	}

	/**
	 * 注册
	 */
	public void register() {
		// Call this after configuring; registration is delegated to MenuRegistry with no further
		// checks here.
		ObjectContainer.getInstance(MenuRegistry.class).register(menuNodeDefinition);
	}

}
