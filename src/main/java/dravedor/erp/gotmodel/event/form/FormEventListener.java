/*
 * Receives form events and routes each one to a per-type hook that subclasses override. It can
 * optionally ignore events from every form but one. The no-argument constructor leaves the
 * listener unbound, so all form events pass. The form-id constructor checks that the form exists
 * in the GOTManager and binds the listener to it. onApplicationEvent applies that binding filter
 * first, then calls the hook for the first matching event type, and each hook does nothing by
 * default.
 */
package dravedor.erp.gotmodel.event.form;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;

public class FormEventListener implements ApplicationListener<FormEvent> {

    private final boolean bound;

    private final String boundFormId;

    /**
     * Default constructor
     */
    public FormEventListener() {
        this.bound = false;
        this.boundFormId = null;
    }

    public FormEventListener(String formId) {
        GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
        GOT_Form formEntity = gotManager.getForm(formId);
        if(formEntity == null) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("无效的Form编号【%s】，对应Form实体不存在", formId));
        }
        // The bound id comes from the resolved form entity, and an unknown form id fails here at
        // construction rather than later at dispatch time.
        this.bound = true;
        this.boundFormId = formEntity.getId();
    }

    @Override
    public final void onApplicationEvent(FormEvent event) {
        if(bound && !event.getFormId().equals(boundFormId)) {
            return;
        }
        // At most one hook runs per event, chosen by the first type matched in this order;
        // FormEvent subtypes not listed here reach no hook and are dropped.
        if(event instanceof BeforeInitEvent) {
            onBeforeInit((BeforeInitEvent) event);
        }
        else if(event instanceof AfterInitEvent) {
            onAfterInit((AfterInitEvent) event);
        }
        else if(event instanceof LookupEditorEvent) {
            onLookupEditor((LookupEditorEvent) event);
        }
        else if(event instanceof ModifiedEditorEvent) {
            onModifiedEditor((ModifiedEditorEvent) event);
        }
    }

    protected void onBeforeInit(BeforeInitEvent event) { }
    protected void onAfterInit(AfterInitEvent event) { }
    protected void onLookupEditor(LookupEditorEvent event) { }
    protected void onModifiedEditor(ModifiedEditorEvent modifiedEditorEvent) { }
}
