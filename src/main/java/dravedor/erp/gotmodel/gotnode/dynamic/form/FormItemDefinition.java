package dravedor.erp.gotmodel.gotnode.dynamic.form;

import dravedor.erp.gotmodel.gotnode.FormItemType;
import dravedor.erp.gotmodel.gotnode.dynamic.InnerNodeDefinition;

import java.util.List;

/**
 * <pre>
 * 动态注入的FormItem定义
 * </pre>
 *
 */
public interface FormItemDefinition extends InnerNodeDefinition {

	String getFormId();

	FormItemType getFormItemType();

	List<FormItemDefinition> getChildFormItemDefinitions();

	List<FormItemMethod> getFormItemMethods();

	/**
	 * 注入该FormItem的应用包名称
	 */
	String getSolutionName();
}
