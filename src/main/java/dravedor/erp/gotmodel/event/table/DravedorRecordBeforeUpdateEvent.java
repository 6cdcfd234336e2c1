package dravedor.erp.gotmodel.event.table;

import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * 表记录更新前事件
 */
public class DravedorRecordBeforeUpdateEvent extends DravedorRecordEvent {

    /**
     * Raised before the record is updated; carries that record.
     */
    public DravedorRecordBeforeUpdateEvent(DravedorRecord record) {
        super(record);
    }
}
