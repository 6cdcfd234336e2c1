/*
 * Describes one column taking part in a data import: its field name, a display label, flags for
 * nullability, identity and whether it is active, and a data type. Constructors fix the name,
 * label, identity and active flags. Only the type, the null flag and the deprecated
 * write-before-init flag can change afterwards.
 */
package dravedor.erp.gotmodel.imex;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

public class ImportField {
	private String fieldName;
	private boolean allowNull = true;
	private boolean identity = false;
	private boolean active = true;
	private String label;
	/**
	 * Starts as TypeNone, since no constructor sets it; only setFieldType changes it.
	 */
	private DravedorDataType fieldType = DravedorDataType.TypeNone;

	@Deprecated
	protected boolean writeFieldBeforeInit;
	public boolean isWriteFieldBeforeInit() {
		return writeFieldBeforeInit;
	}

	public void setWriteFieldBeforeInit(boolean writeFieldBeforeInit) {
		this.writeFieldBeforeInit = writeFieldBeforeInit;
	}
	
	/**
	 * The label copies the field name, and identity stays false.
	 */
	public ImportField(String fieldName) {
		this.fieldName = fieldName;
		this.label=fieldName;
		active = true;
	}
	public ImportField(String fieldName,boolean active) {
		this.fieldName = fieldName;
		this.label=fieldName;
		this.active = active;
	}
	public ImportField(String fieldName,String label) {
		this.fieldName = fieldName;
		this.label = label;
		active = true;
	}

	public ImportField(String fieldName,String label,boolean active) {
		this.fieldName = fieldName;
		this.label = label;
		this.active = active;
	}
	
	/**
	 * This is the only constructor that can mark the field as identity; every other one leaves it
	 * false.
	 */
	public ImportField(String fieldName,String label,boolean identity,boolean active) {
		this.fieldName = fieldName;
		this.label = label;
		this.identity = identity;
		this.active = active;
	}
	
	public final String getFieldName() {
		return fieldName;
	}
	public final String getLabel() {
		return label;
	}
	public final DravedorDataType getFieldType() {
		return fieldType;
	}

	/**
	 * Returns this so it can be chained straight after construction, e.g. new
	 * ImportField("Code").setFieldType(t).
	 */
	public ImportField setFieldType(DravedorDataType ft) {
		fieldType = ft;
		return this;
	}
	
	public boolean isAllowNull() {
		return allowNull;
	}

	public void setAllowNull(boolean allowNull) {
		this.allowNull = allowNull;
	}

	public boolean getActive(){
		return active;
	}
	public boolean getIdentity(){
		return identity;
	}
}
