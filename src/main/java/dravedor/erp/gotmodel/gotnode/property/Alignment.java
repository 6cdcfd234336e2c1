package dravedor.erp.gotmodel.gotnode.property;

/**
 * <pre>
 * 水平对齐方式
 * </pre>
 *
 */
public enum Alignment {
	Left, Center, Right
}
