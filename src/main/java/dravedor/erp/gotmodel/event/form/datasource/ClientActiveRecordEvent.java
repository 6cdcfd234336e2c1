/*
 * A FormDataSourceEvent that adds only the command result. FormDataSourceEventListener has no
 * branch for this type, so none of its hooks is called for it.
 */
package dravedor.erp.gotmodel.event.form.datasource;

import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;

/**
 * 客户端主动记录事件;
 * 该事件会附带该次执行的CommandResult。
 */
public class ClientActiveRecordEvent extends FormDataSourceEvent {

    private CommandResult commandResult;

    public ClientActiveRecordEvent(String formId, String formDataSourceId, CommandArg arg, CommandResult result) {
        super(formId, formDataSourceId, arg);
        this.commandResult = result;
    }

    public CommandResult getCommandResult() {
        return commandResult;
    }
}
