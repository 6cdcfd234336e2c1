package dravedor.erp.framework.event;

import dravedor.erp.framework.logging.Logger;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.core.GenericTypeResolver;

/**
 * 应用事件管理器的实现：同步分发，监听器接收其监听类型及其子类的事件。
 *
 * <pre>
 * 监听的事件类型按以下顺序确定：
 * 1、监听器实现ApplicationListener时给出的泛型参数；
 * 2、直接实现原始类型ApplicationListener的监听器：其声明的公共单参数事件处理方法（如handleSolutionLoaded(SolutionLoadedEvent)）的参数类型；
 * 3、其余情况监听所有事件（ApplicationEvent），由监听器自行判断事件类型。
 * </pre>
 */
public class ApplicationEventManagerImpl implements ApplicationEventManager {

	private static final Logger logger = Logger.getLogger(ApplicationEventManagerImpl.class);

	private static final class ListenerEntry {
		final ApplicationListener<?> listener;
		final Class<?> eventType;

		ListenerEntry(ApplicationListener<?> listener, Class<?> eventType) {
			this.listener = listener;
			this.eventType = eventType;
		}
	}

	private List<ListenerEntry> listeners = new CopyOnWriteArrayList<ListenerEntry>();

	public ApplicationEventManagerImpl() {
	}

	@Override
	public void addApplicationListener(ApplicationListener<?> listener) {
		Class<?> eventType = resolveEventType(listener.getClass());
		logger.debug(String.format("登记应用事件监听器%s，监听事件类型%s", listener.getClass().getName(), eventType.getName()));
		listeners.add(new ListenerEntry(listener, eventType));
	}

	@Override
	public void removeApplicationListeners(ClassLoader classLoader) {
		for (ListenerEntry entry : listeners) {
			if (entry.listener.getClass().getClassLoader() == classLoader) {
				listeners.remove(entry);
			}
		}
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void publish(ApplicationEvent event) {
		for (ListenerEntry entry : listeners) {
			if (entry.eventType.isInstance(event)) {
				((ApplicationListener) entry.listener).onApplicationEvent(event);
			}
		}
	}

	/**
	 * 确定监听器所监听的事件类型
	 */
	static Class<?> resolveEventType(Class<?> listenerClass) {
		Class<?> eventType = GenericTypeResolver.resolveTypeArgument(listenerClass, ApplicationListener.class);
		if (eventType != null && eventType != ApplicationEvent.class && ApplicationEvent.class.isAssignableFrom(eventType)) {
			return eventType;
		}
		// 直接实现原始类型ApplicationListener的类：按其公共单参数事件处理方法推断
		for (Class<?> c = listenerClass; c != null && c != Object.class; c = c.getSuperclass()) {
			if (Arrays.asList(c.getGenericInterfaces()).contains(ApplicationListener.class)) {
				Class<?> handlerType = resolveHandlerEventType(c);
				if (handlerType != null) {
					return handlerType;
				}
				break;
			}
		}
		return ApplicationEvent.class;
	}

	private static Class<?> resolveHandlerEventType(Class<?> listenerClass) {
		Class<?> handlerType = null;
		for (Method method : listenerClass.getDeclaredMethods()) {
			if (!Modifier.isPublic(method.getModifiers()) || method.isBridge() || method.isSynthetic()
					|| method.getParameterTypes().length != 1 || "onApplicationEvent".equals(method.getName())) {
				continue;
			}
			Class<?> parameterType = method.getParameterTypes()[0];
			if (parameterType == ApplicationEvent.class || !ApplicationEvent.class.isAssignableFrom(parameterType)) {
				continue;
			}
			if (handlerType != null && handlerType != parameterType) {
				// 多个不同的事件处理方法：无法确定，监听所有事件
				return null;
			}
			handlerType = parameterType;
		}
		return handlerType;
	}
}
