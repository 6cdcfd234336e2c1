/*
 * Serializable record of a QueryTable's id, name and alias, copied at construction; passing null,
 * or using the empty constructor, leaves all three null.
 */
package dravedor.erp.gotmodel.sqlquery;

import java.io.Serializable;

public class QueryParentProperty implements Serializable {

	private static final long serialVersionUID = 1L;
	public String tableId;
	public String tableName;
	public String aliasName;

	public QueryParentProperty() {
	}

	public QueryParentProperty(QueryTable qt) {
		if (qt == null) {
			return;
		}
		this.tableId = qt.getTableId();
		this.tableName = qt.getTableName();
		this.aliasName = qt.getAliasName();
	}
}
