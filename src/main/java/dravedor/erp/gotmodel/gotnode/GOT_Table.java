package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent.DataTypeArrayItem;
import dravedor.erp.gotmodel.table.DatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * <pre>
 * 表实体
 * </pre>
 *
 */
public class GOT_Table extends GOT_Entity {

	// 自动查找字段组名称
	private static final String autoLookupFieldGroupName = "AutoLookup";
	// 启用标志字段名称
	private static final String sysActiveFieldName = "SysActive";

	// 标签
	protected String label;
	// 默认排序索引
	protected String defaultOrderBy_refid;
	// 临时表
	protected boolean temporary;
	// 记录创建修改信息
	protected GOT_Property_RecordCM recordCM;
	// 行号过滤字段
	protected String lineNumFilter_refid;
	// 表类型
	protected GOT_Property_TableType tableType;

	// 字段
	protected List<TableField> tableFields = new ArrayList<>();
	// 索引
	protected List<TableIndex> tableIndexes = new ArrayList<>();
	// 字段组
	protected List<TableFieldGroup> tableFieldGroups = new ArrayList<>();

	/**
	 * <pre>
	 * 表字段
	 * </pre>
	 *
	 */
	public abstract class TableField extends GOT_Inner {

		// 继承
		protected String extends_refid;
		// 标签
		protected String label;

		public GOT_Table getTable() {
			return GOT_Table.this;
		}

		public abstract DravedorDataType getDravedorDataType();

		public boolean hasExtends() {
			return StringUtils.isNotBlank(extends_refid);
		}

		public String getExtendsEntityId() {
			return extends_refid;
		}

		/**
		 * 继承的实体（数据类型或枚举）
		 */
		public GOT_Entity getExtendsEntity() {
			if (!hasExtends()) {
				return null;
			}
			return ObjectContainer.getInstance(GOTManager.class).getEntity(extends_refid);
		}

		public String getLabel() {
			if (StringUtils.isNotBlank(label)) {
				return label;
			}
			GOT_Entity extendsEntity = getExtendsEntity();
			if (extendsEntity != null) {
				return extendsEntity.getLabel();
			}
			return this.getName();
		}

		/**
		 * 数据库字段名称
		 */
		public String getDBFieldName() {
			return DatabaseHelper.getFieldName(this.getName());
		}
	}

	/**
	 * <pre>
	 * 表字段-复杂字段（帮助、显示长度、默认值、允许编辑）
	 * </pre>
	 *
	 */
	public abstract class TableFieldComplex extends TableField {

		// 帮助文本
		protected String helpText;
		// 显示长度
		protected int displayLength;
		// 默认值
		protected String defaultValue;
		// 允许编辑
		protected GOT_Property_AllowEdit allowEdit;

		public int getDisplayLength() {
			if (displayLength != -1) {
				return displayLength;
			}
			GOT_Entity extendsEntity = getExtendsEntity();
			if (extendsEntity instanceof GOT_DataType) {
				return ((GOT_DataType) extendsEntity).getDisplayLength();
			} else if (extendsEntity instanceof GOT_Enum) {
				return ((GOT_Enum) extendsEntity).getDisplayLength();
			}
			return displayLength;
		}

		public String getDefaultValue() {
			return defaultValue;
		}

		public GOT_Property_AllowEdit getAllowEdit() {
			return allowEdit;
		}
	}

	public class TableFieldString extends TableFieldComplex {

		// 字符串长度
		protected int stringSize;
		// 去除空格
		protected GOT_Property_Trim trim;
		// 大小写转换
		protected GOT_Property_ChangeCase changeCase;
		// 正则表达式
		protected String regular;
		// 非空
		protected boolean notNull;
		// 过滤字段
		protected String filterField_refid;

		@Override
		public DravedorDataType getDravedorDataType() {
			return DravedorDataType.TypeString;
		}

		private GOT_DataTypeString getExtendsDataType() {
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
			GOT_DataTypeString dataType = getExtendsDataType();
			return dataType != null ? dataType.getStringSize() : stringSize;
		}

		public GOT_Property_Trim getTrim() {
			if (trim != GOT_Property_Trim.Empty) {
				return trim;
			}
			GOT_DataTypeString dataType = getExtendsDataType();
			return dataType != null ? dataType.getTrim() : trim;
		}

		public GOT_Property_ChangeCase getChangeCase() {
			if (changeCase != GOT_Property_ChangeCase.Empty) {
				return changeCase;
			}
			GOT_DataTypeString dataType = getExtendsDataType();
			return dataType != null ? dataType.getChangeCase() : changeCase;
		}

		public String getRegular() {
			if (StringUtils.isNotBlank(regular)) {
				return regular;
			}
			GOT_DataTypeString dataType = getExtendsDataType();
			return dataType != null ? dataType.getRegular() : regular;
		}

		public boolean isNotNull() {
			return notNull;
		}

		public TableField getFilterField() {
			if (StringUtils.isBlank(filterField_refid)) {
				return null;
			}
			return GOT_Table.this.getTableField(filterField_refid);
		}
	}

	public class TableFieldLong extends TableFieldComplex {

		// 正则表达式
		protected String regular;
		// 非空
		protected boolean notNull;
		// 显示零值
		protected GOT_Property_Boolean showZero;
		// 千分位符
		protected GOT_Property_Boolean thousandSeperator;

		@Override
		public DravedorDataType getDravedorDataType() {
			return DravedorDataType.TypeLong;
		}

		private GOT_DataTypeLong getExtendsDataType() {
			GOT_Entity extendsEntity = getExtendsEntity();
			if (extendsEntity instanceof GOT_DataTypeLong) {
				return (GOT_DataTypeLong) extendsEntity;
			}
			return null;
		}

		public boolean getNotNull() {
			return notNull;
		}

		public boolean getShowZero() {
			if (showZero != GOT_Property_Boolean.Empty) {
				return showZero.parseBoolean();
			}
			GOT_DataTypeLong dataType = getExtendsDataType();
			return dataType != null && dataType.getShowZero().parseBoolean();
		}

		public boolean getThousandSeperator() {
			if (thousandSeperator != GOT_Property_Boolean.Empty) {
				return thousandSeperator.parseBoolean();
			}
			GOT_DataTypeLong dataType = getExtendsDataType();
			return dataType != null && dataType.getThousandSeperator().parseBoolean();
		}
	}

	public class TableFieldDecimal extends TableFieldComplex {

		// 小数位数
		protected int numOfDecimals;
		// 舍入方式
		protected GOT_Property_RoundOff roundOff;
		// 正则表达式
		protected String regular;
		// 非空
		protected boolean notNull;
		// 显示零值
		protected GOT_Property_Boolean showZero;
		// 千分位符
		protected GOT_Property_Boolean thousandSeperator;
		// 显示小数位数
		protected int displayDecimals;
		// 显示风格
		protected String displayStyle;

		@Override
		public DravedorDataType getDravedorDataType() {
			return DravedorDataType.TypeDecimal;
		}

		private GOT_DataTypeDecimal getExtendsDataType() {
			GOT_Entity extendsEntity = getExtendsEntity();
			if (extendsEntity instanceof GOT_DataTypeDecimal) {
				return (GOT_DataTypeDecimal) extendsEntity;
			}
			return null;
		}

		public int getNumOfDecimals() {
			if (numOfDecimals != -1) {
				return numOfDecimals;
			}
			GOT_DataTypeDecimal dataType = getExtendsDataType();
			return dataType != null ? dataType.getNumOfDecimals() : numOfDecimals;
		}

		public GOT_Property_RoundOff getRoundOff() {
			if (roundOff != GOT_Property_RoundOff.Empty) {
				return roundOff;
			}
			GOT_DataTypeDecimal dataType = getExtendsDataType();
			return dataType != null ? dataType.getRoundOff() : roundOff;
		}

		public String getRegular() {
			if (StringUtils.isNotBlank(regular)) {
				return regular;
			}
			GOT_DataTypeDecimal dataType = getExtendsDataType();
			return dataType != null ? dataType.getRegular() : regular;
		}

		public boolean getNotNull() {
			return notNull;
		}

		public boolean getShowZero() {
			if (showZero != GOT_Property_Boolean.Empty) {
				return showZero.parseBoolean();
			}
			GOT_DataTypeDecimal dataType = getExtendsDataType();
			return dataType != null && dataType.getShowZero().parseBoolean();
		}

		public boolean getThousandSeperator() {
			if (thousandSeperator != GOT_Property_Boolean.Empty) {
				return thousandSeperator.parseBoolean();
			}
			GOT_DataTypeDecimal dataType = getExtendsDataType();
			return dataType != null && dataType.getThousandSeperator().parseBoolean();
		}

		public int getDisplayDecimals() {
			if (displayDecimals != -1) {
				return displayDecimals;
			}
			GOT_DataTypeDecimal dataType = getExtendsDataType();
			return dataType != null ? dataType.getDisplayDecimals() : displayDecimals;
		}

		public String getDisplayStyle() {
			if (StringUtils.isNotBlank(displayStyle)) {
				return displayStyle;
			}
			GOT_DataTypeDecimal dataType = getExtendsDataType();
			return dataType != null ? dataType.getDisplayStyle() : displayStyle;
		}
	}

	public class TableFieldDate extends TableFieldComplex {

		// 正则表达式
		protected String regular;
		// 非空
		protected boolean notNull;
		// 显示风格
		protected String displayStyle;

		@Override
		public DravedorDataType getDravedorDataType() {
			return DravedorDataType.TypeDate;
		}

		public String getRegular() {
			if (StringUtils.isNotBlank(regular)) {
				return regular;
			}
			GOT_Entity extendsEntity = getExtendsEntity();
			return extendsEntity instanceof GOT_DataTypeDate ? ((GOT_DataTypeDate) extendsEntity).getRegular() : regular;
		}

		public boolean getNotNull() {
			return notNull;
		}

		public String getDisplayStyle() {
			if (StringUtils.isNotBlank(displayStyle)) {
				return displayStyle;
			}
			GOT_Entity extendsEntity = getExtendsEntity();
			return extendsEntity instanceof GOT_DataTypeDate ? ((GOT_DataTypeDate) extendsEntity).getDisplayStyle() : displayStyle;
		}
	}

	public class TableFieldTime extends TableFieldComplex {

		// 正则表达式
		protected String regular;
		// 非空
		protected boolean notNull;
		// 显示风格
		protected String displayStyle;

		@Override
		public DravedorDataType getDravedorDataType() {
			return DravedorDataType.TypeTime;
		}

		public String getRegular() {
			if (StringUtils.isNotBlank(regular)) {
				return regular;
			}
			GOT_Entity extendsEntity = getExtendsEntity();
			return extendsEntity instanceof GOT_DataTypeTime ? ((GOT_DataTypeTime) extendsEntity).getRegular() : regular;
		}

		public boolean getNotNull() {
			return notNull;
		}

		public String getDisplayStyle() {
			if (StringUtils.isNotBlank(displayStyle)) {
				return displayStyle;
			}
			GOT_Entity extendsEntity = getExtendsEntity();
			return extendsEntity instanceof GOT_DataTypeTime ? ((GOT_DataTypeTime) extendsEntity).getDisplayStyle() : displayStyle;
		}
	}

	public class TableFieldDateTime extends TableFieldComplex {

		// 正则表达式
		protected String regular;
		// 非空
		protected boolean notNull;
		// 显示风格
		protected String displayStyle;

		@Override
		public DravedorDataType getDravedorDataType() {
			return DravedorDataType.TypeDateTime;
		}

		public String getRegular() {
			if (StringUtils.isNotBlank(regular)) {
				return regular;
			}
			GOT_Entity extendsEntity = getExtendsEntity();
			return extendsEntity instanceof GOT_DataTypeDateTime ? ((GOT_DataTypeDateTime) extendsEntity).getRegular() : regular;
		}

		public boolean getNotNull() {
			return notNull;
		}

		public String getDisplayStyle() {
			if (StringUtils.isNotBlank(displayStyle)) {
				return displayStyle;
			}
			GOT_Entity extendsEntity = getExtendsEntity();
			return extendsEntity instanceof GOT_DataTypeDateTime ? ((GOT_DataTypeDateTime) extendsEntity).getDisplayStyle() : displayStyle;
		}
	}

	public class TableFieldBoolean extends TableFieldComplex {

		// 显示风格
		protected String displayStyle;

		@Override
		public DravedorDataType getDravedorDataType() {
			return DravedorDataType.TypeBoolean;
		}

		public String getDisplayStyle() {
			if (StringUtils.isNotBlank(displayStyle)) {
				return displayStyle;
			}
			GOT_Entity extendsEntity = getExtendsEntity();
			return extendsEntity instanceof GOT_DataTypeBoolean ? ((GOT_DataTypeBoolean) extendsEntity).getDisplayStyle() : displayStyle;
		}
	}

	public class TableFieldEnum extends TableFieldComplex {

		// 枚举来源
		protected GOT_Property_EnumSource enumSource;
		// 正则表达式
		protected String regular;
		// 显示风格
		protected String displayStyle;

		@Override
		public DravedorDataType getDravedorDataType() {
			return DravedorDataType.TypeEnum;
		}

		public String getDisplayStyle() {
			if (StringUtils.isNotBlank(displayStyle)) {
				return displayStyle;
			}
			GOT_Entity extendsEntity = getExtendsEntity();
			return extendsEntity instanceof GOT_DataTypeEnum ? ((GOT_DataTypeEnum) extendsEntity).getDisplayStyle() : displayStyle;
		}

		/**
		 * 字段继承的枚举实体（直接继承枚举，或经枚举数据类型继承）
		 */
		public GOT_Enum getEnumEntity() {
			GOT_Entity extendsEntity = getExtendsEntity();
			if (extendsEntity instanceof GOT_Enum) {
				return (GOT_Enum) extendsEntity;
			} else if (extendsEntity instanceof GOT_DataTypeEnum) {
				return ((GOT_DataTypeEnum) extendsEntity).getEnumEntity();
			}
			return null;
		}

		/**
		 * 枚举项列表，每项为{label, value}
		 */
		public List<Map<String, String>> getDataProvider() {
			List<Map<String, String>> dataProvider = new ArrayList<Map<String, String>>();
			GOT_Enum enumEntity = getEnumEntity();
			if (enumEntity != null) {
				for (GOT_Enum.GOT_EnumItem enumItem : enumEntity.getEnumItems()) {
					Map<String, String> item = new HashMap<String, String>();
					item.put("label", enumItem.getLabel());
					item.put("value", Integer.toString(enumItem.getValue()));
					dataProvider.add(item);
				}
			}
			return dataProvider;
		}
	}

	public class TableFieldClob extends TableField {

		@Override
		public DravedorDataType getDravedorDataType() {
			return DravedorDataType.TypeClob;
		}
	}

	public class TableFieldBlob extends TableField {

		@Override
		public DravedorDataType getDravedorDataType() {
			return DravedorDataType.TypeBlob;
		}
	}

	public class TableFieldComponent extends TableField {

		// 允许编辑
		protected GOT_Property_AllowEdit allowEdit;
		// 过滤字段
		protected String filterField_refid;

		@Override
		public DravedorDataType getDravedorDataType() {
			return DravedorDataType.TypeComponent;
		}

		public GOT_Property_AllowEdit getAllowEdit() {
			return allowEdit;
		}

		/**
		 * 继承的维度数据类型的维度项
		 */
		public List<DataTypeArrayItem> getDataTypeArrayItems() {
			GOT_Entity extendsEntity = getExtendsEntity();
			if (extendsEntity instanceof GOT_DataTypeComponent) {
				return ((GOT_DataTypeComponent) extendsEntity).getArrayItems();
			}
			return Collections.emptyList();
		}

		public DataTypeArrayItem getDataTypeArrayItem(String arrayItemName) {
			GOT_Entity extendsEntity = getExtendsEntity();
			if (extendsEntity instanceof GOT_DataTypeComponent) {
				return ((GOT_DataTypeComponent) extendsEntity).getArrayItemByName(arrayItemName);
			}
			return null;
		}

		public TableField getFilterField() {
			if (StringUtils.isBlank(filterField_refid)) {
				return null;
			}
			return GOT_Table.this.getTableField(filterField_refid);
		}
	}

	/**
	 * <pre>
	 * 表索引
	 * </pre>
	 *
	 */
	public class TableIndex extends GOT_Inner {

		// 唯一索引
		protected boolean unique;

		protected List<TableIndexItem> items = new ArrayList<>();

		/**
		 * <pre>
		 * 表索引项
		 * </pre>
		 *
		 */
		public class TableIndexItem extends GOT_Inner {

			// 字段
			protected String field_refid;
			// 维度项名称
			protected String arrayItem;
			// 排序
			protected GOT_Property_SortOrder sortOrder;

			public TableField getRefTableField() {
				return GOT_Table.this.getTableField(field_refid);
			}

			public String getArrayItem() {
				return arrayItem;
			}

			public GOT_Property_SortOrder getSortOrder() {
				return sortOrder;
			}
		}

		public boolean isUnique() {
			return unique;
		}

		public List<TableIndexItem> getIndexItems() {
			return Collections.unmodifiableList(items);
		}
	}

	/**
	 * <pre>
	 * 字段组
	 * </pre>
	 *
	 */
	public class TableFieldGroup extends GOT_Inner {

		// 标签
		protected String label;

		protected List<TableFieldGroupItem> items = new ArrayList<>();

		public String getLabel() {
			if (StringUtils.isNotBlank(label)) {
				return label;
			}
			return this.getName();
		}

		public List<TableFieldGroupItem> getTableFieldGroupItems() {
			return Collections.unmodifiableList(items);
		}
	}

	/**
	 * <pre>
	 * 字段组项
	 * </pre>
	 *
	 */
	public class TableFieldGroupItem extends GOT_Inner {

		// 字段
		protected String field_refid;

		public TableField getRefTableField() {
			return GOT_Table.this.getTableField(field_refid);
		}
	}

	@Override
	public String getLabel() {
		if (StringUtils.isNotBlank(label)) {
			return label;
		}
		return this.getName();
	}

	public boolean isTemporary() {
		return temporary;
	}

	public GOT_Property_RecordCM getRecordCM() {
		return recordCM;
	}

	public GOT_Property_TableType getTableType() {
		return tableType;
	}

	/**
	 * 数据库表名称
	 */
	public String getDBTableName() {
		return DatabaseHelper.getTableName(this.getName());
	}

	public List<TableField> getTableFields() {
		return Collections.unmodifiableList(tableFields);
	}

	public TableField getTableField(String tableFieldId) {
		for (TableField tableField : tableFields) {
			if (tableField.getId().equals(tableFieldId)) {
				return tableField;
			}
		}
		return null;
	}

	public TableField getTableFieldByName(String tableFieldName) {
		for (TableField tableField : tableFields) {
			if (tableField.getName().equals(tableFieldName)) {
				return tableField;
			}
		}
		return null;
	}

	public List<TableIndex> getTableIndexes() {
		return Collections.unmodifiableList(tableIndexes);
	}

	public TableIndex getTableIndex(String tableIndexId) {
		for (TableIndex tableIndex : tableIndexes) {
			if (tableIndex.getId().equals(tableIndexId)) {
				return tableIndex;
			}
		}
		return null;
	}

	public TableIndex getTableIndexByName(String tableIndexName) {
		for (TableIndex tableIndex : tableIndexes) {
			if (tableIndex.getName().equals(tableIndexName)) {
				return tableIndex;
			}
		}
		return null;
	}

	/**
	 * 默认排序索引
	 */
	public TableIndex getDefaultOrderBy() {
		if (StringUtils.isBlank(defaultOrderBy_refid)) {
			return null;
		}
		return getTableIndex(defaultOrderBy_refid);
	}

	/**
	 * 自动查找字段组（名称为AutoLookup的字段组），未定义时为不含字段的空组
	 */
	public TableFieldGroup getAutoLookupFieldGroup() {
		for (TableFieldGroup tableFieldGroup : tableFieldGroups) {
			if (autoLookupFieldGroupName.equals(tableFieldGroup.getName())) {
				return tableFieldGroup;
			}
		}
		TableFieldGroup emptyGroup = new TableFieldGroup();
		emptyGroup.name = autoLookupFieldGroupName;
		return emptyGroup;
	}

	/**
	 * 启用标志字段（名称为SysActive的字段），不存在时为null
	 */
	public TableField getSysActiveField() {
		return getTableFieldByName(sysActiveFieldName);
	}

	/**
	 * 关联主表为本表的全部字符串数据类型
	 */
	public List<GOT_DataTypeString> getDataTypesForMainTable() {
		List<GOT_DataTypeString> dataTypes = new ArrayList<>();
		List<GOT_DataTypeString> dataTypeStrings = ObjectContainer.getInstance(GOTManager.class)
				.getEntitys(GOT_DataTypeString.class);
		for (GOT_DataTypeString dataTypeString : dataTypeStrings) {
			if (dataTypeString.hasMainTable()
					&& this.getId().equals(dataTypeString.getDataTypeRelation().table_refid)) {
				dataTypes.add(dataTypeString);
			}
		}
		return dataTypes;
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.Table;
	}

}
