package dravedor.erp.gotmodel.gotnode;

/**
 * <pre>
 * 透视聚合类型：Empty 未设置、Sum、Avg、Max、Min、Concat
 * </pre>
 *
 */
public enum GOT_Property_PivotAggregateType {
	Empty, Sum, Avg, Max, Min, Concat
}
