package dravedor.erp.gotmodel.event.table;

import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * 表记录新增后事件
 */
public class DravedorRecordAfterInsertEvent extends DravedorRecordEvent {

    /**
     * Raised once the record has been inserted; carries that record.
     */
    public DravedorRecordAfterInsertEvent(DravedorRecord record) {
        super(record);
    }
}
