package dravedor.erp.gotmodel.gotnode;

/**
 * <pre>
 * 弹出模式：None 无
 * </pre>
 *
 */
public enum GOT_Property_PopupMode {
	None
}
