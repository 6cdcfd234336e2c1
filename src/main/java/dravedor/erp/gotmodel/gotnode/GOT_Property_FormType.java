package dravedor.erp.gotmodel.gotnode;

/**
 * <pre>
 * 窗体类型：Normal 普通窗体、SubForm 子窗体、WorkFlow 工作流窗体
 * </pre>
 *
 */
public enum GOT_Property_FormType {
	Normal, SubForm, WorkFlow
}
