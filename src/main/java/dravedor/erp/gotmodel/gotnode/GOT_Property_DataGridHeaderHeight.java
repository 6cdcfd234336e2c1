package dravedor.erp.gotmodel.gotnode;

/**
 * <pre>
 * 表格标题行高度：Normal 标准
 * </pre>
 *
 */
public enum GOT_Property_DataGridHeaderHeight {
	Normal
}
