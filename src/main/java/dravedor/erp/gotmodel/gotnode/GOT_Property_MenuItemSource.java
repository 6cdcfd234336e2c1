package dravedor.erp.gotmodel.gotnode;

/**
 * <pre>
 * 菜单项来源：Form 窗体
 * </pre>
 *
 */
public enum GOT_Property_MenuItemSource {
	Form
}
