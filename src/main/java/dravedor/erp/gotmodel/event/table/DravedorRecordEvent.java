/*
 * Abstract base for application events about one non-null record, deriving the table id from the
 * record's runtime class.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.util.Objects;

public abstract class DravedorRecordEvent extends ApplicationEvent {

    private final DravedorRecord record;

    /**
     * Package-private, so concrete events must sit in this package; Java requires super(record)
     * before the null check.
     */
    DravedorRecordEvent(DravedorRecord record) {
        super(record);
        Objects.requireNonNull(record, "DravedorRecord记录不允许为空");
        this.record = record;
    }

    public DravedorRecord getDravedorRecord() {
        return record;
    }

    public String getTableId() {
        // Computed on each call, not cached.
        return GOTHelper.getEntityId(record.getClass());
    }
}
