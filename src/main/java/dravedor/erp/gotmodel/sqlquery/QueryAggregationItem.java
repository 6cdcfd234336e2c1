/*
 * Describes one aggregated query column: on top of the QueryAbstractItem state it holds an
 * aggregation type, a constant value and up to two HAVING conditions, the second with its and/or
 * connective. Fields are public and can be set directly or through the chained setters.
 */
package dravedor.erp.gotmodel.sqlquery;

import dravedor.erp.gotmodel.query.QueryAggregationType;

import java.io.Serializable;

/**
 * 聚合信息
 *
 */
public class QueryAggregationItem extends QueryAbstractItem implements Serializable{
	private static final long serialVersionUID = 1L;
	
	/**聚合类型*/
	public QueryAggregationType aggregationType;

	/**常量时有效的常量值*/
	public Object constValue;
	
	public QueryConditionAndOr havingAndOr;
	
	public String having;
	
	public String having2;


	/**
	 * copyFrom copies the base-class state, then the five own fields are assigned; constValue is
	 * an object reference, so the copy shares it with the original.
	 */
	public QueryAggregationItem copy(){
		QueryAggregationItem obj=new QueryAggregationItem();
		obj.copyFrom(this);
		obj.aggregationType=aggregationType;
		obj.constValue=constValue;
		obj.having=having;
		obj.havingAndOr=havingAndOr;
		obj.having2=having2;
		return obj;
	}
	
	@Override
	public void init(){
		// For Count, Const and JoinField the method returns before super.init(), so the base-class
		// initialisation never runs for those types.
		if(this.aggregationType==QueryAggregationType.Count || this.aggregationType == QueryAggregationType.Const 
				|| this.aggregationType == QueryAggregationType.JoinField)
			return;
		super.init();
	}
	
	
	/**
	 * 设置having值
	 * @param having
	 * @return
	 */
	public QueryAggregationItem setHaving(String having){
		this.having=having;
		return this;
	}
	
	/**
	 * Stores the connective and the second condition in one call and returns this for chaining.
	 */
	public QueryAggregationItem setHaving2(QueryConditionAndOr andOr,String having){
		this.havingAndOr=andOr;
		this.having2=having;
		return this;
	}
	
}
