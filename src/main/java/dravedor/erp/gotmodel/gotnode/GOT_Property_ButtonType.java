package dravedor.erp.gotmodel.gotnode;

/**
 * <pre>
 * 按钮类型：Normal 普通、QuerySubmit 查询提交、QueryReset 查询重置
 * </pre>
 *
 */
public enum GOT_Property_ButtonType {
	Normal, QuerySubmit, QueryReset
}
