package dravedor.erp.gotmodel.gotnode;

/**
 * <pre>
 * 窗体数据源类型：Normal 表数据、Temporary 临时数据、Aggregate 聚合、Pivot 透视
 * </pre>
 *
 */
public enum GOT_Property_FormDataSourceType {
	Normal, Temporary, Aggregate, Pivot
}
