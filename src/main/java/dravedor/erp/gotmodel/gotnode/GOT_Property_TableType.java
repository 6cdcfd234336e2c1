package dravedor.erp.gotmodel.gotnode;

/**
 * <pre>
 * 表类型：Normal 普通表、SingleParm 参数表（只有一条记录）
 * </pre>
 *
 */
public enum GOT_Property_TableType {
	Normal, SingleParm
}
