/*
 * Relation condition tying this item's field to a field of another table, with a value for each
 * side. init finds relatedFieldName in the table whose id is relatedTableId and stores that
 * field's id. copy builds a new item from the base fields plus the values, ids and names.
 */
package dravedor.erp.gotmodel.sqlquery;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

import java.io.Serializable;

public class QueryRelationItem extends QueryAbstractItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public String fieldValue; // 当前条件的值
	public String relatedTableId; // 关联表Id
	public String relatedFieldId; // 关联字段Id
	public String relatedFieldName; // 关联字段名
	@Deprecated
	public DravedorDataType relatedFieldType; // 关联字段类型
	public String relatedFieldValue; // 当前条件的关联值
	public String dataField; // 数据

	@Override
	public void init() {
		super.init();
		GOT_Table eTable = ObjectContainer.getInstance(GOTManager.class).getTable(relatedTableId);
		String fn;
		// Only the text before the first dot names the field, so 'a.b' is looked up as 'a'.
		if (relatedFieldName.contains(".")) {
			String[] ss = relatedFieldName.split("[.]");
			fn = ss[0];
		} else {
			fn = relatedFieldName;
		}
		GOT_Table.TableField eField = eTable.getTableFieldByName(fn);
		// An unknown field aborts init with a warning-level ERPException showing the full dotted
		// name.
		if (eField == null) {
			throw new ERPException(ERPExceptionType.WARN, "Field不存在:" + eTable.getName() + "." + relatedFieldName);
		}
		relatedFieldId = eField.getId();
		// Mirrors this item's own fieldType rather than the type of the looked-up field.
		relatedFieldType = this.fieldType;
	}

	public QueryRelationItem copy() {
		QueryRelationItem obj = new QueryRelationItem();
		obj.copyFrom(this);
		obj.fieldValue = this.fieldValue;
		obj.relatedTableId = this.relatedTableId;
		obj.relatedFieldId = this.relatedFieldId;
		obj.relatedFieldName = this.relatedFieldName;
		obj.relatedFieldValue = this.relatedFieldValue;
		obj.dataField = this.dataField;
		return obj;
	}
}
