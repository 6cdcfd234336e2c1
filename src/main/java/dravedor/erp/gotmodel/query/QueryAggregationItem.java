/*
 * Describes one aggregate column of a query, adding the aggregation kind, a constant value and up
 * to two HAVING conditions joined by an and/or operator to the shared item fields. copy duplicates
 * both base and own fields.
 */
package dravedor.erp.gotmodel.query;

import java.io.Serializable;

public class QueryAggregationItem extends QueryAbstractItem implements Serializable {
	private static final long serialVersionUID = 1L;
	public QueryAggregationType aggregationType;
	public Object constValue;
	public String having;
	public QueryWhereAndOr havingAndOr;
	public String having2;
	
	public QueryAggregationItem copy() {
		QueryAggregationItem obj = new QueryAggregationItem();
		obj.copyFrom(this);
		obj.aggregationType = aggregationType;
		obj.constValue=constValue;
		obj.having=having;
		obj.havingAndOr = havingAndOr;
		obj.having2=having2;
		return obj;
	}
	// Count、Const、JoinField 不执行基类的字段初始化
	@Override
	public void init(){
		// A null aggregationType passes all three checks and so still runs the base init.
		if(aggregationType != QueryAggregationType.Count && aggregationType != QueryAggregationType.Const && aggregationType != QueryAggregationType.JoinField)
			super.init();
	}
	
	public QueryAggregationItem setHaving(String having) {
		this.having = having;
		return this;
	}
	
	/**
	 * Sets the second HAVING condition together with the operator that links it to the first; the
	 * first is set separately through setHaving.
	 */
	public QueryAggregationItem setHaving2(QueryWhereAndOr havingAndOr, String having) {
		this.havingAndOr = havingAndOr;
		this.having2 = having;
		return this;
	}
}
