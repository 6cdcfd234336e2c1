/*
 * Carries a change to one form editor, holding the editor name with its value before and after the
 * change, plus the form id and command argument kept by FormEvent.
 */
package dravedor.erp.gotmodel.event.form;

import dravedor.erp.gotmodel.form.remote.CommandArg;

public class ModifiedEditorEvent extends FormEvent {

    private String editorName;

    private Object oldValue;

    private Object newValue;

    public ModifiedEditorEvent(String formId, String editorName, Object oldValue, Object newValue, CommandArg arg) {
        super(formId, arg);
        this.editorName = editorName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getEditorName() {
        return editorName;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
