package dravedor.erp.framework.event;

import dravedor.erp.framework.core.ObjectContainer;

/**
 * 应用事件的快捷入口
 */
public final class ApplicationEventHelper {

	private ApplicationEventHelper() {
	}

	public static void publishApplicationEvent(ApplicationEvent event) {
		ObjectContainer.getInstance(ApplicationEventManager.class).publish(event);
	}

	public static void addApplicationListener(ApplicationListener<?> listener) {
		ObjectContainer.getInstance(ApplicationEventManager.class).addApplicationListener(listener);
	}
}
