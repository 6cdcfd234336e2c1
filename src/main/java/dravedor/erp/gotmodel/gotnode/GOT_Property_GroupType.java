package dravedor.erp.gotmodel.gotnode;

/**
 * <pre>
 * 分组框类型：Normal 标准
 * </pre>
 *
 */
public enum GOT_Property_GroupType {
	Normal
}
