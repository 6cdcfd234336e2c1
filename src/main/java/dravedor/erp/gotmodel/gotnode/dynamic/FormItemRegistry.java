package dravedor.erp.gotmodel.gotnode.dynamic;

import dravedor.erp.gotmodel.gotnode.dynamic.form.FormItemDefinition;

import java.util.List;

/**
 * <pre>
 * 动态注入FormItem的登记
 * </pre>
 *
 */
public interface FormItemRegistry {

	void registerFormItem(FormItemDefinition formItemDefinition);

	List<FormItemDefinition> getFormItems(String formId);
}
