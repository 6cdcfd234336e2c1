package dravedor.erp.gotmodel.event;

import dravedor.erp.framework.event.ApplicationEvent;

/**
 * Form初始化（重新解析）完成后触发的事件
 */
public class InitializeFormEvent extends ApplicationEvent {

    private final String formId;

    public InitializeFormEvent(String formId) {
        super(formId);
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }
}
