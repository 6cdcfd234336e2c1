package dravedor.erp.gotmodel.event.form.datasource;

import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.table.DravedorRecord;

public class FormDataSourceLookupEvent extends FormDataSourceEvent {

    private String fieldName;

    private DravedorRecord record;

    private QueryTable queryTable;

    public FormDataSourceLookupEvent(String formId, String formDataSourceId, String fieldName, DravedorRecord record, QueryTable queryTable, CommandArg arg) {
        super(formId, formDataSourceId, arg);
        this.fieldName = fieldName;
        this.record = record;
        this.queryTable = queryTable;
    }

    public String getFieldName() {
        return fieldName;
    }

    public DravedorRecord getRecord() {
        return record;
    }

    /**
     * 获取该事件传输的queryTable
     */
    public QueryTable getQueryTable() {
        return queryTable;
    }
}
