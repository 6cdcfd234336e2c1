/*
 * Listens for form data-source events and hands each one to a per-type hook that subclasses
 * override. Unbound listeners receive events from every form and data source. The binding
 * constructor validates a form id and a data source id against the GOTManager, and the listener
 * then accepts only events carrying exactly that pair. onApplicationEvent runs the binding filter
 * first and then the type dispatch, and every hook does nothing by default.
 */
package dravedor.erp.gotmodel.event.form.datasource;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;

import java.util.Objects;

/**
 * FormDataSourceEvent监听器，支持针对单个FormDataSource类的事件监听
 */
public class FormDataSourceEventListener implements ApplicationListener<FormDataSourceEvent> {

    /**
     * True only when built by the two-argument constructor, and in that case both bound ids are
     * non-null.
     */
    private final boolean bound;

    private final String boundFormId;

    private final String boundDataSourceId;

    /**
     * Default constructor，无论监听到任何{@link FormDataSourceEvent}都将会触发;
     * 使用绑定构造器后，将仅会监听对应绑定数据源的{@link FormDataSourceEvent}
     */
    public FormDataSourceEventListener() {
        this.bound = false;
        this.boundFormId = null;
        this.boundDataSourceId = null;
    }

    public FormDataSourceEventListener(String formId, String formDataSourceId) {
        // Null ids fail fast here with a NullPointerException, before any GOTManager lookup.
        Objects.requireNonNull(formId, "参数画面编号不允许为空");
        Objects.requireNonNull(formDataSourceId, "参数数据源编号不允许为空");
        GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
        GOT_Form formEntity = gotManager.getForm(formId);
        if(formEntity == null) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("无效的画面编号【%s】，GOT中不存在对应Form", formId));
        }
        // The data source is looked up within the resolved form, so an id that exists only on
        // another form is rejected.
        GOT_Form.FormDataSource formDataSource = formEntity.getFormDataSource(formDataSourceId);
        if(formDataSource == null) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("无效的画面数据源编号【%s】，Form【%s】不存在该编号数据源", formDataSourceId, formId));
        }

        this.bound = true;
        // The ids are taken from the resolved entities, not from the raw arguments.
        this.boundFormId = formEntity.getId();
        this.boundDataSourceId = formDataSource.getId();
    }

    @Override
    public final void onApplicationEvent(FormDataSourceEvent event) {
        // Both ids must match. For example, a listener bound to F1 and DS1 that receives an event
        // for F1 and DS2 fails the second test and returns. The bound id is the receiver of
        // equals, so an event with a null id simply fails the match.
        if(bound && (!boundFormId.equals(event.getFormId())
                || !boundDataSourceId.equals(event.getFormDataSourceId()))) {
            return;
        }
        //使用If-else的方式，使得显示绑定一个监听器可以同时监听多种事件
        if(event instanceof BeforeInitRecordEvent) {
            // At most one hook runs per event, chosen by the first matching type in this order.
            onBeforeInitRecord((BeforeInitRecordEvent)event);
        }
        else if(event instanceof BeforeDeleteRecordEvent) {
            onBeforeDeleteRecord((BeforeDeleteRecordEvent)event);
        }
        else if(event instanceof BeforeSaveRecordEvent) {
            onBeforeSaveRecord((BeforeSaveRecordEvent)event);
        }
        else if(event instanceof BeforeExecuteQueryEvent) {
            onBeforeExecuteQuery((BeforeExecuteQueryEvent)event);
        }
        else if(event instanceof AfterDeleteRecordEvent) {
            onAfterDeleteRecord((AfterDeleteRecordEvent)event);
        }
        else if(event instanceof AfterSaveRecordEvent) {
            onAfterSaveRecord((AfterSaveRecordEvent)event);
        }
        else if(event instanceof ModifiedFieldEvent) {
            onModifiedField((ModifiedFieldEvent)event);
        }
    }

    protected void onBeforeInitRecord(BeforeInitRecordEvent event) { }
    protected void onBeforeDeleteRecord(BeforeDeleteRecordEvent event) { }
    protected void onBeforeSaveRecord(BeforeSaveRecordEvent event) { }
    protected void onBeforeExecuteQuery(BeforeExecuteQueryEvent event) { }
    protected void onAfterDeleteRecord(AfterDeleteRecordEvent event) { }
    protected void onAfterSaveRecord(AfterSaveRecordEvent event) { }
    protected void onModifiedField(ModifiedFieldEvent modifiedFieldEvent) { }
}
