package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class GOT_DataTypeString extends GOT_DataType {

	// 字符串长度
	protected int stringSize;
	// 去除空格
	protected GOT_Property_Trim trim;
	// 大小写转换
	protected GOT_Property_ChangeCase changeCase;
	// 正则表达式
	protected String regular;
	// 查找窗体
	protected String formLookup_refid;
	// 过滤启用标志
	protected boolean filterSysActive;
	// 主表关联关系
	protected DataTypeRelation dataTypeRelation;

	/**
	 * <pre>
	 * 数据类型关联主表
	 * </pre>
	 *
	 */
	public class DataTypeRelation extends GOT_Inner {

		// 主表
		protected String table_refid;
		// 主表字段
		protected String field_refid;
		// 关联菜单项
		protected String refMenuItem_refid;
		// 主表过滤字段
		protected String filterField_refid;
		// 删除时校验引用
		protected boolean validateDelete;

		protected List<DataTypeRelationItemFixed> relationItems = new ArrayList<>();

		/**
		 * <pre>
		 * 关联条件-固定值
		 * </pre>
		 *
		 */
		public class DataTypeRelationItemFixed extends GOT_Inner {

			// 主表字段
			protected String field_refid;
			// 固定值
			protected String fixedValue;

			public GOT_Table.TableField getRefTableField() {
				GOT_Table refTable = GOT_DataTypeString.this.getRefTable();
				if (refTable == null) {
					return null;
				}
				return refTable.getTableField(field_refid);
			}

			public String getFixedValue() {
				return fixedValue;
			}
		}

		public List<DataTypeRelationItemFixed> getRelationItems() {
			return Collections.unmodifiableList(relationItems);
		}

		public boolean isValidateDelete() {
			return validateDelete;
		}

		public GOT_MenuItem getRefMenuItem() {
			if (StringUtils.isBlank(refMenuItem_refid)) {
				return null;
			}
			return ObjectContainer.getInstance(GOTManager.class).getMenuItem(refMenuItem_refid);
		}
	}

	@Override
	public DravedorDataType getDravedorDataType() {
		return DravedorDataType.TypeString;
	}

	private GOT_DataTypeString getExtendsString() {
		GOT_Entity extendsEntity = getExtendsEntity();
		if (extendsEntity instanceof GOT_DataTypeString) {
			return (GOT_DataTypeString) extendsEntity;
		}
		return null;
	}

	public int getStringSize() {
		if (stringSize != -1) {
			return stringSize;
		}
		GOT_DataTypeString extendsEntity = getExtendsString();
		return extendsEntity != null ? extendsEntity.getStringSize() : stringSize;
	}

	public GOT_Property_Trim getTrim() {
		if (trim != GOT_Property_Trim.Empty) {
			return trim;
		}
		GOT_DataTypeString extendsEntity = getExtendsString();
		return extendsEntity != null ? extendsEntity.getTrim() : trim;
	}

	public GOT_Property_ChangeCase getChangeCase() {
		if (changeCase != GOT_Property_ChangeCase.Empty) {
			return changeCase;
		}
		GOT_DataTypeString extendsEntity = getExtendsString();
		return extendsEntity != null ? extendsEntity.getChangeCase() : changeCase;
	}

	public String getRegular() {
		if (StringUtils.isNotBlank(regular)) {
			return regular;
		}
		GOT_DataTypeString extendsEntity = getExtendsString();
		return extendsEntity != null ? extendsEntity.getRegular() : regular;
	}

	public GOT_Form getFormLookupRefForm() {
		if (StringUtils.isNotBlank(formLookup_refid)) {
			return ObjectContainer.getInstance(GOTManager.class).getForm(formLookup_refid);
		}
		GOT_DataTypeString extendsEntity = getExtendsString();
		return extendsEntity != null ? extendsEntity.getFormLookupRefForm() : null;
	}

	public boolean getFilterSysActive() {
		return filterSysActive;
	}

	public DataTypeRelation getDataTypeRelation() {
		return dataTypeRelation;
	}

	/**
	 * 是否关联了主表
	 */
	public boolean hasMainTable() {
		return dataTypeRelation != null && StringUtils.isNotBlank(dataTypeRelation.table_refid);
	}

	public GOT_Table getRefTable() {
		if (!hasMainTable()) {
			return null;
		}
		return ObjectContainer.getInstance(GOTManager.class).getTable(dataTypeRelation.table_refid);
	}

	public GOT_Table.TableField getRefField() {
		GOT_Table refTable = getRefTable();
		if (refTable == null || StringUtils.isBlank(dataTypeRelation.field_refid)) {
			return null;
		}
		return refTable.getTableField(dataTypeRelation.field_refid);
	}

	public GOT_Table.TableField getRefFilterField() {
		GOT_Table refTable = getRefTable();
		if (refTable == null || StringUtils.isBlank(dataTypeRelation.filterField_refid)) {
			return null;
		}
		return refTable.getTableField(dataTypeRelation.filterField_refid);
	}

	/**
	 * 继承此数据类型的数据类型，以及维度项引用此数据类型的维度数据类型
	 */
	@Override
	public List<GOT_DataType> getSubDataTypes() {
		List<GOT_DataType> subDataTypes = super.getSubDataTypes();
		List<GOT_DataTypeComponent> dataTypeComponents = ObjectContainer.getInstance(GOTManager.class)
				.getEntitys(GOT_DataTypeComponent.class);
		for (GOT_DataTypeComponent dataTypeComponent : dataTypeComponents) {
			if (dataTypeComponent.getArrayItemByRefDataType(this) != null) {
				subDataTypes.add(dataTypeComponent);
			}
		}
		return subDataTypes;
	}

}
