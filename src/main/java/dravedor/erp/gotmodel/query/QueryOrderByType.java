package dravedor.erp.gotmodel.query;

/**
 * 排序方式（名称直接写入HQL）
 */
public enum QueryOrderByType {
	ASC, DESC
}
