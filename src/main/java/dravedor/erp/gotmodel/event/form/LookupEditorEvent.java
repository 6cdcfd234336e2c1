/*
 * Carries a form editor lookup: the name of the editor being looked up, the editor values sent
 * with it, and the query table a listener can work with through getQueryTable.
 */
package dravedor.erp.gotmodel.event.form;

import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.query.QueryTable;

import java.util.Map;

public class LookupEditorEvent extends FormEvent {

    private String editorName;

    /**
     * Stored by reference as passed in, so changes a listener makes to this map are seen by
     * whoever built the event.
     */
    private Map<String, String> editors;

    private QueryTable queryTable;

    public LookupEditorEvent(String formId, String editorName, Map<String, String> editorValues, QueryTable queryTable, CommandArg arg) {
        super(formId, arg);
        this.editorName = editorName;
        this.editors = editorValues;
        this.queryTable = queryTable;
    }

    public String getEditorName() {
        return editorName;
    }

    public Map<String, String> getEditors() {
        return editors;
    }

    /**
     * 获取该事件传输的queryTable
     */
    public QueryTable getQueryTable() {
        return queryTable;
    }
}
