package dravedor.erp.gotmodel.gotnode;

/**
 * <pre>
 * 图片布局模式：Normal 标准
 * </pre>
 *
 */
public enum GOT_Property_ImageLayoutMode {
	Normal
}
