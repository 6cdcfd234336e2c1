/*
 * Maps a field of the picked lookup row, optionally qualified by a group alias, onto a field of
 * the form; the alias setter returns the instance for chaining.
 */
package dravedor.erp.gotmodel.form.formlookup;

import java.io.Serializable;

//弹框返回信息
public class FormLookupReturnField implements Serializable {
	private static final long SERIAL_VERSION = 1L;

	@Deprecated
	public String fromGroupAlias;
	@Deprecated
	public String fromDataField;
	@Deprecated
	public String toDataField;
	
	public FormLookupReturnField(String fromDataField, String toDataField) {
		this.fromDataField = fromDataField;
		this.toDataField = toDataField;
	}
	
	public FormLookupReturnField setFromGroupAlias(String groupAlias) {
		this.fromGroupAlias = groupAlias;
		return this;
	}
}
