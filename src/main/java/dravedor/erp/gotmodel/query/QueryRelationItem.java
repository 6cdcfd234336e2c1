/*
 * Describes a link from a query field to a field of another table. init runs the base
 * initialisation, then gets the related table from the GOTManager held in the ObjectContainer. It
 * resolves the related field by name and stores its id and a type. relatedTableId and
 * relatedFieldName must therefore be set before init, and getRelatedMappingFieldName relies on the
 * id that init resolves.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.table.DatabaseHelper;

import java.io.Serializable;

public class QueryRelationItem extends QueryAbstractItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public String fieldValue;
	public String relatedTableId;	// 记录关联表
	public String relatedFieldId;
	/**记录关联字段名称。注意可能是 namespace.fieldName*/
	public String relatedFieldName;
	public DravedorDataType relatedFieldType;
	public String relatedFieldValue;
	public String dataField;
	
	@Override
	public void init(){
		super.init();
		GOT_Table eTable = ObjectContainer.getInstance(GOTManager.class).getTable(relatedTableId);
		String fn=null;
		// Only the part before the first dot is looked up, so "Customer.Name" resolves field
		// "Customer" in the related table.
		if(relatedFieldName.contains(".")){
			String[] ss = relatedFieldName.split("[.]");
			fn = ss[0];
		}else
			fn = relatedFieldName;
		GOT_Table.TableField eField = eTable.getTableFieldByName(fn);
		// An unknown field raises a WARN-level ERPException naming both table and field, instead
		// of leaving relatedFieldId unset.
		if(eField==null)
			throw new ERPException(ERPExceptionType.WARN, "Field不存在:"+eTable.getName()+"."+relatedFieldName);
		relatedFieldId = eField.getId();
		// The related type is taken from this item's own fieldType, not from the field that was
		// looked up.
		relatedFieldType=this.fieldType;
	}
	
	/**
	 * Copies the relation fields except relatedFieldType, which the new item gets only when init
	 * runs.
	 */
	public QueryRelationItem copy() {
		QueryRelationItem obj = new QueryRelationItem();
		obj.copyFrom(this);
		obj.fieldValue = fieldValue;
		obj.relatedTableId = relatedTableId;
		obj.relatedFieldId = relatedFieldId;
		obj.relatedFieldName = relatedFieldName;
		obj.relatedFieldValue = relatedFieldValue;
		obj.dataField = dataField;
		return obj;
	}
	
	public String getRelatedDBFieldName() {
		return DatabaseHelper.getFieldName(relatedFieldName);
	}
	/**
	 * Uses relatedFieldId as resolved by init together with the possibly dotted field name.
	 */
	public String getRelatedMappingFieldName() {
		return toMappingFieldName(relatedFieldId, relatedFieldName);
	}
}
