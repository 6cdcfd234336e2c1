package dravedor.erp.gotmodel.query;

/**
 * 条件之间的连接符（toString()直接写入HQL）
 */
public enum QueryWhereAndOr {
	And, Or
}
