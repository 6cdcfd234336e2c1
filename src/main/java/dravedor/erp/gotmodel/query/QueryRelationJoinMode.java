package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.exception.ERPException;

/**
 * 关联方式
 */
public enum QueryRelationJoinMode {
	// 空，内联接，左联接，存在，不存在
	None, InnerJoin, LeftJoin, ExistJoin, NotExistJoin;

	/**
	 * HQL关键字
	 */
	public String toHql() {
		switch (this) {
		case None:
			return "";
		case InnerJoin:
			return "inner join";
		case LeftJoin:
			return "left join";
		case ExistJoin:
			return "exists";
		case NotExistJoin:
			return "not exists";
		default:
			throw new ERPException(String.format("无效的查询关联关系：%s", this.name()));
		}
	}
}
