/*
 * Holds one sort expression and its direction for a query; the direction defaults to ascending.
 */
package dravedor.erp.gotmodel.query;

import java.io.Serializable;

public class QueryOrderByItem extends QueryAbstractItem implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public QueryOrderByType orderBy = QueryOrderByType.ASC;
	public String expression;
	
	/**
	 * Builds a new item and copies the inherited fields, then the direction and expression.
	 */
	public QueryOrderByItem copy() {
		QueryOrderByItem obj = new QueryOrderByItem();
		obj.copyFrom(this);
		obj.orderBy = orderBy;
		obj.expression = expression;
		return obj;
	}
	
}
