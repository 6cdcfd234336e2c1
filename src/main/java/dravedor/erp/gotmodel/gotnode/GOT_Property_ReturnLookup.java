package dravedor.erp.gotmodel.gotnode;

/**
 * <pre>
 * 查找返回方式：Normal 标准
 * </pre>
 *
 */
public enum GOT_Property_ReturnLookup {
	Normal
}
