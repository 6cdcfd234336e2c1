/*
 * A GROUP BY entry that carries only the shared item fields; copy fills a fresh instance through
 * copyFrom.
 */
package dravedor.erp.gotmodel.query;

import java.io.Serializable;

public class QueryGroupByItem extends QueryAbstractItem implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public QueryGroupByItem copy() {
		QueryGroupByItem obj = new QueryGroupByItem();
		obj.copyFrom(this);
		return obj;
	}
}
