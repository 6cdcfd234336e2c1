package dravedor.erp.gotmodel.gotnode;

/**
 * <pre>
 * 布局：Vertical 纵向、Horizontal 横向
 * </pre>
 *
 */
public enum GOT_Property_Layout {
	Vertical, Horizontal
}
