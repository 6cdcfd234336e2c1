package dravedor.erp.gotmodel.event.table;

import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * 表记录新增前事件
 */
public class DravedorRecordBeforeInsertEvent extends DravedorRecordEvent {

    public DravedorRecordBeforeInsertEvent(DravedorRecord record) {
        super(record);
    }
}
