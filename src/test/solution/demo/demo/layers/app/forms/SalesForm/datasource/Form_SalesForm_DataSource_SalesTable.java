package demo.layers.app.forms.SalesForm.datasource;

import dravedor.erp.gotmodel.form.datasource.FormDataSource;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.table.DravedorRecord;

public class Form_SalesForm_DataSource_SalesTable extends FormDataSource {

	/** A changed customer copies the looked-up customer's name into the task list. */
	public void modifiedField_CustId(CommandArg arg, Object oldValue, Object newValue, DravedorRecord record,
			DravedorRecord lookupRecord, CommandResult result) {
		// A null lookup record still adds the task, with a null argument instead of a name.
		result.addTask("custChanged").setArg(lookupRecord == null ? null : lookupRecord.getFieldValue("Name"));
	}
}
