package dravedor.erp.framework.event;

import java.util.EventListener;

/**
 * 应用事件监听器，按监听的事件类型（含子类）接收事件
 *
 * @param <E> 监听的事件类型
 */
public interface ApplicationListener<E extends ApplicationEvent> extends EventListener {

	void onApplicationEvent(E event);
}
