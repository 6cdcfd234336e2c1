/*
 * Base for events tied to one data source of one form. It holds both ids and the command argument,
 * and it resolves the data source definition from the GOTManager on demand.
 */
package dravedor.erp.gotmodel.event.form.datasource;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;

/**
 * Package-private, so only event classes in this package can extend it.
 */
abstract class FormDataSourceEvent extends ApplicationEvent {

    private final String formId;

    private final String formDataSourceId;

    private CommandArg arg;

    public FormDataSourceEvent(String formId, String formDataSourceId, CommandArg arg) {
        // The event source joins the two ids with a dot, so form F1 and data source DS1 give
        // F1.DS1.
        super(formId+'.'+formDataSourceId);
        this.formId = formId;
        this.formDataSourceId = formDataSourceId;
        this.arg = arg;
    }

    public String getFormId() {
        return formId;
    }

    public String getFormDataSourceId() {
        return formDataSourceId;
    }

    public GOT_Form.FormDataSource getFormDataSource() {
        // The lookup runs again on every call rather than being cached, and a form missing from
        // the GOTManager yields null.
        GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
        GOT_Form form = gotManager.getForm(formId);
        if(form != null) {
            return form.getFormDataSource(formDataSourceId);
        }
        else {
            return null;
        }
    }

    public CommandArg getCommandArg() {
        return arg;
    }
}
