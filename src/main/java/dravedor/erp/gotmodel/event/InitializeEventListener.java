package dravedor.erp.gotmodel.event;

import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.framework.event.ApplicationListener;

/**
 * 初始化事件监听器，子类按需覆写对应的事件处理方法
 */
public abstract class InitializeEventListener implements ApplicationListener<ApplicationEvent> {

    @Override
    public final void onApplicationEvent(ApplicationEvent event) {
        if (event instanceof InitializeGlobalEvent) {
            onInitializeGlobalEvent((InitializeGlobalEvent) event);
        } else if (event instanceof InitializeSolutionEvent) {
            onInitializeSolutionEvent((InitializeSolutionEvent) event);
        }
    }

    protected void onInitializeGlobalEvent(InitializeGlobalEvent event) { }
    protected void onInitializeSolutionEvent(InitializeSolutionEvent event) { }
}
