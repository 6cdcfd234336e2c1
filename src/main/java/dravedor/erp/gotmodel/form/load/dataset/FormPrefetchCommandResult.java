/*
 * Runs a form's prefetch-flagged remote methods while the form is being loaded and stores their
 * results by method name. It then fingerprints the result map with an MD5 of the serialized
 * object, so a client can keep a cached copy while the digest is unchanged.
 */
package dravedor.erp.gotmodel.form.load.dataset;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.MD5Helper;
import dravedor.erp.framework.tools.SerializeHelper;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.datasource.FormDataSource;
import dravedor.erp.gotmodel.form.remote.CommandArgMethodInfo;
import dravedor.erp.gotmodel.form.remote.CommandResult;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>说明</p>表单预获取的后台操作结果
 */
public class FormPrefetchCommandResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public String md5;

    public Map<String, CommandResult> commandResults;

    /**
     * formObjectStandard must be non-null, while a null listRemoteMethods simply yields an empty
     * map. Any failure, including an exception thrown by an invoked method, is wrapped in an
     * ERPException and aborts the whole constructor.
     */
    public FormPrefetchCommandResult(String formId, FormObjectStandard formObjectStandard) {
        commandResults = new HashMap<String, CommandResult>();

        if (formObjectStandard.listRemoteMethods != null) {
            for (CommandArgMethodInfo methodInfo : formObjectStandard.listRemoteMethods) {
                if (methodInfo.prefetch == true) {
                    try {
                        DravedorForm dravedorForm = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getFormById(
                                formId);

                        Method method = methodInfo.method;
                        // A descriptor without a resolved Method still gets its key in the map,
                        // with a null result.
                        if (method == null) {
                            commandResults.put(methodInfo.methodName, null);
                            continue;
                        }
                        // Every argument is passed as null, so a method with a primitive parameter
                        // makes invoke throw IllegalArgumentException, which the catch below
                        // wraps.
                        int nLen = method.getParameterTypes().length;
                        // 所有参数均传null
                        Object[] parms = new Object[nLen];
                        CommandResult commandResult;
                        // A plain name is called on the form itself. A dotted name such as
                        // orders.query is called on the data source named before the first dot,
                        // here orders.
                        if (methodInfo.methodName.indexOf(".") == -1) {
                            commandResult = (CommandResult) method.invoke(dravedorForm, parms);
                        } else {
                            String[] split = methodInfo.methodName.split("[.]");
                            FormDataSource dataSource = dravedorForm.formDataSource(split[0]);
                            commandResult = (CommandResult) method.invoke(dataSource, parms);
                        }
                        commandResults.put(methodInfo.methodName, commandResult);
                    } catch (Throwable e) {
                        throw new ERPException(e);
                    }
                }
            }
        }
        // Runs after the loop so the digest covers every stored result, including null entries.
        computeMd5();
    }

    /**
     * 计算对象的md5值
     */
    private void computeMd5() {
        byte[] bytes = SerializeHelper.ObjectToByte(this);
        md5 = MD5Helper.md5Hex(bytes);
    }
}
