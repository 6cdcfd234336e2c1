package dravedor.erp.gotmodel.event.form;

import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;

/**
 * Form事件基类，监听器可向事件的CommandResult追加指令
 */
public abstract class FormEvent extends ApplicationEvent {

    private final String formId;

    private final CommandArg arg;

    private final CommandResult commandResult;

    public FormEvent(String formId, CommandArg arg) {
        super(formId);
        this.formId = formId;
        this.arg = arg;
        this.commandResult = new CommandResult();
    }

    public String getFormId() {
        return formId;
    }

    public CommandArg getCommandArg() {
        return arg;
    }

    public CommandResult getCommandResult() {
        return commandResult;
    }
}
