package dravedor.erp.gotmodel.event.table;

import dravedor.erp.gotmodel.table.DravedorRecord;

/**
 * 表记录更新后事件
 */
public class DravedorRecordAfterUpdateEvent extends DravedorRecordEvent {

    public DravedorRecordAfterUpdateEvent(DravedorRecord record) {
        super(record);
    }
}
