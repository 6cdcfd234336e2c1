package dravedor.erp.gotmodel.gotnode;

/**
 * <pre>
 * 数据加载位置：First 首条记录、Last 末条记录
 * </pre>
 *
 */
public enum GOT_Property_StartPosition {
	First, Last
}
