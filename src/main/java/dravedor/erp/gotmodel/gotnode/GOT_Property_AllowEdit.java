package dravedor.erp.gotmodel.gotnode;

/**
 * <pre>
 * 允许编辑：Always 总是、Never 从不、Empty 未设置（取上级定义）
 * </pre>
 *
 */
public enum GOT_Property_AllowEdit {
	Always, Never, Empty
}
