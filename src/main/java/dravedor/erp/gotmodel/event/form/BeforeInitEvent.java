package dravedor.erp.gotmodel.event.form;

import dravedor.erp.gotmodel.form.remote.CommandArg;

public class BeforeInitEvent extends FormEvent {

    public BeforeInitEvent(String formId, CommandArg arg) {
        super(formId, arg);
    }
}
