package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * 查询项基类：所属表、字段及别名
 */
public abstract class QueryAbstractItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public String tableId;
	public String fieldId;
	/**字段名称。复合字段的元素为 字段名.元素名；方案字段为 namespace.fieldName*/
	public String fieldName;
	public DravedorDataType fieldType;
	public String aliasName;

	/**
	 * 按表编号与字段名称取得字段编号与字段类型，字段名称为空时不处理
	 */
	public void init() {
		if (StringUtils.isBlank(fieldName)) {
			return;
		}
		GOT_Table.TableField eField = findTableField(tableId, fieldName);
		fieldId = eField.getId();
		fieldType = getQueryDataType(eField, fieldName);
	}

	/**
	 * 按表编号与字段名称查找字段：先按完整名称（含方案字段 namespace.fieldName），
	 * 找不到且名称为 A.B（复合字段的元素）时取字段A；字段不存在时报错
	 */
	public static GOT_Table.TableField findTableField(String tableId, String fieldName) {
		GOT_Table eTable = ObjectContainer.getInstance(GOTManager.class).getTable(tableId);
		GOT_Table.TableField eField = eTable.getTableFieldByName(fieldName);
		if (eField == null && fieldName.contains(".")) {
			eField = eTable.getTableFieldByName(fieldName.substring(0, fieldName.lastIndexOf('.')));
		}
		if (eField == null) {
			throw new ERPException(ERPExceptionType.WARN, "Field不存在:" + eTable.getName() + "." + fieldName);
		}
		return eField;
	}

	/**
	 * 查询条件使用的字段类型：复合字段的元素（名称与字段名不同）按字符串处理
	 */
	public static DravedorDataType getQueryDataType(GOT_Table.TableField eField, String fieldName) {
		DravedorDataType dataType = eField.getDravedorDataType();
		if (dataType == DravedorDataType.TypeComponent && !fieldName.equals(eField.getName())) {
			return DravedorDataType.TypeString;
		}
		return dataType;
	}

	public void copyFrom(QueryAbstractItem item) {
		this.tableId = item.tableId;
		this.fieldId = item.fieldId;
		this.fieldName = item.fieldName;
		this.fieldType = item.fieldType;
		this.aliasName = item.aliasName;
	}

	public String getFieldName() {
		return fieldName;
	}

	/**
	 * HQL中的属性路径：方案字段 namespace.fieldName 映射为 namespace(点换为下划线)$fieldName，
	 * 复合字段元素 A.B 保持 映射名(A).B
	 */
	public String getMappingFieldName() {
		return toMappingFieldName(fieldId, fieldName);
	}

	/**
	 * 按字段编号判断是否为方案字段，返回Hibernate映射中的属性名
	 */
	static String toMappingFieldName(String id, String name) {
		if (id != null && GOTDom4jUtils.isNamespaceId(id)) {
			String namespace = GOTDom4jUtils.getNamespaceById(id);
			String simpleName = name.substring(namespace.length() + 1);
			return namespace.replace(".", "_") + "$" + simpleName;
		} else {
			return name;
		}
	}
}
