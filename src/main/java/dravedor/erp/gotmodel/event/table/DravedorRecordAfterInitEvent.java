package dravedor.erp.gotmodel.event.table;

import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * 表记录初始化后事件
 */
public class DravedorRecordAfterInitEvent extends DravedorRecordEvent {

    /**
     * Raised once the record has been initialised; carries that record.
     */
    public DravedorRecordAfterInitEvent(DravedorRecord record) {
        super(record);
    }
}
