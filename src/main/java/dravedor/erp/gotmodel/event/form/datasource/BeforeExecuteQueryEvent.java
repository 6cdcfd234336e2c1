package dravedor.erp.gotmodel.event.form.datasource;

import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.query.QueryTable;

public class BeforeExecuteQueryEvent extends FormDataSourceEvent {

    private QueryTable queryTable;

    public BeforeExecuteQueryEvent(String formId, String formDataSourceId, CommandArg arg, QueryTable queryTable) {
        super(formId, formDataSourceId, arg);
        this.queryTable = queryTable;
    }

    /**
     * 获取将要执行的queryTable，监听器可修改其条件
     */
    public QueryTable getQueryTable() {
        return queryTable;
    }
}
