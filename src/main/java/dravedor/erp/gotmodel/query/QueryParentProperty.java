/*
 * Records the table id, table name and alias of a parent query table, so they can be kept and
 * serialised apart from the QueryTable itself.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.gotmodel.table.DatabaseHelper;

import java.io.Serializable;

public class QueryParentProperty implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String tableId;
	public String tableName;
	public String aliasName;
	public QueryParentProperty() {}
	public QueryParentProperty(QueryTable qt) {
		// A null table leaves all three fields null.
		if(qt==null) return ;
		this.tableId = qt.tableId;
		this.tableName = qt.tableName;
		this.aliasName = qt.aliasName;
	}
	
	public String getDBAliasName() {
		return DatabaseHelper.getTableName(aliasName);
	}
}
