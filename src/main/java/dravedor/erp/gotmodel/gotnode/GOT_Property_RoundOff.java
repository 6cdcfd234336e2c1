package dravedor.erp.gotmodel.gotnode;

/**
 * <pre>
 * 舍入方式：Empty 未设置（取上级定义）、HalfUp 四舍五入、Up 进位、Down 舍去
 * </pre>
 *
 */
public enum GOT_Property_RoundOff {
	Empty, HalfUp, Up, Down
}
