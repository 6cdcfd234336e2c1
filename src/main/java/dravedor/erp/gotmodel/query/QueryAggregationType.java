package dravedor.erp.gotmodel.query;

/**
 * 聚合类型（名称与GOT模型中的聚合字符串一致，toUpperCase()后作为HQL函数名）
 */
public enum QueryAggregationType {
	Sum, Avg, Max, Min, Count, Const, JoinField, Distinct, Concat
}
