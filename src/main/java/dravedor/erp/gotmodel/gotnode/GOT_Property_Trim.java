package dravedor.erp.gotmodel.gotnode;

/**
 * <pre>
 * 去除空格：Empty 未设置（取上级定义）、None 不去除、Left 左侧、Right 右侧、LeftRight 两侧
 * </pre>
 *
 */
public enum GOT_Property_Trim {
	Empty, None, Left, Right, LeftRight
}
