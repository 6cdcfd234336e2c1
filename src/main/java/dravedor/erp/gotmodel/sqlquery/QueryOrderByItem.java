/*
 * Sort entry made of the field data of QueryAbstractItem plus a direction that defaults to
 * ascending; copy applies copyFrom and the direction to a new item.
 */
package dravedor.erp.gotmodel.sqlquery;

import dravedor.erp.gotmodel.query.QueryOrderByType;

import java.io.Serializable;

public class QueryOrderByItem extends QueryAbstractItem implements Serializable {

	private static final long serialVersionUID = 1L;
	public QueryOrderByType orderBy = QueryOrderByType.ASC;

	public QueryOrderByItem copy() {
		QueryOrderByItem obj = new QueryOrderByItem();
		obj.copyFrom(this);
		obj.orderBy = orderBy;
		return obj;
	}
}
