/*
 * Query item pairing the field name inherited from QueryAbstractItem with an alias name; the
 * two-argument constructor assigns both.
 */
package dravedor.erp.gotmodel.sqlquery;

public class QueryField extends QueryAbstractItem {

	private String fieldAliasName;

	public QueryField() {
	}

	public QueryField(String fieldName, String fieldAliasName) {
		this.fieldName = fieldName;
		this.fieldAliasName = fieldAliasName;
	}

	public String getFieldAliasName() {
		return fieldAliasName;
	}

	public void setFieldAliasName(String fieldAliasName) {
		this.fieldAliasName = fieldAliasName;
	}
}
