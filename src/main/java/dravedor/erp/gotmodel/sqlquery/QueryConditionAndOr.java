package dravedor.erp.gotmodel.sqlquery;

/**
 * 条件之间的连接符（toString()直接写入SQL）
 */
public enum QueryConditionAndOr {
	And, Or
}
