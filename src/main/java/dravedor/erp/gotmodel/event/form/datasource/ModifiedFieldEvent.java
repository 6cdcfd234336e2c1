/*
 * Carries a change to one field of a form data source: the field name, the record it belongs to,
 * and the CommandResult of the command. FormDataSourceEventListener dispatches it to
 * onModifiedField.
 */
package dravedor.erp.gotmodel.event.form.datasource;

import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.table.DravedorRecord;

public class ModifiedFieldEvent extends FormDataSourceEvent {

    private String fieldName;

    private DravedorRecord record;

    /**
     * This is the result of the command that carried the change, kept next to the command argument
     * held by the base event.
     */
    private CommandResult commandResult;

    public ModifiedFieldEvent(String formId, String formDataSourceId, String fieldName,
                              DravedorRecord record, CommandArg arg, CommandResult result) {
        super(formId, formDataSourceId, arg);
        this.fieldName = fieldName;
        this.record = record;
        this.commandResult = result;
    }

    public String getFieldName() {
        return fieldName;
    }

    public DravedorRecord getRecord() {
        return record;
    }

    public CommandResult getCommandResult() {
        return commandResult;
    }
}
