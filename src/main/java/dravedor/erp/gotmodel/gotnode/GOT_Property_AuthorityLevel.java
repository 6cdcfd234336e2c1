package dravedor.erp.gotmodel.gotnode;

/**
 * <pre>
 * 按钮权限级别：None 无
 * </pre>
 *
 */
public enum GOT_Property_AuthorityLevel {
	None
}
