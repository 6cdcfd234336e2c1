package dravedor.erp.gotmodel.gotnode;

/**
 * <pre>
 * 查找搜索模式：Normal 标准
 * </pre>
 *
 */
public enum GOT_Property_SearchMode {
	Normal
}
