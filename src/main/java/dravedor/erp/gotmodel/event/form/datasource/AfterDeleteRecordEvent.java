/*
 * Event for a form data source carrying a deleted record and the CommandResult of the delete
 * command. FormDataSourceEventListener routes it to onAfterDeleteRecord, where a listener can act
 * on the outcome.
 */
package dravedor.erp.gotmodel.event.form.datasource;

import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.table.DravedorRecord;

public class AfterDeleteRecordEvent extends FormDataSourceEvent {

    private DravedorRecord record;

    private CommandResult result;

    public AfterDeleteRecordEvent(String formId, String formDataSourceId, CommandArg arg,
                                     DravedorRecord record, CommandResult result) {
        super(formId, formDataSourceId, arg);
        this.record = record;
        this.result = result;
    }

    public DravedorRecord getRecord() {
        return record;
    }

    public CommandResult getResult() {
        return result;
    }
}
