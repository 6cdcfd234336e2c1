/*
 * Listens for record lifecycle events of Dravedor tables and hands each one to a per-type hook,
 * before and after init, insert, update and delete. An unbound listener takes events from every
 * table. The two binding constructors resolve a table, either from a record class through
 * GOTHelper.getEntityId or from a table id. The listener then accepts only events whose table id
 * equals that table's id. Dispatch filters first, then calls the first matching hook, whose
 * default does nothing.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.util.Objects;

public class DravedorRecordEventListener implements ApplicationListener<DravedorRecordEvent> {

    private final boolean bound;

    /**
     * Null when unbound; otherwise it is the id of the table entity found in the GOTManager.
     */
    private final String boundTableId;

    /**
     * Default constructor
     */
    public DravedorRecordEventListener() {
        bound = false;
        boundTableId = null;
    }

    public DravedorRecordEventListener(Class<? extends DravedorRecord> tableClass) {
        // A null class is rejected before the lookup, while the id-string constructor has no such
        // check and passes its argument straight to getTable.
        Objects.requireNonNull(tableClass, "TableClass不允许为空");
        GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
        // The record class is mapped to its entity id, and that id to the table definition; a
        // class with no table in the GOTManager throws below.
        GOT_Table tableEntity = gotManager.getTable(GOTHelper.getEntityId(tableClass));
        if(tableEntity == null) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("无效的TableClass【%s】，对应Table实体不存在", tableClass.getName()));
        }
        this.bound = true;
        this.boundTableId = tableEntity.getId();
    }

    public DravedorRecordEventListener(String tableEntityId) {
        GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
        GOT_Table tableEntity = gotManager.getTable(tableEntityId);
        if(tableEntity == null) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("无效的Table编号【%s】，对应Table实体不存在", tableEntityId));
        }
        this.bound = true;
        this.boundTableId = tableEntity.getId();
    }

    @Override
    public final void onApplicationEvent(DravedorRecordEvent event) {
        // For example, a listener bound to table T1 that receives an event for table T2 returns
        // here, and no hook runs; unbound listeners skip this test entirely.
        if(bound && !event.getTableId().equals(boundTableId)) {
            return;
        }
        //使用If-else的方式，使得显示绑定一个监听器可以同时监听多种事件
        if(event instanceof DravedorRecordBeforeInitEvent) {
            // The first matching type in this before-and-after order wins, so one event reaches at
            // most one hook.
            onBeforeInit((DravedorRecordBeforeInitEvent) event);
        }
        else if(event instanceof DravedorRecordAfterInitEvent) {
            onAfterInit((DravedorRecordAfterInitEvent) event);
        }
        else if(event instanceof DravedorRecordBeforeInsertEvent) {
            onBeforeInsert((DravedorRecordBeforeInsertEvent) event);
        }
        else if(event instanceof DravedorRecordAfterInsertEvent) {
            onAfterInsert((DravedorRecordAfterInsertEvent) event);
        }
        else if(event instanceof DravedorRecordBeforeUpdateEvent) {
            onBeforeUpdate((DravedorRecordBeforeUpdateEvent) event);
        }
        else if(event instanceof DravedorRecordAfterUpdateEvent) {
            onAfterUpdate((DravedorRecordAfterUpdateEvent) event);
        }
        else if(event instanceof DravedorRecordBeforeDeleteEvent) {
            onBeforeDelete((DravedorRecordBeforeDeleteEvent) event);
        }
        else if(event instanceof DravedorRecordAfterDeleteEvent) {
            onAfterDelete((DravedorRecordAfterDeleteEvent) event);
        }
    }

    /**
     * Each hook is a no-op by default, so a subclass overrides only the ones it needs.
     */
    protected void onBeforeInit(DravedorRecordBeforeInitEvent event) { }
    protected void onAfterInit(DravedorRecordAfterInitEvent event) { }
    protected void onBeforeInsert(DravedorRecordBeforeInsertEvent event) { }
    protected void onAfterInsert(DravedorRecordAfterInsertEvent event) { }
    protected void onBeforeUpdate(DravedorRecordBeforeUpdateEvent event) { }
    protected void onAfterUpdate(DravedorRecordAfterUpdateEvent event) { }
    protected void onBeforeDelete(DravedorRecordBeforeDeleteEvent event) { }
    protected void onAfterDelete(DravedorRecordAfterDeleteEvent event) { }
}
