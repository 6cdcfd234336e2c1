/*
 * Describes one lookup column, keyed by its data field, with label, width, display length,
 * alignment and a join-query flag, each set through a setter that returns the same instance for
 * chaining.
 */
package dravedor.erp.gotmodel.form.formlookup;

import java.io.Serializable;

//弹窗列信息
public class FormLookupColumn implements Serializable
{
	private static final long SERIAL_VERSION = 1L;

	public String dataField;
	public String label;
	public int displayLength;
	public int width;
	public String alignment;

	public FormLookupColumn(String dataField) 
	{
		this.dataField = dataField;
	}
	
	public FormLookupColumn setLabel(String label)
	{
		this.label = label;
		return this;
	}
	
	public FormLookupColumn setWidth(int width)
	{
		this.width = width;
		return this;
	}
	
	public FormLookupColumn setDisplayLength(int displayLength)
	{
		this.displayLength = displayLength;
		return this;
	}
	
	/**
	 * Unlike the other setters this one has no set prefix; joinQuery stays false unless it is
	 * called.
	 */
	public FormLookupColumn joinQuery(boolean joinQuery) {
		this.joinQuery = joinQuery;
		return this;
	}
	
	public boolean joinQuery = false;
	
	public FormLookupColumn setAlignment(String alignment)
	{
		this.alignment = alignment;
		return this;
	}
}
