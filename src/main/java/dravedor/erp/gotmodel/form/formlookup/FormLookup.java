/*
 * Holds a lookup popup definition: ordered display columns plus the field mappings returned on
 * selection, each added through a method that appends and returns the new entry for chained setup.
 */
package dravedor.erp.gotmodel.form.formlookup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FormLookup implements Serializable {
	private static final long SERIAL_VERSION = 1L;

	public List<FormLookupColumn> columns = new ArrayList<FormLookupColumn>();

	public FormLookupColumn addColumn(String dataField) {
		FormLookupColumn column = new FormLookupColumn(dataField);
		this.columns.add(column);
		return column;
	}

	public List<FormLookupReturnField> returnFields = new ArrayList<FormLookupReturnField>();

	/**
	 * Duplicate mappings are not checked; each call appends another entry.
	 */
	public FormLookupReturnField addReturnField(String fromDataField, String toDataField) {
		FormLookupReturnField returnField = new FormLookupReturnField(fromDataField, toDataField);
		this.returnFields.add(returnField);
		return returnField;
	}
}
