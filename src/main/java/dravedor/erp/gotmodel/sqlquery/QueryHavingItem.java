package dravedor.erp.gotmodel.sqlquery;

/**
 * 分组后的过滤条件项（HAVING），条件值的写法与查询条件项相同
 */
public class QueryHavingItem extends QueryConditionItem {
	private static final long serialVersionUID = 1L;
}
