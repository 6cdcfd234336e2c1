package dravedor.erp.framework.event;

/**
 * 应用事件管理器：登记监听器并按事件类型分发事件
 */
public interface ApplicationEventManager {

	void addApplicationListener(ApplicationListener<?> listener);

	/**
	 * 移除由指定类加载器加载的监听器（卸载方案、插件、层时使用）
	 */
	void removeApplicationListeners(ClassLoader classLoader);

	void publish(ApplicationEvent event);
}
