package dravedor.erp.gotmodel.gotnode;

/**
 * <pre>
 * 编辑器下拉追加按钮模式：None 无
 * </pre>
 *
 */
public enum GOT_Property_DropDownMode {
	None
}
