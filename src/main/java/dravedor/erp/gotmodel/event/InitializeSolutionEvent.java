package dravedor.erp.gotmodel.event;

import dravedor.erp.framework.event.ApplicationEvent;

/**
 * 方案初始化（重新加载）完成后触发的事件
 */
public class InitializeSolutionEvent extends ApplicationEvent {

    private final String solutionName;

    public InitializeSolutionEvent(String solutionName) {
        super(solutionName);
        this.solutionName = solutionName;
    }

    public String getSolutionName() {
        return solutionName;
    }
}
