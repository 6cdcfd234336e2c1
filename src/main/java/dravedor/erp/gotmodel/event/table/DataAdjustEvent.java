/*
 * Describes a value adjustment on one table field of one record, holding the field, the record id,
 * and the source and target values.
 */
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

public class DataAdjustEvent extends ApplicationEvent {

    private GOT_Table.TableField tableField;

    private long recId;

    private Object sourceValue;

    private Object targetValue;

    public DataAdjustEvent(GOT_Table.TableField tableField, long recId, Object sourceValue, Object targetValue) {
        // The record id is handed to ApplicationEvent as this event's source value.
        super(recId);
        this.tableField = tableField;
        this.recId = recId;
        this.sourceValue = sourceValue;
        this.targetValue = targetValue;
    }

    /**
     * The table is derived from the field on each call, so no table is stored separately.
     */
    public GOT_Table getTableEntity() {
        return tableField.getTable();
    }

    public GOT_Table.TableField getTableField() {
        return tableField;
    }

    public Object getSourceValue() {
        return sourceValue;
    }

    public Object getTargetValue() {
        return targetValue;
    }
}
