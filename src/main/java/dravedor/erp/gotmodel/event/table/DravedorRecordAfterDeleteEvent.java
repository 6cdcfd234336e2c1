package dravedor.erp.gotmodel.event.table;

import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * 表记录删除后事件
 */
public class DravedorRecordAfterDeleteEvent extends DravedorRecordEvent {

    /**
     * Raised once the record has been deleted; carries that record.
     */
    public DravedorRecordAfterDeleteEvent(DravedorRecord record) {
        super(record);
    }
}
