package dravedor.erp.gotmodel.event.form.datasource;

import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.table.DravedorRecord;

public class BeforeSaveRecordEvent extends FormDataSourceEvent {

    private DravedorRecord record;

    public BeforeSaveRecordEvent(String formId, String formDataSourceId, CommandArg arg, DravedorRecord record) {
        super(formId, formDataSourceId, arg);
        this.record = record;
    }

    public DravedorRecord getRecord() {
        return record;
    }
}
