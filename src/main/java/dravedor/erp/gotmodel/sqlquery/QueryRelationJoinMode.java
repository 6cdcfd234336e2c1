/*
 * Join modes for query relations; getSqlKeyword maps each to its SQL keyword, returning the plain
 * word None for None and EXISTS forms for the existence checks.
 */
package dravedor.erp.gotmodel.sqlquery;

import dravedor.erp.framework.exception.ERPException;

public enum QueryRelationJoinMode {
	// 空，内联接，左联接，存在，不存在
	None, InnerJoin, LeftJoin, ExistJoin, NotExistJoin;

	String getSqlKeyword() {
		if (this == None) {
			return "None";
		} else if (this == InnerJoin) {
			return "INNER JOIN";
		} else if (this == LeftJoin) {
			return "LEFT JOIN";
		} else if (this == ExistJoin) {
			return "EXISTS";
		} else if (this == NotExistJoin) {
			return "NOT EXISTS";
		}
		throw new ERPException(String.format("无效的查询关联关系：%s", this.name()));
	}
}
