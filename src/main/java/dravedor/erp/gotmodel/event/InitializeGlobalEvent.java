package dravedor.erp.gotmodel.event;

import dravedor.erp.framework.event.ApplicationEvent;

/**
 * GOT全局初始化（重新加载）完成后触发的事件
 */
public class InitializeGlobalEvent extends ApplicationEvent {

    public InitializeGlobalEvent() {
        super(InitializeGlobalEvent.class.getName());
    }
}
