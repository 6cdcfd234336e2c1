package dravedor.erp.gotmodel.event.form;

import dravedor.erp.gotmodel.form.remote.CommandArg;

public class AfterInitEvent extends FormEvent {

    public AfterInitEvent(String formId, CommandArg arg) {
        super(formId, arg);
    }
}
