package dravedor.erp.gotmodel.gotnode;

/**
 * <pre>
 * 大小写转换：Empty 未设置（取上级定义）、None 不转换、Upper 转大写、Lower 转小写
 * </pre>
 *
 */
public enum GOT_Property_ChangeCase {
	Empty, None, Upper, Lower
}
