/*
 * Runs every remote method marked prefetch on the form's instance ahead of time and keeps each
 * CommandResult under its method name, then hashes the serialized object. It reads the method list
 * from an already built FormObjectStandard, so that object must be constructed first.
 */
package dravedor.erp.gotmodel.form.load;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.MD5Helper;
import dravedor.erp.framework.tools.SerializeHelper;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.datasource.FormDataSource;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandArgMethodInfo;
import dravedor.erp.gotmodel.form.remote.CommandResult;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class FormPrefetchCommandResult implements Serializable {
	private static final long SERIAL_VERSION = 1L;

	public String md5;
	public Map<String, CommandResult> commandResults;

	public FormPrefetchCommandResult(String formId, FormObjectStandard formObjectStandard) {
		this.commandResults = new HashMap<String, CommandResult>();
		if (formObjectStandard.listRemoteMethods != null) {
			for (CommandArgMethodInfo methodInfo : formObjectStandard.listRemoteMethods) {
				if (methodInfo.prefetch) {
					try {
						DravedorForm formInstance = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getFormById(formId);
						Method method = methodInfo.method;
						// A prefetch entry without a reflected method still gets a key, mapped to
						// null.
						if (method == null) {
							this.commandResults.put(methodInfo.methodName, null);
							continue;
						}
						int length = method.getParameterTypes().length;
						// Every argument is passed as null, one per parameter of the reflected
						// method.
						Object[] parms = new Object[length];
						CommandResult commandResult = null;
						// Names without a dot are form methods; beforeInit and afterInit are
						// routed through the form's doBeforeInit and doAfterInit wrappers instead
						// of being called directly.
						if (methodInfo.methodName.indexOf(".") == -1) {
							Method proxyMethod = method;
							if ("beforeInit".equals(method.getName())) {
								proxyMethod = DravedorForm.class.getMethod("doBeforeInit", CommandArg.class);
							} else if ("afterInit".equals(method.getName())) {
								proxyMethod = DravedorForm.class.getMethod("doAfterInit", CommandArg.class);
							}
							commandResult = (CommandResult) proxyMethod.invoke(formInstance, parms);
						} else {
							// Text before the last dot names the data source, so "orders.query"
							// gives "orders", and the method runs on that source.
							String dataSourceName = methodInfo.methodName.substring(0, methodInfo.methodName.lastIndexOf("."));
							FormDataSource formDataSource = formInstance.formDataSource(dataSourceName);
							commandResult = (CommandResult) method.invoke(formDataSource, parms);
						}
						this.commandResults.put(methodInfo.methodName, commandResult);
					} catch (Throwable e) {
						throw new ERPException(e);
					}
				}
			}
		}

		computeMd5();
	}

	private void computeMd5() {
		byte[] bytes = SerializeHelper.ObjectToByte(this);
		this.md5 = MD5Helper.md5Hex(bytes);
	}

}
