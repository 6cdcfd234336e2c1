package dravedor.erp.gotmodel.gotnode;

/**
 * <pre>
 * 新记录插入位置：First 首位、Next 当前记录之后、Last 末位
 * </pre>
 *
 */
public enum GOT_Property_InsertAt {
	First, Next, Last
}
