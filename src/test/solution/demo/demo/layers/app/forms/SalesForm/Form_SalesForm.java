package demo.layers.app.forms.SalesForm;

import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;

public class Form_SalesForm extends DravedorForm {

	@Override
	public CommandResult afterInit(CommandArg arg) {
		// The base result is extended, not replaced, so its tasks stay alongside demoAfterInit.
		CommandResult result = super.afterInit(arg);
		result.addTask("demoAfterInit");
		return result;
	}
}
