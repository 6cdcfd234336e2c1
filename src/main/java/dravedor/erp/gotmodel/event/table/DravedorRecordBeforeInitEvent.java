package dravedor.erp.gotmodel.event.table;

import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * 表记录初始化前事件
 */
public class DravedorRecordBeforeInitEvent extends DravedorRecordEvent {

    /**
     * Raised before the record is initialised; carries that record.
     */
    public DravedorRecordBeforeInitEvent(DravedorRecord record) {
        super(record);
    }
}
