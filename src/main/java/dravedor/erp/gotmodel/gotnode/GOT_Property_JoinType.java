package dravedor.erp.gotmodel.gotnode;

/**
 * <pre>
 * 连接数据源关联形式（名称与QueryRelationJoinMode一致）：InnerJoin、LeftJoin、ExistJoin、NotExistJoin
 * </pre>
 *
 */
public enum GOT_Property_JoinType {
	InnerJoin, LeftJoin, ExistJoin, NotExistJoin
}
