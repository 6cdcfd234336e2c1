/*
 * Holds a form definition in the metadata model: a title and form type, a set of data sources that
 * bind table fields, and a designer whose flat list of form items describes the layout. Nearly
 * every getter resolves a setting the same way: a local value is returned unless it holds an
 * inherit marker (an Empty enum constant, -1, null or a blank string), and otherwise the value
 * comes from the bound data-source field, its table field, or a data type entity fetched from the
 * GOTManager obtained through ObjectContainer. References between parts are stored as id strings
 * and resolved on each call by a linear search, so nothing is cached and an unmatched id usually
 * yields null. Every nested class is an inner class, so data sources, fields and items reach their
 * owning form through GOT_Form.this. Each item's getPropertyMap builds a flat name-to-value map,
 * subclasses adding their keys after their parent's, and FormDesign.getFormItemsProperty gathers
 * these maps for the whole form.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent.DataTypeArrayItem;
import dravedor.erp.gotmodel.gotnode.GOT_Enum.GOT_EnumItem;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceAggregation;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceAggregation.FormDataSourceAggregationItem;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceField;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceFieldBoolean;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceFieldComponent;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceFieldDate;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceFieldDateTime;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceFieldDecimal;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceFieldEnum;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceFieldLong;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceFieldNormal;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceFieldString;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceFieldTime;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItem;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableField;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldBoolean;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldComplex;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldComponent;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldDate;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldDateTime;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldDecimal;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldEnum;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldLong;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldString;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

/**
 * Form entity. getFormDataSource, getFormDataSourceByName, getFormDataSourceRoots and
 * getFormDataSources read the list inside formDataSources directly, so formDataSources must be set
 * before any of them is called.
 */
public class GOT_Form extends GOT_Entity {
	// 标题
	protected String title;

	// 窗体类型
	protected GOT_Property_FormType formType;

	// 数据源
	protected FormDataSources formDataSources;

	// 窗体设计器
	protected FormDesign formDesign;

	/**
	 * <pre>
	 * 窗体数据源集合
	 * </pre>
	 * 
	 */
	class FormDataSources extends GOT_Inner {

		protected String sourceName;
		protected String sourceAlias;

		// 数据源列表
		protected List<FormDataSource> dataSources = new ArrayList<>();

	}

	/**
	 * <pre>
	 * 窗体数据源-根（独立数据源）
	 * </pre>
	 * 
	 */
	public class FormDataSourceRoot extends FormDataSource {

		// 关联数据源
		protected String relationSource_refid;
		// 主从关系
		protected GOT_Property_RelationType relationType;

		// 全量加载数据
		protected boolean fetchAll;

		// 排序方式
		protected String defaultOrderBy_refid;
		// 排序反转
		protected boolean reverse;

		// 加载位置
		protected GOT_Property_StartPosition startPosition;
		// 插入位置
		protected GOT_Property_InsertAt insertAt;

		// 允许外联查询
		protected boolean externalJoin;

		// 锁定字段
		protected String lockField;

		/**
		 * Permission flags for the data source; each is returned unchanged by its isAllowXxx
		 * getter, with no fallback to the table.
		 */
		protected boolean allowAdd;
		protected boolean allowDelete;
		protected boolean allowEdit;
		protected boolean allowSave;
		protected boolean allowChangeQuery;
		protected boolean allowExport;
		protected boolean allowAttachment;
		protected boolean allowFetchAll;

		/**
		 * Compared against Aggregate by FormItem_Editor.getDisplayLength, which only then consults
		 * the aggregation items for an editor whose data method is Aggregation.
		 */
		protected GOT_Property_FormDataSourceType formDataSourceType;

		/**
		 * Starts as true, so a data source counts total records unless the flag is cleared.
		 */
		protected boolean countTotalRecords = true;

		// 数据透视-源
		protected String pivotSource_innerId;
		protected String pivotSource_value;

		// 数据透视-列
		protected String pivotColumn_refInnerId;
		/**
		 * Dotted text naming the pivot column; for a component field the part after the last dot
		 * is the array item name, so "Spec.Size" selects item "Size".
		 */
		protected String pivotColumn_value;

		// 数据透视-聚合类型
		protected GOT_Property_PivotAggregateType pivotAggregateType;

		// 数据透视-聚合列
		protected String pivotAggregateColumn_refInnerId;
		/**
		 * Same dotted form as pivotColumn_value, read by getPivotAggregateColumnRefArrayItem.
		 */
		protected String pivotAggregateColumn_value;

		// 分组
		protected FormDataSourceGroupBy groupBy;
		// 聚合
		protected FormDataSourceAggregation aggregation;

		public boolean isReverse() {
			return reverse;
		}

		public GOT_Property_FormDataSourceType getFormDataSourceType() {
			return formDataSourceType;
		}

		public boolean isCountTotalRecords() {
			return countTotalRecords;
		}

		/**
		 * Uses the configured index id when it is not blank and otherwise the table's own default
		 * ordering; both paths go through getRefTable, which returns null when table_refid is
		 * blank.
		 */
		public GOT_Table.TableIndex getDefaultOrderByRefTableIndex() {
			if (StringUtils.isNotBlank(defaultOrderBy_refid)) {
				GOT_Table refTable = this.getRefTable();
				return refTable.getTableIndex(defaultOrderBy_refid);
			} else {
				return this.getRefTable().getDefaultOrderBy();
			}
		}

		/**
		 * Resolved against the owning form's data sources; a null or unmatched id gives null.
		 */
		public FormDataSource getRelationSource() {
			return GOT_Form.this.getFormDataSource(relationSource_refid);
		}

		public GOT_Property_RelationType getRelationType() {
			return relationType;
		}

		public boolean isAllowAdd() {
			return allowAdd;
		}

		public boolean isAllowDelete() {
			return allowDelete;
		}

		public boolean isAllowEdit() {
			return allowEdit;
		}

		public boolean isAllowSave() {
			return allowSave;
		}

		public boolean isAllowChangeQuery() {
			return allowChangeQuery;
		}

		public boolean isAllowExport() {
			return allowExport;
		}

		public boolean isAllowAttachment() {
			return allowAttachment;
		}

		public boolean isAllowFetchAll() {
			return allowFetchAll;
		}

		public GOT_Property_PivotAggregateType getPivotAggregateType() {
			return pivotAggregateType;
		}

		/**
		 * A configured id that matches no data source returns null rather than falling back to
		 * this source.
		 */
		public FormDataSource getPivotDataSource() {
			// 如果没有配置 就使用自身的数据源
			if (StringUtils.isNotBlank(pivotSource_innerId)) {
				return GOT_Form.this.getFormDataSource(pivotSource_innerId);
			} else {
				return this;
			}
		}

		/**
		 * The field is looked up in the pivot data source's table, which differs from this
		 * source's own table when pivotSource_innerId names another source; a blank column id
		 * gives null.
		 */
		public TableField getPivotColumnRefTableField() {
			// 透视字段关联的字段ID
			if (StringUtils.isNotBlank(pivotColumn_refInnerId)) {
				return this.getPivotDataSource().getRefTable().getTableField(pivotColumn_refInnerId);
			} else {
				return null;
			}
		}

		/**
		 * Returns an array item only when the pivot column is a component table field and
		 * pivotColumn_value contains a dot; the text after the last dot is compared by name with
		 * each array item, so "A.B.Size" looks for "Size". Every other case, including no name
		 * match, gives null.
		 */
		public DataTypeArrayItem getPivotColumnRefArrayItem() {
			TableField pivotColumnRefTableField = getPivotColumnRefTableField();
			if (pivotColumnRefTableField instanceof TableFieldComponent) {
				if (pivotColumn_value.contains(".")) {
					String arrayItemName = pivotColumn_value.substring(pivotColumn_value.lastIndexOf(".") + 1);
					List<DataTypeArrayItem> dataTypeArrayItems = (List<DataTypeArrayItem>) ((TableFieldComponent) pivotColumnRefTableField).getDataTypeArrayItems();
					for (DataTypeArrayItem dataTypeArrayItem : dataTypeArrayItems) {
						if (dataTypeArrayItem.getName().equals(arrayItemName)) {
							return dataTypeArrayItem;
						}
					}
				}
			}

			return null;
		}

		/**
		 * Mirrors getPivotColumnRefTableField for the aggregate column, also resolved against the
		 * pivot data source's table rather than this source's table.
		 */
		public TableField getPivotAggregateColumnRefTableField() {
			if (StringUtils.isNotBlank(pivotAggregateColumn_refInnerId)) {
				return this.getPivotDataSource().getRefTable().getTableField(pivotAggregateColumn_refInnerId);
			} else {
				return null;
			}
		}

		/**
		 * Same rule as getPivotColumnRefArrayItem but driven by pivotAggregateColumn_value:
		 * component field, dotted value, last segment matched by name, null otherwise.
		 */
		public DataTypeArrayItem getPivotAggregateColumnRefArrayItem() {
			TableField pivotAggregateColumnRefTableField = getPivotAggregateColumnRefTableField();
			if (pivotAggregateColumnRefTableField instanceof TableFieldComponent) {
				if (pivotAggregateColumn_value.contains(".")) {
					String arrayItemName = pivotAggregateColumn_value.substring(pivotAggregateColumn_value.lastIndexOf(".") + 1);
					List<DataTypeArrayItem> dataTypeArrayItems = (List<DataTypeArrayItem>) ((TableFieldComponent) pivotAggregateColumnRefTableField).getDataTypeArrayItems();
					for (DataTypeArrayItem dataTypeArrayItem : dataTypeArrayItems) {
						if (dataTypeArrayItem.getName().equals(arrayItemName)) {
							return dataTypeArrayItem;
						}
					}
				}
			}

			return null;
		}

		public FormDataSourceGroupBy getGroupBy() {
			return groupBy;
		}

		public FormDataSourceAggregation getAggregation() {
			return aggregation;
		}
	}

	/**
	 * <pre>
	 * 窗体数据源-关联
	 * </pre>
	 * 
	 */
	public class FormDataSourceJoin extends FormDataSource {

		// 关联数据源
		protected String joinSource_refid;
		// 关联形式
		protected GOT_Property_JoinType joinType;

		public GOT_Property_JoinType getJoinType() {
			return joinType;
		}

		/**
		 * Resolves joinSource_refid among the form's data sources; null when it matches none.
		 */
		public FormDataSource getJoinSource() {
			return GOT_Form.this.getFormDataSource(joinSource_refid);
		}
	}

	/**
	 * <pre>
	 * 窗体数据源
	 * </pre>
	 * 
	 */
	public class FormDataSource extends GOT_Inner {

		/**
		 * Id of the bound table; getRefTable fetches the table by this id on every call.
		 */
		protected String table_refid;
		// 自定义别名
		protected String label;

		/**
		 * Fields in definition order; each lookup method returns the first match, so when two
		 * fields share a name or a table field id the earlier one wins.
		 */
		protected List<FormDataSourceField> fields = new ArrayList<>();

		// 关联关系
		protected FormDataSourceRelation formDataSourceRelation;

		/**
		 * Base of all data-source fields. field_refid names a table field of the enclosing data
		 * source's table, and each subclass fixes its DravedorDataType and adds overrides that
		 * fall back to that table field.
		 */
		public abstract class FormDataSourceField extends GOT_Inner {

			// 关联字段
			protected String field_refid;
			// 关联字段文本
			protected String field_Text;
			// 自定义标签
			protected String label;

			// 可否从数据库加载
			protected boolean fetch;

			/**
			 * Looked up through the enclosing data source's table on every call, so a data source
			 * without a table_refid cannot resolve its fields.
			 */
			public TableField getRefTableField() {
				return FormDataSource.this.getRefTable().getTableField(field_refid);
			}

			/**
			 * A label made only of whitespace counts as blank and falls through to the table
			 * field's label.
			 */
			public String getLabel() {
				if (StringUtils.isNotBlank(label)) {
					return label;
				}
				return getRefTableField().getLabel();
			}

			public boolean isFetch() {
				return fetch;
			}

			public abstract DravedorDataType getDataType();

		}

		/**
		 * Adds display and edit settings that use an inherit marker: -1 for displayLength and
		 * Empty for allowEdit.
		 */
		public abstract class FormDataSourceFieldNormal extends FormDataSourceField {
			protected String helpText;

			protected int displayLength;

			protected String defaultValue;

			protected GOT_Property_AllowEdit allowEdit;

			protected GOT_Property_Boolean visible;

			public GOT_Property_Boolean getVisible() {
				return visible;
			}

			/**
			 * Returns the local length unless it is -1. Otherwise a complex table field gives its
			 * own length; a component table field whose extends entity is a GOT_DataTypeComponent
			 * and whose field_Text contains a dot gives the length of the named array item's data
			 * type, e.g. "Dim.Width" uses item "Width". Anything else returns the local value,
			 * which is -1 at that point.
			 */
			public int getDisplayLength() {
				if (this.displayLength != -1) {
					return this.displayLength;
				}
				TableField tableField = getRefTableField();
				if (tableField instanceof TableFieldComplex) {
					TableFieldComplex tableFieldComplex = (TableFieldComplex) tableField;
					return tableFieldComplex.getDisplayLength();
				} else if (tableField instanceof TableFieldComponent) {
					GOT_Entity extendsEntity = tableField.getExtendsEntity();
					if (extendsEntity instanceof GOT_DataTypeComponent) {
						if (this.field_Text.contains(".")) {
							GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent) extendsEntity;
							String arrayItem = this.field_Text.substring(this.field_Text.lastIndexOf(".") + 1);
							return dataTypeComponent.getArrayItemByName(arrayItem).getRefDataType().getDisplayLength();
						}
					}
				}

				return this.displayLength;
			}

			/**
			 * Empty means inherit: complex and component table fields supply their own setting,
			 * and any other table field leaves the result as Empty. The local variable shadows the
			 * field of the same name.
			 */
			public GOT_Property_AllowEdit getAllowEdit() {
				if (this.allowEdit != GOT_Property_AllowEdit.Empty) {
					return this.allowEdit;
				}

				TableField tableField = getRefTableField();
				GOT_Property_AllowEdit allowEdit = GOT_Property_AllowEdit.Empty;
				if (tableField instanceof TableFieldComplex) {
					TableFieldComplex tableFieldComplex = (TableFieldComplex) tableField;
					allowEdit = tableFieldComplex.getAllowEdit();
				} else if (tableField instanceof TableFieldComponent) {
					TableFieldComponent fieldComponent = (TableFieldComponent) tableField;
					allowEdit = fieldComponent.getAllowEdit();
				}

				return allowEdit;
			}
		}

		// String
		public class FormDataSourceFieldString extends FormDataSourceFieldNormal {

			// 非空
			protected GOT_Property_Boolean notnull;

			/**
			 * Reads the tri-state override: True and False answer directly, Empty defers to the
			 * table field, and any other constant raises an ERPException. A table field that is
			 * not a TableFieldString gives false.
			 */
			public boolean isNotNull() {
				if (notnull != GOT_Property_Boolean.Empty) {
					if (notnull == GOT_Property_Boolean.True) {
						return true;
					}
					if (notnull == GOT_Property_Boolean.False) {
						return false;
					}
					throw new ERPException(ERPExceptionType.ERROR, String.format("暂不支持的Property_Boolean值%s", notnull.name()));
				}
				TableField refTableField = getRefTableField();
				if (refTableField instanceof TableFieldString) {
					return ((TableFieldString) refTableField).isNotNull();
				} else {
					return false;
				}
			}

			@Override
			public DravedorDataType getDataType() {
				return DravedorDataType.TypeString;
			}
		}

		/**
		 * Each getter here uses the local value unless it is Empty and otherwise casts the bound
		 * table field to TableFieldLong, so the field must be bound to a long table field or the
		 * cast throws ClassCastException.
		 */
		public class FormDataSourceFieldLong extends FormDataSourceFieldNormal {
			protected GOT_Property_Boolean notnull;

			protected GOT_Property_Boolean showZero;

			protected GOT_Property_Boolean thousandSeperator;

			public boolean getNotNull() {
				if (notnull != GOT_Property_Boolean.Empty) {
					return notnull.parseBoolean();
				}
				TableFieldLong refTableField = (TableFieldLong) getRefTableField();
				return refTableField.getNotNull();
			}

			public boolean getShowZero() {
				if (this.showZero != GOT_Property_Boolean.Empty)
					return this.showZero.parseBoolean();
				TableFieldLong tableField = (TableFieldLong) this.getRefTableField();
				return tableField.getShowZero();
			}

			public boolean getThousandSeperator() {
				if (this.thousandSeperator != GOT_Property_Boolean.Empty)
					return this.thousandSeperator.parseBoolean();
				TableFieldLong tableField = (TableFieldLong) this.getRefTableField();
				return tableField.getThousandSeperator();
			}

			@Override
			public DravedorDataType getDataType() {
				return DravedorDataType.TypeLong;
			}
		}

		// 浮点数
		public class FormDataSourceFieldDecimal extends FormDataSourceFieldNormal {
			// 非空
			protected GOT_Property_Boolean notnull;

			// 显示零值
			protected GOT_Property_Boolean showZero;

			// 千分位符
			protected GOT_Property_Boolean thousandSeperator;

			/**
			 * -1 means inherit from the TableFieldDecimal; getDisplayDecimals casts the bound
			 * table field to that type, as do the other fallbacks in this class.
			 */
			protected int displayDecimals;

			/**
			 * Inherits when blank, so an empty or whitespace style is replaced by the table
			 * field's style; the date, time, boolean and enum fields inherit only on null.
			 */
			protected String displayStyle;

			@Override
			public DravedorDataType getDataType() {
				return DravedorDataType.TypeDecimal;
			}

			public boolean getNotNull() {
				if (notnull != GOT_Property_Boolean.Empty) {
					return notnull.parseBoolean();
				}
				TableFieldDecimal refTableField = (TableFieldDecimal) getRefTableField();
				return refTableField.getNotNull();
			}

			public boolean getShowZero() {
				if (showZero != GOT_Property_Boolean.Empty) {
					return showZero.parseBoolean();
				}
				TableFieldDecimal refTableField = (TableFieldDecimal) getRefTableField();
				return refTableField.getShowZero();
			}

			public boolean getThousandSeperator() {
				if (thousandSeperator != GOT_Property_Boolean.Empty) {
					return thousandSeperator.parseBoolean();
				}
				TableFieldDecimal refTableField = (TableFieldDecimal) getRefTableField();
				return refTableField.getThousandSeperator();
			}

			public int getDisplayDecimals() {
				if (this.displayDecimals != -1) {
					return this.displayDecimals;
				}
				TableFieldDecimal refTableField = (TableFieldDecimal) getRefTableField();
				return refTableField.getDisplayDecimals();
			}

			public String getDisplayStyle() {
				if (StringUtils.isNotBlank(this.displayStyle)) {
					return this.displayStyle;
				}
				TableFieldDecimal refTableField = (TableFieldDecimal) getRefTableField();
				return refTableField.getDisplayStyle();
			}
		}

		/**
		 * Date field; its fallbacks cast the bound table field to TableFieldDate.
		 */
		public class FormDataSourceFieldDate extends FormDataSourceFieldNormal {

			// 非空
			protected GOT_Property_Boolean notnull;

			// 显示格式
			protected String displayStyle;

			@Override
			public DravedorDataType getDataType() {
				return DravedorDataType.TypeDate;
			}

			public boolean getNotNull() {

				if (notnull != GOT_Property_Boolean.Empty) {
					return notnull.parseBoolean();
				}

				TableFieldDate refTableField = (TableFieldDate) getRefTableField();

				return refTableField.getNotNull();
			}

			/**
			 * Only null inherits; an empty string set locally is returned as is.
			 */
			public String getDisplayStyle() {
				if (this.displayStyle != null) {
					return this.displayStyle;
				}
				TableFieldDate refTableField = (TableFieldDate) getRefTableField();
				return refTableField.getDisplayStyle();
			}

		}

		/**
		 * Time field; same override rules as the date field, with fallbacks cast to
		 * TableFieldTime.
		 */
		public class FormDataSourceFieldTime extends FormDataSourceFieldNormal {

			// 非空
			protected GOT_Property_Boolean notnull;

			// 显示格式
			protected String displayStyle;

			@Override
			public DravedorDataType getDataType() {
				return DravedorDataType.TypeTime;
			}

			public boolean getNotNull() {
				if (notnull != GOT_Property_Boolean.Empty) {
					return notnull.parseBoolean();
				}
				TableFieldTime refTableField = (TableFieldTime) getRefTableField();
				return refTableField.getNotNull();
			}

			public String getDisplayStyle() {
				if (this.displayStyle != null) {
					return this.displayStyle;
				}
				TableFieldTime refTableField = (TableFieldTime) getRefTableField();
				return refTableField.getDisplayStyle();
			}
		}

		/**
		 * Date-time field; same override rules, with fallbacks cast to TableFieldDateTime.
		 */
		public class FormDataSourceFieldDateTime extends FormDataSourceFieldNormal {

			// 非空
			protected GOT_Property_Boolean notnull;

			// 显示格式
			protected String displayStyle;

			@Override
			public DravedorDataType getDataType() {
				return DravedorDataType.TypeDateTime;
			}

			public boolean getNotNull() {
				if (notnull != GOT_Property_Boolean.Empty) {
					return notnull.parseBoolean();
				}
				TableFieldDateTime refTableField = (TableFieldDateTime) getRefTableField();
				return refTableField.getNotNull();
			}

			public String getDisplayStyle() {
				if (this.displayStyle != null) {
					return this.displayStyle;
				}
				TableFieldDateTime refTableField = (TableFieldDateTime) getRefTableField();
				return refTableField.getDisplayStyle();
			}
		}

		// Boolean
		public class FormDataSourceFieldBoolean extends FormDataSourceFieldNormal {

			// 显示格式
			protected String displayStyle;

			@Override
			public DravedorDataType getDataType() {
				return DravedorDataType.TypeBoolean;
			}

			/**
			 * Null inherits from the TableFieldBoolean bound to this field; an empty string is
			 * kept.
			 */
			public String getDisplayStyle() {
				if (this.displayStyle != null) {
					return this.displayStyle;
				}
				TableFieldBoolean refTableField = (TableFieldBoolean) getRefTableField();
				return refTableField.getDisplayStyle();
			}

		}

		/**
		 * Enum field; display style and data provider both come from the bound TableFieldEnum.
		 */
		public class FormDataSourceFieldEnum extends FormDataSourceFieldNormal {

			// 显示格式
			protected String displayStyle;

			public String getDisplayStyle() {
				if (this.displayStyle != null) {
					return this.displayStyle;
				}
				TableFieldEnum refTableField = (TableFieldEnum) getRefTableField();
				return refTableField.getDisplayStyle();
			}

			@Override
			public DravedorDataType getDataType() {
				return DravedorDataType.TypeEnum;
			}

			/**
			 * Builds a new list holding the same item maps as the table field's provider, so
			 * adding or removing entries does not change the list the table field returned, while
			 * changing one of the maps changes the shared map. An empty table provider gives an
			 * empty list, not null.
			 */
			public List<Map<String, String>> getDataProvider() {
				List<Map<String, String>> dataProvider = new ArrayList<Map<String, String>>();
				TableFieldEnum tableField = (TableFieldEnum) this.getRefTableField();
				List<Map<String, String>> tableFieldDataProvider = (List<Map<String, String>>) tableField.getDataProvider();
				for(Map<String, String> itemMap : tableFieldDataProvider) {
					dataProvider.add(itemMap);
				}
				return dataProvider;
			}

		}

		/**
		 * Component field: it extends FormDataSourceField directly, not FormDataSourceFieldNormal,
		 * so callers that test for the normal class pass over it; form items read its visibility
		 * through getVisible.
		 */
		public class FormDataSourceFieldComponent extends FormDataSourceField {

			protected GOT_Property_AllowEdit allowEdit;

			protected GOT_Property_Boolean visible;

			@Override
			public DravedorDataType getDataType() {
				return DravedorDataType.TypeComponent;
			}

			public GOT_Property_Boolean getVisible() {
				return this.visible;
			}
		}

		/**
		 * Grouping settings of a data source; each item names either a field of this source or a
		 * field of another source of the same form.
		 */
		public class FormDataSourceGroupBy extends GOT_Inner {

			protected List<FormDataSourceGroupByItem> groupByItems = new ArrayList<>();

			/**
			 * Base of group-by items; getFormDataSource returns the data source that owns this
			 * group-by.
			 */
			public abstract class FormDataSourceGroupByItem extends GOT_Inner {

				public FormDataSource getFormDataSource() {
					return FormDataSource.this;
				}
			}

			public class FormDataSourceGroupByItemField extends FormDataSourceGroupByItem {
				/**
				 * ref_FieldId holds a table field id, matched against each data-source field's
				 * field_refid rather than its own id.
				 */
				protected String ref_FieldId;

				protected String ref_FieldName;

				protected String ref_ArrayItemId;

				protected String ref_ArrayItemName;

				/**
				 * Throws a RuntimeException when no field id is set and a NullPointerException
				 * carrying the message when no data-source field is bound to that table field.
				 */
				public TableField getRefTableField() {
					if (StringUtils.isBlank(ref_FieldId)) {
						throw new RuntimeException(
								String.format("Form【%s】数据源【%s】GroupByItem【%s】关联字段为空", GOT_Form.this.id, FormDataSource.this.id, this.id));
					}

					FormDataSourceField dataSourceField = FormDataSource.this.getDataSourceFieldByTableFieldId(ref_FieldId);
					Objects.requireNonNull(dataSourceField,
							String.format("Form【%s】数据源【%s】GroupByItem【%s】关联数据源字段不存在", GOT_Form.this.id, FormDataSource.this.id, this.id));

					return dataSourceField.getRefTableField();
				}

				/**
				 * Only component-typed table fields have an array item: a blank item id then
				 * throws, otherwise the item is fetched by id from the field's extends entity,
				 * cast to GOT_DataTypeComponent. Any other data type gives null.
				 */
				public DataTypeArrayItem getRefArrayItem() {
					TableField tableField = this.getRefTableField();
					if (tableField.getDravedorDataType() == DravedorDataType.TypeComponent) {
						if (StringUtils.isBlank(ref_ArrayItemId)) {
							throw new RuntimeException(
									String.format("Form【%s】数据源【%s】GroupByItem【%s】关联维度项为空", GOT_Form.this.id, FormDataSource.this.id, this.id));
						}

						// 获得从表关联的维度类型、维度项
						GOT_DataTypeComponent extendsEntity = (GOT_DataTypeComponent) tableField.getExtendsEntity();
						return extendsEntity.getArrayItem(ref_ArrayItemId);
					}
					return null;
				}

			}

			/**
			 * Group-by on a field of another data source of the same form, named by
			 * ref_UnionSourceId.
			 */
			public class FormDataSourceGroupByItemUnionField extends FormDataSourceGroupByItem {

				protected String ref_UnionSourceId;
				protected String ref_UnionSourceName;
				protected String ref_UnionFieldId;
				protected String ref_UnionFieldName;
				protected String ref_ArrayItemId;
				protected String ref_ArrayItemName;

				/**
				 * A blank source id throws; an id matching no data source gives null.
				 */
				public FormDataSource getRefUnionSource() {
					if (StringUtils.isBlank(this.ref_UnionSourceId)) {
						throw new RuntimeException(
								String.format("Form【%s】数据源【%s】GroupByItem【%s】关联数据源为空", GOT_Form.this.id, FormDataSource.this.id, this.id));
					}

					return GOT_Form.this.getFormDataSource(this.ref_UnionSourceId);
				}

				/**
				 * The field is searched in the union source, not in this one, and a missing match
				 * throws a NullPointerException with the message.
				 */
				public TableField getRefUnionTableField() {
					if (StringUtils.isBlank(ref_UnionFieldId)) {
						throw new RuntimeException(
								String.format("Form【%s】数据源【%s】GroupByItem【%s】关联字段为空", GOT_Form.this.id, FormDataSource.this.id, this.id));
					}

					FormDataSourceField dataSourceField = this.getRefUnionSource().getDataSourceFieldByTableFieldId(ref_UnionFieldId);
					Objects.requireNonNull(dataSourceField,
							String.format("Form【%s】数据源【%s】GroupByItem【%s】关联数据源字段不存在", GOT_Form.this.id, FormDataSource.this.id, this.id));

					return dataSourceField.getRefTableField();
				}

				/**
				 * Same rule as the plain field item, applied to the union table field.
				 */
				public DataTypeArrayItem getRefArrayItem() {
					TableField tableField = this.getRefUnionTableField();
					if (tableField.getDravedorDataType() == DravedorDataType.TypeComponent) {
						if (StringUtils.isBlank(ref_ArrayItemId)) {
							throw new RuntimeException(
									String.format("Form【%s】数据源【%s】GroupByItem【%s】关联维度项为空", GOT_Form.this.id, FormDataSource.this.id, this.id));
						}

						// 获得从表关联的维度类型、维度项
						GOT_DataTypeComponent extendsEntity = (GOT_DataTypeComponent) tableField.getExtendsEntity();
						return extendsEntity.getArrayItem(ref_ArrayItemId);
					}
					return null;
				}
			}

			/**
			 * Read-only view: changes through it throw UnsupportedOperationException, while later
			 * changes to the backing list show through.
			 */
			public List<FormDataSourceGroupByItem> getGroupByItems() {
				return Collections.unmodifiableList(groupByItems);
			}
		}

		/**
		 * Aggregation settings of a data source, one item per aggregated field.
		 */
		public class FormDataSourceAggregation extends GOT_Inner {

			protected List<FormDataSourceAggregationItem> aggregationItems = new ArrayList<>();

			public abstract class FormDataSourceAggregationItem extends GOT_Inner {
				/**
				 * Aggregate kind stored as text and returned unchanged.
				 */
				protected String aggregate;

				public String getAggregate() {
					return aggregate;
				}

				public FormDataSource getFormDataSource() {
					return FormDataSource.this;
				}

				/**
				 * Each item resolves the data-source field it aggregates;
				 * FormItem_Editor.getDisplayLength reads a display length through this.
				 */
				public abstract FormDataSourceField getRefFormDataSourceField();
			}

			/**
			 * 聚合关联本源
			 *
			 */
			public class FormDataSourceAggregationItemField extends FormDataSourceAggregationItem {
				// 字段
				protected String ref_FieldId;
				protected String ref_FieldName;

				/**
				 * Unlike getRefFormDataSourceField, a missing data-source field here throws a
				 * NullPointerException instead of returning null.
				 */
				public TableField getRefTableField() {
					FormDataSourceField dataSourceField = this.getRefFormDataSourceField();
					Objects.requireNonNull(dataSourceField,
							String.format("Form【%s】数据源【%s】GroupByItem【%s】关联数据源字段不存在", GOT_Form.this.id, FormDataSource.this.id, this.id));

					return dataSourceField.getRefTableField();
				}

				/**
				 * A blank field id throws; otherwise the first field of this data source bound to
				 * that table field id, or null.
				 */
				@Override
				public FormDataSourceField getRefFormDataSourceField() {
					if (StringUtils.isBlank(ref_FieldId)) {
						throw new RuntimeException(
								String.format("Form【%s】数据源【%s】GroupByItem【%s】关联字段为空", GOT_Form.this.id, FormDataSource.this.id, this.id));
					}

					return FormDataSource.this.getDataSourceFieldByTableFieldId(ref_FieldId);
				}
			}

			/**
			 * Aggregates a field of another data source of the same form.
			 */
			public class FormDataSourceAggregationItemUnionField extends FormDataSourceAggregationItem {
				// 聚合关联源
				protected String ref_UnionSourceId;
				protected String ref_UnionSourceName;

				// 关联字段
				protected String ref_UnionFieldId;
				protected String ref_UnionFieldName;

				public FormDataSource getRefUnionSource() {
					if (StringUtils.isBlank(this.ref_UnionSourceId)) {
						throw new RuntimeException(
								String.format("Form【%s】数据源【%s】GroupByItem【%s】关联数据源为空", GOT_Form.this.id, FormDataSource.this.id, this.id));
					}

					return GOT_Form.this.getFormDataSource(this.ref_UnionSourceId);
				}

				/**
				 * The field id is checked before the source id, so when both are blank the field
				 * message is the one thrown.
				 */
				public TableField getRefUnionTableField() {
					if (StringUtils.isBlank(ref_UnionFieldId)) {
						throw new RuntimeException(
								String.format("Form【%s】数据源【%s】GroupByItem【%s】关联字段为空", GOT_Form.this.id, FormDataSource.this.id, this.id));
					}

					FormDataSourceField dataSourceField = this.getRefUnionSource().getDataSourceFieldByTableFieldId(ref_UnionFieldId);
					Objects.requireNonNull(dataSourceField,
							String.format("Form【%s】数据源【%s】GroupByItem【%s】关联数据源字段不存在", GOT_Form.this.id, FormDataSource.this.id, this.id));

					return dataSourceField.getRefTableField();
				}

				/**
				 * Same lookup as getRefUnionTableField without the final step, and null rather
				 * than an exception when no field matches.
				 */
				@Override
				public FormDataSourceField getRefFormDataSourceField() {
					if (StringUtils.isBlank(ref_UnionFieldId)) {
						throw new RuntimeException(
								String.format("Form【%s】数据源【%s】GroupByItem【%s】关联字段为空", GOT_Form.this.id, FormDataSource.this.id, this.id));
					}

					return this.getRefUnionSource().getDataSourceFieldByTableFieldId(ref_UnionFieldId);
				}
			}

			public List<FormDataSourceAggregationItem> getAggregationItems() {
				return Collections.unmodifiableList(aggregationItems);
			}

			/**
			 * Linear search by item id; null when nothing matches, including for a null id.
			 */
			public FormDataSourceAggregationItem getAggregationItem(String aggregationItemId) {
				Optional<FormDataSourceAggregationItem> itemOp = aggregationItems.stream()
						.filter(n -> n.getId().equals(aggregationItemId))
						.findFirst();
				return itemOp.isPresent() ? itemOp.get(): null;
			}

		}

		/**
		 * Conditions linking this data source to its parent source, read through
		 * getFormDataSourceRelationItems.
		 */
		public class FormDataSourceRelation extends GOT_Inner {

			protected List<FormDataSourceRelationItem> items = new ArrayList<>();

			public abstract class FormDataSourceRelationItem extends GOT_Inner {

			}

			// 数据源字段
			public class FormDataSourceRelationItemNormal extends FormDataSourceRelationItem {

				// 关联字段
				protected String field_refid;
				protected String fieldName;
				// 字段
				protected String parentField_refid;
				protected String parentFieldName;

				/**
				 * Field on this data source's own table, as opposed to the parent field.
				 */
				public TableField getRefTableField() {
					return FormDataSource.this.getRefTable().getTableField(this.field_refid);
				}

				public String getFieldName() {
					return fieldName;
				}

				// 获得父源头关联的字段
				public TableField getRefParentTableField() {
					FormDataSource parentFormDataSource = this.getParentFormDataSource();
					return parentFormDataSource.getRefTable().getTableField(this.parentField_refid);
				}

				public String getParentFieldName() {
					return this.parentFieldName;
				}

				/**
				 * The parent is the relation source for a root data source and the join source for
				 * a join data source; a data source of the base class raises an ERPException. The
				 * reference must match a source, because getRefParentTableField calls getRefTable
				 * on the result.
				 */
				private FormDataSource getParentFormDataSource() {
					FormDataSource parentFormDataSource;
					if (FormDataSource.this instanceof FormDataSourceRoot) {
						FormDataSourceRoot formDataSourceRoot = (FormDataSourceRoot) FormDataSource.this;
						parentFormDataSource = GOT_Form.this.getFormDataSource(formDataSourceRoot.relationSource_refid);
					} else if (FormDataSource.this instanceof FormDataSourceJoin) {
						FormDataSourceJoin formDataSourceJoin = (FormDataSourceJoin) FormDataSource.this;
						parentFormDataSource = GOT_Form.this.getFormDataSource(formDataSourceJoin.joinSource_refid);
					} else {
						throw new ERPException(ERPExceptionType.ERROR, String.format("不支持的数据源类型：%s.%s", FormDataSource.this.getId(), GOT_Form.this.getId()));
					}

					return parentFormDataSource;
				}

			}

			// 数据源字段-固定值
			public class FormDataSourceRelationItemFixed extends FormDataSourceRelationItem {

				// 关联字段
				protected String field_refid;
				// 关系字段值
				protected String value;

				/**
				 * Field on this data source's own table; value holds the fixed text paired with
				 * it.
				 */
				public TableField getRefTableField() {
					return FormDataSource.this.getRefTable().getTableField(field_refid);
				}

				public String getValue() {
					return value;
				}
			}

			// 数据源字段-固定值
			public class FormDataSourceRelationItemParentFixed extends FormDataSourceRelationItem {

				// 关联字段
				protected String parentField_refid;
				// 关系字段值
				protected String value;

				/**
				 * Resolves the parent field through the join source's table; any data source that
				 * is not a FormDataSourceJoin ends in the ERPException.
				 */
				public TableField getRefParentTableField() {
					if (FormDataSource.this instanceof FormDataSourceRoot) {
						FormDataSourceRoot formDataSourceRoot = (FormDataSourceRoot) FormDataSource.this;

					}
					if (FormDataSource.this instanceof FormDataSourceJoin) {
						FormDataSourceJoin formDataSourceJoin = (FormDataSourceJoin) FormDataSource.this;
						FormDataSource parentFormDataSource = formDataSourceJoin.getJoinSource();
						return parentFormDataSource.getRefTable().getTableField(parentField_refid);
					}

					throw new ERPException(ERPExceptionType.ERROR, String.format("不支持的数据源类型：%s.%s", FormDataSource.this.getId(), GOT_Form.this.getId()));
				}

				public String getValue() {
					return value;
				}
			}

			public List<FormDataSourceRelationItem> getFormDataSourceRelationItems() {
				return Collections.unmodifiableList(this.items);
			}
		}

		/**
		 * Custom label if not blank, otherwise the bound table's label.
		 */
		public String getLabel() {
			if (StringUtils.isNotBlank(label)) {
				return label;
			}
			return getRefTable().getLabel();
		}

		/**
		 * Fetches the table from the GOTManager taken from ObjectContainer on every call; a blank
		 * id gives null.
		 */
		public GOT_Table getRefTable() {
			if (StringUtils.isNotBlank(table_refid)) {
				return ObjectContainer.getInstance(GOTManager.class).getTable(table_refid);
			} else {
				return null;
			}
		}

		// 获得FormDataSource字段
		public FormDataSourceField getDataSourceFieldByName(String formDataSourceFieldName) {
			// First field whose name equals the argument, or null.
			FormDataSourceField result = null;
			for (FormDataSourceField formDataSourceField : fields) {
				if (formDataSourceField.getName().equals(formDataSourceFieldName)) {
					result = formDataSourceField;
					break;
				}
			}
			return result;
		}

		/**
		 * Matches on field_refid, the bound table field id, and returns the first hit; every field
		 * needs a field_refid because equals is called on it.
		 */
		public FormDataSourceField getDataSourceFieldByTableFieldId(String tableFieldId) {
			FormDataSourceField result = null;
			for (FormDataSourceField formDataSourceField : fields) {
				if (formDataSourceField.field_refid.equals(tableFieldId)) {
					result = formDataSourceField;
					break;
				}
			}
			return result;
		}

		public List<FormDataSourceField> getDataSourceFields() {
			return Collections.unmodifiableList(this.fields);
		}

		/**
		 * Lookup by the data-source field's own id, unlike getDataSourceFieldByTableFieldId.
		 */
		public FormDataSourceField getFormDataSourceField(String id) {
			for (FormDataSourceField formDataSourceField : this.fields) {
				if (formDataSourceField.getId().equals(id)) {
					return formDataSourceField;
				}
			}
			return null;
		}

		public List<FormDataSourceRelationItem> getFormDataSourceRelationItems() {
			// No relation configured gives an empty immutable list instead of null.
			if (this.formDataSourceRelation != null) {
				return this.formDataSourceRelation.getFormDataSourceRelationItems();
			}
			return Collections.emptyList();
		}

		public GOT_Form getForm() {
			return GOT_Form.this;
		}

	}

	/***
	 * <pre>
	 * 窗体设计器
	 * </pre>
	 * 
	 */
	public class FormDesign extends GOT_Inner {

		// 宽
		protected int width;
		// 高
		protected int height;
		// 允许重新设置
		protected boolean allowResize;
		// 布局
		protected GOT_Property_Layout layout;

		/**
		 * Whole-form edit flag, written as AllowEdit into the designer's entry of
		 * getFormItemsProperty.
		 */
		protected boolean allowEdit;

		/**
		 * All items of the designer in one flat list; nesting comes from each item's
		 * parentFormItem_refId, and lookups return the first match.
		 */
		protected List<FormItem> formItems = new ArrayList<>();

		/**
		 * <pre>
		 * 窗体项
		 * </pre>
		 * 
		 */
		public abstract class FormItem extends GOT_Inner {
			// 宽
			protected String width;
			// 高
			protected String height;
			// 可见
			protected GOT_Property_Boolean visible;
			// 占位符
			protected boolean placeHolder;
			// 允许编辑
			protected GOT_Property_AllowEdit allowEdit;
			// 跳过Tab
			protected boolean skipTab;

			// 父窗口项
			protected String parentFormItem_refId;

			// 获得父窗口项
			public FormItem getParentFormItem() {
				// Scans the designer's list; an item whose parent id is null or unmatched is
				// top-level and gets null.
				for (FormItem formItem : FormDesign.this.formItems) {
					if (formItem.getId().equals(this.parentFormItem_refId)) {
						return formItem;
					}
				}
				return null;
			}

			// 获得子窗口项
			public List<FormItem> getChildFormItems() {
				// Builds a new list on each call, with the children in list order.
				List<FormItem> childFormItems = new ArrayList<>();
				for (FormItem formItem : FormDesign.this.formItems) {
					if (this.getId().equals(formItem.parentFormItem_refId)) {
						childFormItems.add(formItem);
					}
				}
				return childFormItems;
			}

			/**
			 * Base properties shared by every item. A width or height of "-1" becomes "", so "-1"
			 * maps to "" and "120" stays "120". Visible and AllowEdit go through the overridable
			 * getters, so subclasses report inherited values; the resolved visible value must be
			 * non-null, since parseBoolean is called on it.
			 */
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = new HashMap<>();
				propertyMap.put("Width", "-1".equals(this.width) ? "" : this.width);
				propertyMap.put("Height", "-1".equals(this.height) ? "" : this.height);
				propertyMap.put("Visible", this.getVisible().parseBoolean());
				propertyMap.put("PlaceHolder", this.placeHolder);
				propertyMap.put("AllowEdit", this.getAllowEdit().name());
				propertyMap.put("SkipTab", this.skipTab);
				return propertyMap;
			}

			/**
			 * Returns the raw setting, Empty included; editor and field-group items override it to
			 * resolve Empty.
			 */
			public GOT_Property_Boolean getVisible() {
				return this.visible;
			}

			public GOT_Property_AllowEdit getAllowEdit() {
				return this.allowEdit;
			}

			public GOT_Form getGOTForm() {
				return GOT_Form.this;
			}
		}

		// TextEditor
		public abstract class FormItem_Editor extends FormItem {

			// 编辑器模式
			protected GOT_Property_EditorMode editorMode;

			// 关联数据源
			protected String dataSource_refid;
			// 实体关联类型
			protected String extends_refEntityId;
			// 关联的ID
			protected String extends_refInnerId;
			// 关联的ID文本
			protected String extends_value;

			protected String label;

			protected String helpText;

			/**
			 * -1 means inherit; see getDisplayLength.
			 */
			protected int displayLength;

			protected int displayHeight;

			protected String defaultValue;

			/**
			 * When this equals "Aggregation" on an aggregate root source, getDisplayLength takes
			 * its length from the aggregation item named by ref_AggregationField.
			 */
			protected String dataMethod;

			// 查询数据源
			protected String querySource_refid;

			// 查询字段
			protected String queryField_refid;

			// 查询字段文本
			protected String queryFieldText;

			// 查询过滤器
			protected String queryFilter;

			// 有下拉追加按钮
			protected GOT_Property_Boolean hasDropDown;

			// 追加按钮模式
			protected GOT_Property_DropDownMode dropDownMode;
			
			// Aggregation
			protected String ref_AggregationField;

			public FormItem_Editor() {
			}

			/**
			 * Resolution order: a non-blank local label; then the bound data-source field; then
			 * the extends entity's label; then the query source field's label; then the item name.
			 */
			public String getLabel() {
				if (StringUtils.isNotBlank(this.label)) {
					return this.label;
				}
				else {
					FormDataSourceField formDataSourceField = getRefFormDataSourceField();
					// A string field bound to a component table field takes its label from the
					// array item named after the last dot of extends_value, e.g. "Dim.Color" uses
					// item "Color"; without a dot it uses the table field's label. Other normal
					// fields use their own getLabel.
					if (formDataSourceField instanceof FormDataSourceFieldNormal) {
						if (formDataSourceField instanceof FormDataSourceFieldString) {
							// 如果是字符串+维度项
							TableField tableField = formDataSourceField.getRefTableField();
							if (tableField instanceof TableFieldComponent) {
								if (this.extends_value.contains(".")) {
									// 拿出维度项
									String arrayItemName = this.extends_value.substring(this.extends_value.lastIndexOf(".") + 1);
									GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent) tableField.getExtendsEntity();
									GOT_DataTypeComponent.DataTypeArrayItem arrayItem = dataTypeComponent.getArrayItemByName(arrayItemName);
									return arrayItem.getRefDataType().getLabel();
								}
								else {
									// 字段没有设置维度项，使用字段的Label
									return tableField.getLabel();
								}
							}
							else {
								return formDataSourceField.getLabel();
							}
						}
						else {
							return ((FormDataSourceFieldNormal) formDataSourceField).getLabel();
						}
					}
					else {
						// Reached for component data-source fields and when no field is bound: a
						// data type or enum extends entity supplies the label.
						GOT_Entity extendsRefEntity = this.getExtendsRefEntity();
						if (extendsRefEntity instanceof GOT_DataType) {
							return ((GOT_DataType) extendsRefEntity).getLabel();
						}
						else if (extendsRefEntity instanceof GOT_Enum) {
							return ((GOT_Enum) extendsRefEntity).getLabel();
						}
						else {
							// Both query ids must be set and resolve to a data-source field for
							// its label to be used.
							if (StringUtils.isNotBlank(this.querySource_refid) && StringUtils.isNotBlank(this.queryField_refid)) {

								FormDataSource dataSource = GOT_Form.this.getFormDataSource(this.querySource_refid);
								if (dataSource != null) {
									FormDataSourceField dataSourceField = dataSource.getDataSourceFieldByTableFieldId(this.queryField_refid);
									if (dataSourceField != null) {
										return dataSourceField.getLabel();
									}
								}
							}
							// Only a label made of whitespace reaches this point, since a
							// non-blank one returned at the start, so such a label is returned
							// here instead of the name.
							if (this.label != null && this.label.length() > 0) {
								return this.label;
							}
						}

						return this.getName();
					}
				}
			}

			/**
			 * Empty means inherit: a normal data-source field supplies its own setting, which may
			 * itself be Empty, and with no such field the item is visible.
			 */
			@Override
			public GOT_Property_Boolean getVisible() {
				if (this.visible != GOT_Property_Boolean.Empty) {
					return this.visible;
				}
				FormDataSourceField dataSourceField = this.getRefFormDataSourceField();
				if (dataSourceField != null && dataSourceField instanceof FormDataSourceFieldNormal) {
					FormDataSourceFieldNormal formDataSourceFieldNormal = (FormDataSourceFieldNormal) dataSourceField;
					return formDataSourceFieldNormal.getVisible();
				}
				return GOT_Property_Boolean.True;
			}

			public FormDataSource getRefDataSource() {
				return GOT_Form.this.getFormDataSource(this.dataSource_refid);
			}

			/**
			 * True when an extends entity id is set and not blank.
			 */
			public boolean hasExtends() {
				return StringUtils.isNotBlank(this.extends_refEntityId);
			}

			public String getExtendsRefEntityId() {
				return this.extends_refEntityId;
			}

			/**
			 * Fetched by id from the GOTManager on every call.
			 */
			public GOT_Entity getExtendsRefEntity() {
				return ObjectContainer.getInstance(GOTManager.class).getEntity(this.extends_refEntityId);
			}

			/**
			 * Only a table extends entity yields a field, looked up by extends_refInnerId;
			 * otherwise null.
			 */
			public TableField getExtendsRefTableField() {
				GOT_Entity entity = this.getExtendsRefEntity();
				if (entity instanceof GOT_Table) {
					return ((GOT_Table) entity).getTableField(this.extends_refInnerId);
				}
				return null;
			}

			/**
			 * Finds the data-source field behind this editor in the bound data source's table. For
			 * a component table field with a dotted extends_value, the text after the first dot is
			 * the item name, so "A.B.C" gives "B.C", and the field must be the same TableField
			 * object with a name ending in a dot plus that text; no match gives null. Otherwise
			 * the lookup is by table field id. Without a data source or inner id the result is
			 * null.
			 */
			public FormDataSourceField getRefFormDataSourceField() {
				FormDataSource dataSource = this.getRefDataSource();
				if (dataSource != null && StringUtils.isNotBlank(this.extends_refInnerId)) {
					TableField tableField = dataSource.getRefTable().getTableField(this.extends_refInnerId);

					if (tableField instanceof TableFieldComponent && this.extends_value.contains(".")) {
						String arrayItemName = this.extends_value.substring(this.extends_value.indexOf(".") + 1);

						List<FormDataSourceField> dataSourceFields = dataSource.getDataSourceFields();
						for (FormDataSourceField formDataSourceField : dataSourceFields) {
							if (formDataSourceField.getRefTableField() == tableField && formDataSourceField.getName().endsWith("." + arrayItemName)) {
								return formDataSourceField;
							}
						}
					}
					else {
						return dataSource.getDataSourceFieldByTableFieldId(this.extends_refInnerId);
					}
				}
				return null;
			}

			public abstract DravedorDataType getDataType();

			public String getDataMethod() {
				return this.dataMethod;
			}

			/**
			 * Cascade: a local value other than -1; the bound normal field's length; the extends
			 * data type's or enum's length; for an editor with data method Aggregation on an
			 * aggregate root source, the length of the aggregation item named by
			 * ref_AggregationField; otherwise -1. The aggregation step is reached only when no
			 * normal field is bound and the extends entity is neither a data type nor an enum.
			 */
			public int getDisplayLength() {
				if (this.displayLength != -1) {
					return this.displayLength;
				}

				FormDataSource dataSource = this.getRefDataSource();
				FormDataSourceField formDataSourceField = this.getRefFormDataSourceField();
				if (formDataSourceField instanceof FormDataSourceFieldNormal) {
					return ((FormDataSourceFieldNormal) formDataSourceField).getDisplayLength();
				}
				else {
					GOT_Entity extendsRefEntity = this.getExtendsRefEntity();
					if (extendsRefEntity instanceof GOT_DataType) {
						return ((GOT_DataType) extendsRefEntity).getDisplayLength();
					}
					else if (extendsRefEntity instanceof GOT_Enum) {
						return ((GOT_Enum) extendsRefEntity).getDisplayLength();
					}
				}

				// get the field display length
				if (dataSource != null && dataSource instanceof FormDataSourceRoot) {
					FormDataSourceRoot dataSourceRoot = (FormDataSourceRoot) dataSource;

					if (dataSourceRoot.getFormDataSourceType() == GOT_Property_FormDataSourceType.Aggregate) {
						if ("Aggregation".equals(this.getDataMethod())) {
							FormDataSourceAggregation aggregation = dataSourceRoot.getAggregation();
							if (aggregation != null) {
								FormDataSourceAggregationItem aggregationItem = aggregation.getAggregationItem(this.ref_AggregationField);
								if (aggregationItem != null) {
									formDataSourceField = aggregationItem.getRefFormDataSourceField();
									if (formDataSourceField instanceof FormDataSourceFieldNormal) {
										return ((FormDataSourceFieldNormal) formDataSourceField).getDisplayLength();
									}
								}
							}
						}
					}
				}

				// The local value, which is -1 on this path.
				return this.displayLength;
			}

			public int getDisplayHeight() {
				return this.displayHeight;
			}

			/**
			 * Empty means inherit from a normal data-source field, which may itself be Empty; with
			 * none bound the editor is editable Always.
			 */
			@Override
			public GOT_Property_AllowEdit getAllowEdit() {
				if (this.allowEdit != GOT_Property_AllowEdit.Empty) {
					return this.allowEdit;
				}
				else {
					FormDataSourceField dataSourceField = this.getRefFormDataSourceField();
					if (dataSourceField instanceof FormDataSourceFieldNormal) {
						FormDataSourceFieldNormal formDataSourceFieldNormal = (FormDataSourceFieldNormal) dataSourceField;
						return formDataSourceFieldNormal.getAllowEdit();
					}
					return GOT_Property_AllowEdit.Always;
				}
			}

			/**
			 * Null when no query source is set or the id matches none.
			 */
			public FormDataSource getQueryDataSource() {
				if (StringUtils.isBlank(this.querySource_refid)) {
					return null;
				}

				return GOT_Form.this.getFormDataSource(this.querySource_refid);
			}

			/**
			 * The query field id is a table field id, searched in the query data source.
			 */
			public FormDataSourceField getQueryField() {
				if (StringUtils.isBlank(this.queryField_refid)) {
					return null;
				}

				FormDataSource dataSource = this.getQueryDataSource();
				if (dataSource == null) {
					return null;
				}

				return dataSource.getDataSourceFieldByTableFieldId(this.queryField_refid);
			}

			/**
			 * Extends depends on the data source: with one it is the extends_value text, without
			 * one it is the extends entity's name. A set dataSource_refid or extends_refEntityId
			 * must resolve, since getName is called on the result. QuerySource and QueryField fall
			 * back to null step by step, and QueryField carries queryFieldText only when the table
			 * field resolves. hasDropDown and dropDownMode must be set.
			 */
			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();

				if (this.dataSource_refid != null) {
					FormDataSource formDataSource = GOT_Form.this.getFormDataSource(this.dataSource_refid);
					propertyMap.put("DataSource", formDataSource.getName());

					if (this.extends_refEntityId != null) {
						propertyMap.put("Extends", this.extends_value);
					}
					else {
						propertyMap.put("Extends", null);
					}
				}
				else {
					propertyMap.put("DataSource", null);

					if (this.extends_refEntityId != null) {
						GOT_Entity extendsEntity = ObjectContainer.getInstance(GOTManager.class).getEntity(extends_refEntityId);
						propertyMap.put("Extends", extendsEntity.getName());
					}
					else {
						propertyMap.put("Extends", null);
					}
				}

				propertyMap.put("Label", this.getLabel());
				propertyMap.put("HelpText", this.helpText);
				propertyMap.put("DisplayLength", this.getDisplayLength());
				propertyMap.put("DisplayHeight", this.getDisplayHeight());
				propertyMap.put("Default", this.defaultValue);
				propertyMap.put("DataMethod", this.dataMethod);

				if (this.querySource_refid != null) {
					FormDataSource queryDataSource = GOT_Form.this.getFormDataSource(this.querySource_refid);
					if (queryDataSource != null) {
						propertyMap.put("QuerySource", queryDataSource.getName());

						if (this.queryField_refid != null) {
							TableField tableField = queryDataSource.getRefTable().getTableField(this.queryField_refid);
							if (tableField != null) {
								propertyMap.put("QueryField", this.queryFieldText);
							}
							else {
								propertyMap.put("QueryField", null);
							}
						}
						else {
							propertyMap.put("QueryField", null);
						}
					}
					else {
						propertyMap.put("QuerySource", null);
						propertyMap.put("QueryField", null);
					}
				}
				else {
					propertyMap.put("QuerySource", null);
					propertyMap.put("QueryField", null);
				}

				propertyMap.put("QueryFilter", this.queryFilter);
				propertyMap.put("HasDropDown", this.hasDropDown.name());
				propertyMap.put("DropDownMode", this.dropDownMode.name());

				return propertyMap;
			}
		}

		public class FormItem_EditorString extends FormItem_Editor {

			/**
			 * -1 means inherit from the extends entity; see getStringSize.
			 */
			protected int stringSize;

			protected GOT_Property_Trim trim;
			protected GOT_Property_ChangeCase changeCase;
			protected String regular;
			protected GOT_Property_Boolean notNull;
			protected String formLookup_refid;
			protected GOT_Property_Boolean validateLookup;
			protected String filterField_refid;
			protected String filterEditor_refid;
			protected GOT_Property_ReturnLookup returnLookup;
			protected boolean allowKeyIn;

			protected GOT_Property_SearchMode searchMode;

			public FormItem_EditorString() {
				super();
			}

			/**
			 * After a local value other than -1: a table extends entity uses its field, where a
			 * component field takes the size of the array item named after the last dot of
			 * extends_value, or 0 without a dot, and any other field is cast to TableFieldString;
			 * a string data type gives its size; a component data type takes the item named after
			 * the last dot; anything else gives -1.
			 */
			public int getStringSize() {
				if (this.stringSize != -1) {
					return this.stringSize;
				}

				GOT_Entity refEntity = this.getExtendsRefEntity();

				if (refEntity instanceof GOT_Table) {

					TableField tableField = this.getExtendsRefTableField();
					if (tableField instanceof TableFieldComponent) {
						// 关联维度项
						if (this.extends_value.contains(".")) {
							GOT_DataTypeComponent extendsEntity = (GOT_DataTypeComponent) tableField.getExtendsEntity();
							String arrayItemName = this.extends_value.substring(this.extends_value.lastIndexOf(".") + 1);
							return extendsEntity.getArrayItemByName(arrayItemName).getRefDataType().getStringSize();
						}
						else {
							return 0;
						}
					}
					else {
						return ((TableFieldString) tableField).getStringSize();
					}
				}
				else if (refEntity instanceof GOT_DataTypeString) {
					return ((GOT_DataTypeString) refEntity).getStringSize();
				}
				else if (refEntity instanceof GOT_DataTypeComponent) {
					GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent) refEntity;
					// No dot check here: without a dot lastIndexOf returns -1, so the whole
					// extends_value is used as the item name.
					String arrayItemName = this.extends_value.substring(this.extends_value.lastIndexOf(".") + 1);
					return dataTypeComponent.getArrayItemByName(arrayItemName).getRefDataType().getStringSize();
				}
				else {
					return -1;
				}
			}

			/**
			 * Empty means inherit, following the same entity and array-item path as getStringSize.
			 * A table field that is neither string nor component, or no matching entity, gives
			 * LeftRight, while a component field without a dot gives None.
			 */
			public GOT_Property_Trim getTrim() {
				if (this.trim != GOT_Property_Trim.Empty) {
					return this.trim;
				}

				GOT_Entity refEntity = this.getExtendsRefEntity();
				if (refEntity instanceof GOT_Table) {
					TableField tableField = this.getExtendsRefTableField();
					if (tableField instanceof TableFieldString) {
						return ((TableFieldString) tableField).getTrim();
					}
					else if (tableField instanceof TableFieldComponent) {
						if (this.extends_value.contains(".")) {
							String arrayItem = this.extends_value.substring(this.extends_value.lastIndexOf(".") + 1);
							GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent) ((TableFieldComponent) tableField).getExtendsEntity();
							DataTypeArrayItem arrayItem2 = dataTypeComponent.getArrayItemByName(arrayItem);
							return arrayItem2.getRefDataType().getTrim();
						}
						else {
							return GOT_Property_Trim.None;
						}
					}
				}
				else if (refEntity instanceof GOT_DataTypeString) {
					return ((GOT_DataTypeString) refEntity).getTrim();
				}
				else if (refEntity instanceof GOT_DataTypeComponent) {
					GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent) refEntity;
					String arrayItem = this.extends_value.substring(this.extends_value.lastIndexOf(".") + 1);
					DataTypeArrayItem arrayItem2 = dataTypeComponent.getArrayItemByName(arrayItem);
					return arrayItem2.getRefDataType().getTrim();
				}

				return GOT_Property_Trim.LeftRight;
			}

			/**
			 * Same path as getTrim, but every default is None.
			 */
			public GOT_Property_ChangeCase getChangeCase() {
				if (this.changeCase != GOT_Property_ChangeCase.Empty) {
					return this.changeCase;
				}

				GOT_Entity refEntity = this.getExtendsRefEntity();
				if (refEntity instanceof GOT_Table) {
					TableField tableField = this.getExtendsRefTableField();
					if (tableField instanceof TableFieldString) {
						return ((TableFieldString) tableField).getChangeCase();
					}
					else if (tableField instanceof TableFieldComponent) {
						if (this.extends_value.contains(".")) {
							String arrayItem = this.extends_value.substring(this.extends_value.lastIndexOf(".") + 1);
							GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent) ((TableFieldComponent) tableField).getExtendsEntity();
							DataTypeArrayItem arrayItem2 = dataTypeComponent.getArrayItemByName(arrayItem);
							return arrayItem2.getRefDataType().getChangeCase();
						}
						else {
							return GOT_Property_ChangeCase.None;
						}
					}
				}
				else if (refEntity instanceof GOT_DataTypeString) {
					return ((GOT_DataTypeString) refEntity).getChangeCase();
				}
				else if (refEntity instanceof GOT_DataTypeComponent) {
					GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent) refEntity;
					String arrayItem = this.extends_value.substring(this.extends_value.lastIndexOf(".") + 1);
					DataTypeArrayItem arrayItem2 = dataTypeComponent.getArrayItemByName(arrayItem);
					return arrayItem2.getRefDataType().getChangeCase();
				}

				return GOT_Property_ChangeCase.None;
			}

			/**
			 * Empty means inherit from a string data-source field; component fields and all others
			 * give false.
			 */
			public boolean isNotNull() {
				if (this.notNull != GOT_Property_Boolean.Empty) {
					return this.notNull.parseBoolean();
				}

				FormDataSourceField formDataSourceField = this.getRefFormDataSourceField();
				if (formDataSourceField instanceof FormDataSourceFieldString) {
					return ((FormDataSourceFieldString) formDataSourceField).isNotNull();
				}
				else if (formDataSourceField instanceof FormDataSourceFieldComponent) {
				}

				return false;
			}

			@Override
			public DravedorDataType getDataType() {
				return DravedorDataType.TypeString;
			}

			public GOT_Property_Boolean getValidateLookup() {
				return this.validateLookup;
			}

			public String getFormLookupRefEntityId() {
				return this.formLookup_refid;
			}

			/**
			 * An explicit lookup form id wins. Otherwise a bound string table field whose extends
			 * entity is a string data type gives that type's lookup form, and with no bound field
			 * the editor's own extends entity is tried the same way; anything else gives null.
			 */
			public GOT_Form getFormLookupRefForm() {

				if (StringUtils.isNotBlank(this.formLookup_refid)) {
					return ObjectContainer.getInstance(GOTManager.class).getForm(this.formLookup_refid);
				}
				else {
					FormDataSourceField formDataSourceField = this.getRefFormDataSourceField();
					if (formDataSourceField != null) {
						TableField tableField = formDataSourceField.getRefTableField();
						if (tableField instanceof TableFieldString) {
							GOT_Entity extendsEntity = tableField.getExtendsEntity();
							if (extendsEntity instanceof GOT_DataTypeString) {
								return ((GOT_DataTypeString) extendsEntity).getFormLookupRefForm();
							}
						}
					}
					else {
						GOT_Entity extendsEntity = getExtendsRefEntity();
						if (extendsEntity instanceof GOT_DataTypeString) {
							return ((GOT_DataTypeString) extendsEntity).getFormLookupRefForm();
						}
					}
				}
				return null;
			}

			/**
			 * FormLookup is "" when no id is set and otherwise the form's name, so the id must
			 * resolve. FilterField is the name of the form item given by filterEditor_refid, which
			 * must match an item. searchMode, validateLookup and returnLookup must be set, since
			 * their names or text are read.
			 */
			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();

				propertyMap.put("StringSize", this.getStringSize());
				propertyMap.put("SearchMode", this.searchMode.name());

				if (this.formLookup_refid != null) {
					GOT_Form lookupForm = ObjectContainer.getInstance(GOTManager.class).getForm(this.formLookup_refid);
					propertyMap.put("FormLookup", lookupForm.getName());
				}
				else {
					propertyMap.put("FormLookup", "");
				}

				propertyMap.put("ValidateLookup", this.validateLookup.getText());
				propertyMap.put("ReturnLookup", this.returnLookup.name());

				propertyMap.put("Trim", this.getTrim().name());
				propertyMap.put("ChangeCase", this.getChangeCase().name());

				if (this.filterEditor_refid != null) {
					FormItem filterEditorFormItem = FormDesign.this.getFormItem(this.filterEditor_refid);
					propertyMap.put("FilterField", filterEditorFormItem.getName());
				}
				else {
					propertyMap.put("FilterField", null);
				}

				propertyMap.put("AllowKeyIn", this.allowKeyIn);
				propertyMap.put("NotNull", this.isNotNull());

				// 正则表达式
				propertyMap.put("Regular", this.regular);

				return propertyMap;
			}

		}

		/**
		 * Long editor; the bound data-source field is cast to FormDataSourceFieldLong, so it must
		 * be of that class or absent.
		 */
		public class FormItem_EditorLong extends FormItem_Editor {

			protected String regular;
			protected GOT_Property_Boolean showZero;
			protected GOT_Property_Boolean thousandSeperator;
			protected GOT_Property_Boolean notNull;

			public FormItem_EditorLong() {
				super();
			}

			@Override
			public DravedorDataType getDataType() {
				return DravedorDataType.TypeLong;
			}

			/**
			 * Empty means inherit: the bound field's setting first, then a long data type's, and
			 * true when neither exists.
			 */
			public boolean getShowZero() {
				if (this.showZero != GOT_Property_Boolean.Empty) {
					return this.showZero.parseBoolean();
				}

				FormDataSourceFieldLong formDataSourceField = (FormDataSourceFieldLong) this.getRefFormDataSourceField();
				GOT_Entity refEntity = this.getExtendsRefEntity();

				if (formDataSourceField != null) {
					return formDataSourceField.getShowZero();
				}
				else if (refEntity instanceof GOT_DataTypeLong) {
					return ((GOT_DataTypeLong) refEntity).getShowZero().parseBoolean();
				}
				else {
					return true;
				}
			}

			/**
			 * Same order as getShowZero, but defaulting to false.
			 */
			public boolean getThousandSeperator() {
				if (this.thousandSeperator != GOT_Property_Boolean.Empty) {
					return this.thousandSeperator.parseBoolean();
				}
				FormDataSourceFieldLong formDataSourceField = (FormDataSourceFieldLong) this.getRefFormDataSourceField();
				if (formDataSourceField != null) {
					return formDataSourceField.getThousandSeperator();
				}
				else {
					GOT_Entity extendsRefEntity = this.getExtendsRefEntity();
					if (extendsRefEntity instanceof GOT_DataTypeLong) {
						return ((GOT_DataTypeLong) extendsRefEntity).getThousandSeperator().parseBoolean();
					}
					return false;
				}
			}

			/**
			 * No extends-entity step here: without a bound field the result is false.
			 */
			public boolean getNotNull() {
				if (this.notNull != GOT_Property_Boolean.Empty) {
					return this.notNull.parseBoolean();
				}

				FormDataSourceFieldLong formDataSourceField = (FormDataSourceFieldLong) this.getRefFormDataSourceField();

				if (formDataSourceField != null) {
					return formDataSourceField.getNotNull();
				}
				else {
					return false;
				}
			}

			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();

				propertyMap.put("Regular", this.regular);
				propertyMap.put("ShowZero", this.getShowZero());
				propertyMap.put("ThousandSeperator", this.getThousandSeperator());
				propertyMap.put("NotNull", this.getNotNull());

				return propertyMap;
			}
		}

		/**
		 * Decimal editor; fallbacks cast the bound table field to TableFieldDecimal or the
		 * data-source field to FormDataSourceFieldDecimal, then try a decimal data type.
		 */
		public class FormItem_EditorDecimal extends FormItem_Editor {
			// 小数位数
			protected int numOfDecimals;
			// 取整
			protected GOT_Property_RoundOff roundOff;

			protected String regular;
			protected GOT_Property_Boolean showZero;
			// 千分位符
			protected GOT_Property_Boolean thousandSeperator;
			// 显示小数位
			protected int displayDecimals;
			// 显示格式
			protected String displayStyle;

			protected GOT_Property_Boolean notNull;

			public FormItem_EditorDecimal() {
				super();
			}

			/**
			 * -1 inherits from the bound table field, then the decimal data type, and is -1 again
			 * when neither exists.
			 */
			public int getNumOfDecimals() {
				if (this.numOfDecimals != -1) {
					return this.numOfDecimals;
				}

				FormDataSourceField formDataSourceField = this.getRefFormDataSourceField();
				if (formDataSourceField != null) {
					TableFieldDecimal tableField = (TableFieldDecimal) formDataSourceField.getRefTableField();
					return tableField.getNumOfDecimals();
				}
				else {
					GOT_Entity extendsRefEntity = getExtendsRefEntity();
					if (extendsRefEntity instanceof GOT_DataTypeDecimal) {
						return ((GOT_DataTypeDecimal) extendsRefEntity).getNumOfDecimals();
					}
					else {
						return -1;
					}
				}
			}

			/**
			 * Empty inherits; with neither a bound field nor a decimal data type the mode is
			 * HalfUp.
			 */
			public GOT_Property_RoundOff getRoundOff() {
				if (this.roundOff != GOT_Property_RoundOff.Empty) {
					return this.roundOff;
				}
				FormDataSourceField formDataSourceField = this.getRefFormDataSourceField();
				if (formDataSourceField != null) {
					TableFieldDecimal tableField = (TableFieldDecimal) formDataSourceField.getRefTableField();
					return tableField.getRoundOff();
				}
				else {
					GOT_Entity extendsRefEntity = this.getExtendsRefEntity();
					if (extendsRefEntity instanceof GOT_DataTypeDecimal) {
						return ((GOT_DataTypeDecimal) extendsRefEntity).getRoundOff();
					}
					else {
						return GOT_Property_RoundOff.HalfUp;
					}
				}
			}

			/**
			 * Null inherits. On the last path this.regular is returned, which is null there, so
			 * the result is null when no source exists.
			 */
			public String getRegular() {
				if (this.regular != null) {
					return this.regular;
				}
				FormDataSourceField formDataSourceField = this.getRefFormDataSourceField();
				if (formDataSourceField != null) {
					TableFieldDecimal tableField = (TableFieldDecimal) formDataSourceField.getRefTableField();
					return tableField.getRegular();
				}
				else {
					GOT_Entity extendsRefEntity = this.getExtendsRefEntity();
					if (extendsRefEntity instanceof GOT_DataTypeDecimal) {
						return ((GOT_DataTypeDecimal) extendsRefEntity).getRegular();
					}
					else {
						return this.regular;
					}
				}
			}

			/**
			 * Defaults to true when nothing can be inherited.
			 */
			public boolean getShowZero() {
				if (this.showZero != GOT_Property_Boolean.Empty) {
					return this.showZero.parseBoolean();
				}

				FormDataSourceFieldDecimal formDataSourceField = (FormDataSourceFieldDecimal) this.getRefFormDataSourceField();
				if (formDataSourceField != null) {
					return formDataSourceField.getShowZero();
				}
				else {
					GOT_Entity extendsRefEntity = getExtendsRefEntity();
					if (extendsRefEntity instanceof GOT_DataTypeDecimal) {
						return ((GOT_DataTypeDecimal) extendsRefEntity).getShowZero().parseBoolean();
					}
					else {
						return true;
					}
				}
			}

			/**
			 * Defaults to false when nothing can be inherited.
			 */
			public boolean getThousandSeperator() {
				if (this.thousandSeperator != GOT_Property_Boolean.Empty) {
					return this.thousandSeperator.parseBoolean();
				}

				FormDataSourceFieldDecimal formDataSourceField = (FormDataSourceFieldDecimal) this.getRefFormDataSourceField();
				if (formDataSourceField != null) {
					return formDataSourceField.getThousandSeperator();
				}
				else {
					GOT_Entity extendsRefEntity = this.getExtendsRefEntity();
					if (extendsRefEntity instanceof GOT_DataTypeDecimal) {
						return ((GOT_DataTypeDecimal) extendsRefEntity).getThousandSeperator().parseBoolean();
					}
					else {
						return false;
					}
				}
			}

			/**
			 * -1 inherits, and -1 is also the result when nothing can be inherited.
			 */
			public int getDisplayDecimals() {
				if (this.displayDecimals != -1) {
					return this.displayDecimals;
				}
				FormDataSourceFieldDecimal formDataSourceField = (FormDataSourceFieldDecimal) this.getRefFormDataSourceField();
				if (formDataSourceField != null) {
					return formDataSourceField.getDisplayDecimals();
				}
				else {
					GOT_Entity extendsRefEntity = this.getExtendsRefEntity();
					if (extendsRefEntity instanceof GOT_DataTypeDecimal) {
						return ((GOT_DataTypeDecimal) extendsRefEntity).getDisplayDecimals();
					}
					else {
						return -1;
					}
				}
			}

			/**
			 * Blank inherits; the final default is an empty string.
			 */
			public String getDisplayStyle() {
				if (StringUtils.isNotBlank(this.displayStyle)) {
					return this.displayStyle;
				}

				FormDataSourceFieldDecimal formDataSourceField = (FormDataSourceFieldDecimal) this.getRefFormDataSourceField();
				if (formDataSourceField != null) {
					return formDataSourceField.getDisplayStyle();
				}
				else {
					GOT_Entity extendsRefEntity = this.getExtendsRefEntity();
					if (extendsRefEntity instanceof GOT_DataTypeDecimal) {
						return ((GOT_DataTypeDecimal) extendsRefEntity).getDisplayStyle();
					}
					else {
						return "";
					}
				}
			}

			/**
			 * Only the bound field is consulted; false without one.
			 */
			public boolean getNotNull() {
				if (this.notNull != GOT_Property_Boolean.Empty) {
					return this.notNull.parseBoolean();
				}

				FormDataSourceFieldDecimal formDataSourceField = (FormDataSourceFieldDecimal) this.getRefFormDataSourceField();

				if (formDataSourceField != null) {
					return formDataSourceField.getNotNull();
				}
				else {
					return false;
				}
			}

			@Override
			public DravedorDataType getDataType() {
				return DravedorDataType.TypeDecimal;
			}

			/**
			 * Every value goes through its resolving getter, so the map holds inherited settings;
			 * the resolved round-off mode must be non-null, since its name is read.
			 */
			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();

				propertyMap.put("Regular", this.getRegular());
				propertyMap.put("ShowZero", this.getShowZero());
				propertyMap.put("DisplayDecimals", this.getDisplayDecimals());
				propertyMap.put("NumOfDecimals", this.getNumOfDecimals());
				propertyMap.put("DisplayStyle", this.getDisplayStyle());
				propertyMap.put("ThousandSeperator", this.getThousandSeperator());
				propertyMap.put("RoundOff", this.getRoundOff().name());
				propertyMap.put("NotNull", this.getNotNull());

				return propertyMap;
			}

		}

		public class FormItem_EditorDate extends FormItem_Editor {

			protected String regular;
			// 显示格式
			protected String displayStyle;

			protected GOT_Property_Boolean notNull;

			@Override
			public DravedorDataType getDataType() {
				return DravedorDataType.TypeDate;
			}

			public FormItem_EditorDate() {
				super();
			}

			/**
			 * Null inherits from the extends table field, cast to TableFieldDate, rather than from
			 * the bound data-source field; "" when there is none.
			 */
			public String getRegular() {
				if (this.regular != null) {
					return this.regular;
				}
				TableFieldDate extendsRefTableField = (TableFieldDate) this.getExtendsRefTableField();
				if (extendsRefTableField != null) {
					return extendsRefTableField.getRegular();
				}
				return "";
			}

			/**
			 * Null inherits: bound date field, then date data type, then "".
			 */
			public String getDisplayStyle() {
				if (this.displayStyle != null) {
					return this.displayStyle;
				}
				FormDataSourceFieldDate formDataSourceField = (FormDataSourceFieldDate) this.getRefFormDataSourceField();
				if (formDataSourceField != null) {
					return formDataSourceField.getDisplayStyle();
				}
				else {
					GOT_Entity extendsRefEntity = this.getExtendsRefEntity();
					if (extendsRefEntity instanceof GOT_DataTypeDate) {
						return ((GOT_DataTypeDate) extendsRefEntity).getDisplayStyle();
					}
					else {
						return "";
					}
				}
			}

			/**
			 * Only the bound field is consulted; false without one.
			 */
			public boolean getNotNull() {
				if (this.notNull != GOT_Property_Boolean.Empty) {
					return this.notNull.parseBoolean();
				}

				FormDataSourceFieldDate formDataSourceField = (FormDataSourceFieldDate) this.getRefFormDataSourceField();

				if (formDataSourceField != null) {
					return formDataSourceField.getNotNull();
				}
				else {
					return false;
				}
			}

			/**
			 * Adds the resolved DisplayStyle and NotNull after the editor properties.
			 */
			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();

				propertyMap.put("DisplayStyle", this.getDisplayStyle());
				propertyMap.put("NotNull", this.getNotNull());

				return propertyMap;
			}
		}

		/**
		 * Time editor; same resolution as the date editor, with time types in each cast and
		 * instanceof test.
		 */
		public class FormItem_EditorTime extends FormItem_Editor {

			protected String regular;
			// 显示格式
			protected String displayStyle;

			protected GOT_Property_Boolean notNull;

			@Override
			public DravedorDataType getDataType() {
				return DravedorDataType.TypeTime;
			}

			public FormItem_EditorTime() {
				super();
			}

			/**
			 * Inherits from an extends table field cast to TableFieldTime, else "".
			 */
			public String getRegular() {
				if (this.regular != null) {
					return this.regular;
				}
				TableFieldTime extendsRefTableField = (TableFieldTime) this.getExtendsRefTableField();
				if (extendsRefTableField != null) {
					return extendsRefTableField.getRegular();
				}
				return "";
			}

			public String getDisplayStyle() {
				if (this.displayStyle != null) {
					return this.displayStyle;
				}
				FormDataSourceFieldTime formDataSourceField = (FormDataSourceFieldTime) this.getRefFormDataSourceField();
				if (formDataSourceField != null) {
					return formDataSourceField.getDisplayStyle();
				}
				else {
					GOT_Entity extendsRefEntity = this.getExtendsRefEntity();
					if (extendsRefEntity instanceof GOT_DataTypeTime) {
						return ((GOT_DataTypeTime) extendsRefEntity).getDisplayStyle();
					}
					else {
						return "";
					}
				}
			}

			public boolean getNotNull() {
				if (this.notNull != GOT_Property_Boolean.Empty) {
					return this.notNull.parseBoolean();
				}

				FormDataSourceFieldTime formDataSourceField = (FormDataSourceFieldTime) this.getRefFormDataSourceField();
				if (formDataSourceField != null) {
					return formDataSourceField.getNotNull();
				}
				else {
					return false;
				}
			}

			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();

				propertyMap.put("DisplayStyle", this.getDisplayStyle());
				propertyMap.put("NotNull", this.getNotNull());

				return propertyMap;
			}
		}

		/**
		 * Date-time editor; same resolution as the date editor, with date-time types in each cast
		 * and instanceof test.
		 */
		public class FormItem_EditorDateTime extends FormItem_Editor {

			protected String regular;
			// 显示格式
			protected String displayStyle;

			protected GOT_Property_Boolean notNull;

			@Override
			public DravedorDataType getDataType() {
				return DravedorDataType.TypeDateTime;
			}

			public FormItem_EditorDateTime() {
				super();
			}

			public String getRegular() {
				if (this.regular != null) {
					return this.regular;
				}
				TableFieldDateTime extendsRefTableField = (TableFieldDateTime) this.getExtendsRefTableField();
				if (extendsRefTableField != null) {
					return extendsRefTableField.getRegular();
				}
				return "";
			}

			public String getDisplayStyle() {
				if (this.displayStyle != null) {
					return this.displayStyle;
				}
				FormDataSourceFieldDateTime formDataSourceField = (FormDataSourceFieldDateTime) this.getRefFormDataSourceField();
				if (formDataSourceField != null) {
					return formDataSourceField.getDisplayStyle();
				}
				else {
					GOT_Entity extendsRefEntity = this.getExtendsRefEntity();
					if (extendsRefEntity instanceof GOT_DataTypeDateTime) {
						return ((GOT_DataTypeDateTime) extendsRefEntity).getDisplayStyle();
					}
					else {
						return "";
					}
				}
			}

			public boolean getNotNull() {
				if (this.notNull != GOT_Property_Boolean.Empty) {
					return this.notNull.parseBoolean();
				}

				FormDataSourceFieldDateTime formDataSourceField = (FormDataSourceFieldDateTime) this.getRefFormDataSourceField();
				if (formDataSourceField != null) {
					return formDataSourceField.getNotNull();
				}
				else {
					return false;
				}
			}

			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();

				propertyMap.put("DisplayStyle", this.getDisplayStyle());
				propertyMap.put("NotNull", this.getNotNull());

				return propertyMap;
			}
		}

		public class FormItem_EditorBoolean extends FormItem_Editor {

			protected String displayStyle;

			@Override
			public DravedorDataType getDataType() {
				return DravedorDataType.TypeBoolean;
			}

			public FormItem_EditorBoolean() {
				super();
			}

			/**
			 * Null inherits: bound boolean field, then boolean data type, then "".
			 */
			public String getDisplayStyle() {
				if (this.displayStyle != null) {
					return this.displayStyle;
				}
				FormDataSourceFieldBoolean formDataSourceField = (FormDataSourceFieldBoolean) this.getRefFormDataSourceField();
				if (formDataSourceField != null) {
					return formDataSourceField.getDisplayStyle();
				}
				else {
					GOT_Entity extendsRefEntity = this.getExtendsRefEntity();
					if (extendsRefEntity instanceof GOT_DataTypeBoolean) {
						return ((GOT_DataTypeBoolean) extendsRefEntity).getDisplayStyle();
					}
					else {
						return "";
					}
				}
			}

			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();

				propertyMap.put("DisplayStyle", this.getDisplayStyle());

				return propertyMap;
			}

		}

		public class FormItem_EditorEnum extends FormItem_Editor {

			protected GOT_Property_EnumSource enumSource;

			protected String regular;

			// 显示格式
			protected String displayStyle;

			@Override
			public DravedorDataType getDataType() {
				return DravedorDataType.TypeEnum;
			}

			public FormItem_EditorEnum() {
				super();
			}

			public GOT_Property_EnumSource getEnumSource() {
				return this.enumSource;
			}

			/**
			 * Returned as set, with no fallback.
			 */
			public String getDisplayStyle() {
				return this.displayStyle;
			}

			/**
			 * DataProvider comes from the first source that yields one: the bound enum field's
			 * provider; then a DataTypeEnum extends entity's provider or a GOT_Enum's items; then
			 * the enum behind the query field's table field; otherwise an empty list. A bound enum
			 * field always yields a list, even an empty one, so later sources are not tried. Enum
			 * items become maps with label and value, the value as decimal text, e.g. 3 becomes
			 * "3".
			 */
			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();

				propertyMap.put("Source", this.getEnumSource().name());

				List<Map<String, String>> dataProvider = null;

				FormDataSourceField formDataSourceField = this.getRefFormDataSourceField();
				if (formDataSourceField instanceof FormDataSourceFieldEnum) {
					FormDataSourceFieldEnum formDataSourceFieldEnum = (FormDataSourceFieldEnum) formDataSourceField;
					dataProvider = formDataSourceFieldEnum.getDataProvider();
				}

				if(dataProvider == null) {
					GOT_Entity extendsRefEntity = this.getExtendsRefEntity();
					if (extendsRefEntity instanceof GOT_DataTypeEnum) {
						dataProvider = ((GOT_DataTypeEnum) extendsRefEntity).getDataProvider();
					}
					else if (extendsRefEntity instanceof GOT_Enum) {
						dataProvider = new ArrayList<Map<String, String>>();
						GOT_Enum enumEntity = (GOT_Enum)extendsRefEntity;
						List<GOT_EnumItem> enumItems = enumEntity.getEnumItems();
						for (GOT_EnumItem enumItem : enumItems) {
							Map<String, String> item = new HashMap<String, String>();
							item.put("label", enumItem.getLabel());
							item.put("value", Integer.toString(enumItem.getValue()));
							dataProvider.add(item);
						}
					}
				}
				
				// 查询字段关联的枚举
				if(dataProvider == null) {
					// Last resort: the query field must be an enum data-source field whose table
					// field extends a GOT_Enum.
					formDataSourceField = this.getQueryField();
					if (formDataSourceField instanceof FormDataSourceFieldEnum) {
						GOT_Entity extendsRefEntity = formDataSourceField.getRefTableField().getExtendsEntity();
						if (extendsRefEntity instanceof GOT_Enum) {
							dataProvider = new ArrayList<Map<String, String>>();
							GOT_Enum enumEntity = (GOT_Enum)extendsRefEntity;
							List<GOT_EnumItem> enumItems = enumEntity.getEnumItems();
							for (GOT_EnumItem enumItem : enumItems) {
								Map<String, String> item = new HashMap<String, String>();
								item.put("label", enumItem.getLabel());
								item.put("value", Integer.toString(enumItem.getValue()));
								dataProvider.add(item);
							}
						}
					}
				}

				propertyMap.put("DataProvider", dataProvider != null ? dataProvider : Collections.emptyList());
				propertyMap.put("DisplayStyle", this.getDisplayStyle());

				return propertyMap;
			}

		}

		// Text：提示信息
		public class FormItem_Text extends FormItem {
			// 提示信息
			protected String label;

			// 显示长度
			protected int displayLength;

			// 显示高度
			protected int displayHeight;

			// 文字样式
			protected String displayStyle;

			public FormItem_Text() {
				super();
			}

			/**
			 * Raw label with no fallback.
			 */
			public String getLabel() {
				return label;
			}

			/**
			 * Values are written as set, so a displayLength of -1 is not turned into "" the way
			 * the base width and height are.
			 */
			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();

				propertyMap.put("Label", this.label);
				propertyMap.put("DisplayLength", this.displayLength);
				propertyMap.put("DisplayHeight", this.displayHeight);
				propertyMap.put("DisplayStyle", displayStyle);

				return propertyMap;
			}

		}

		/**
		 * Field group container bound to a component, either a component table field of a data
		 * source or a component data type.
		 */
		public class FormItem_FieldGroup extends FormItem_Container {
			protected GOT_Property_FieldGroupMode fieldGroupMode;

			protected String label;

			// 关联数据源
			protected String dataSource_refid;
			// 关联字段组
			protected String fieldGroup_refid;
			// 关联Component
			protected String component_refEntityId;
			protected String component_refInnerId;

			protected boolean boxJustify = false;

			// 行数or列数
			protected int rowsOrColumns;
			// 显示长度
			protected int displayLength = -1;

			public FormItem_FieldGroup() {
				super();
			}

			/**
			 * Empty inherits only when the component entity is a table: the data-source field
			 * bound to component_refInnerId supplies visibility, whether component or normal.
			 * Otherwise the base getter returns the raw value, Empty included. A table entity
			 * needs a resolvable data source, since the field lookup is called on it.
			 */
			@Override
			public GOT_Property_Boolean getVisible() {
				if (this.visible != GOT_Property_Boolean.Empty) {
					return this.visible;
				}

				GOT_Entity componentRefEntity = ObjectContainer.getInstance(GOTManager.class).getEntity(this.component_refEntityId);
				if (componentRefEntity instanceof GOT_Table) {
					FormDataSourceField formDataSourceField = this.getRefDataSource().getDataSourceFieldByTableFieldId(this.component_refInnerId);

					if (formDataSourceField instanceof FormDataSourceFieldComponent) {
						return ((FormDataSourceFieldComponent) formDataSourceField).getVisible();
					}
					else if (formDataSourceField instanceof FormDataSourceFieldNormal) {
						return ((FormDataSourceFieldNormal) formDataSourceField).getVisible();
					}
				}

				return super.getVisible();
			}

			/**
			 * A blank label falls back to the component table field's label, then the component
			 * data type's label, then "".
			 */
			public String getLabel() {
				if (StringUtils.isNotBlank(this.label)) {
					return this.label;
				}

				GOT_Entity componentRefEntity = ObjectContainer.getInstance(GOTManager.class).getEntity(this.component_refEntityId);
				if (componentRefEntity instanceof GOT_Table) {
					TableField tableField = ((GOT_Table) componentRefEntity).getTableField(this.component_refInnerId);
					return tableField.getLabel();
				}
				else if (componentRefEntity instanceof GOT_DataTypeComponent) {
					return ((GOT_DataTypeComponent) componentRefEntity).getLabel();
				}

				return "";
			}

			/**
			 * Raw value; -1 unless set.
			 */
			public int getDisplayLength() {
				return this.displayLength;
			}

			public FormDataSource getRefDataSource() {
				return GOT_Form.this.getFormDataSource(this.dataSource_refid);
			}

			/**
			 * A blank id gives null without asking the GOTManager.
			 */
			public GOT_Entity getComponentRefEntity() {
				if (StringUtils.isNotBlank(this.component_refEntityId)) {
					return ObjectContainer.getInstance(GOTManager.class).getEntity(this.component_refEntityId);
				}
				return null;
			}

			/**
			 * Cast to TableFieldComponent, so the inner id must name a component field of the
			 * table.
			 */
			public TableFieldComponent getComponentRefTableField() {
				if (StringUtils.isNotBlank(this.component_refInnerId)) {
					GOT_Entity entity = this.getComponentRefEntity();
					if (entity instanceof GOT_Table) {
						return (TableFieldComponent) ((GOT_Table) entity).getTableField(this.component_refInnerId);
					}
				}

				return null;
			}

			/**
			 * Matches the data-source field that is the same TableField object and whose name
			 * equals the table field's name, so a field named after one array item, such as
			 * "Dim.Color" for field "Dim", is not returned.
			 */
			public FormDataSourceField getRefFormDataSourceField() {

				FormDataSource dataSource = this.getRefDataSource();
				if (dataSource != null && StringUtils.isNotBlank(this.component_refInnerId)) {
					TableField tableField = dataSource.getRefTable().getTableField(this.component_refInnerId);

					if (tableField != null) {
						List<FormDataSourceField> dataSourceFields = dataSource.getDataSourceFields();
						for (FormDataSourceField formDataSourceField : dataSourceFields) {
							if (formDataSourceField.getRefTableField() == tableField && formDataSourceField.getName().equals(tableField.getName())) {
								return formDataSourceField;
							}
						}
					}
				}
				return null;
			}

			/**
			 * Component is the table field's name for a table entity or the entity's name for a
			 * data type; without a data source only a data type is reported. A set
			 * dataSource_refid must resolve.
			 */
			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();

				propertyMap.put("Label", this.getLabel());

				if (this.dataSource_refid != null) {
					FormDataSource formDataSource = GOT_Form.this.getFormDataSource(this.dataSource_refid);
					propertyMap.put("DataSource", formDataSource.getName());

					GOT_Entity entity = this.getComponentRefEntity();
					if (entity instanceof GOT_Table) {
						TableFieldComponent tableField = this.getComponentRefTableField();
						propertyMap.put("Component", tableField.getName());
					}
					else if (entity instanceof GOT_DataType) {
						propertyMap.put("Component", entity.getName());
					}
					else {
						propertyMap.put("Component", null);
					}
				}
				else {
					propertyMap.put("DataSource", null);

					GOT_Entity entity = this.getComponentRefEntity();
					if (entity instanceof GOT_DataType) {
						propertyMap.put("Component", entity.getName());
					}
					else {
						propertyMap.put("Component", null);
					}
				}

				propertyMap.put("DisplayLength", getDisplayLength());
				propertyMap.put("RowsOrColumns", this.rowsOrColumns);
				propertyMap.put("BoxJustify", this.boxJustify);

				return propertyMap;
			}

		}

		/**
		 * Container of buttons with no properties beyond the container's layout.
		 */
		public class FormItem_ButtonGroup extends FormItem_Container {

			public FormItem_ButtonGroup() {
				super();
			}
		}

		/**
		 * Button with only the base button properties.
		 */
		public class FormItem_ButtonMenu extends FormItem_ButtonBase {

			public FormItem_ButtonMenu() {
				super();
			}
		}

		// MenuItem按钮
		public class FormItem_MenuItemButton extends FormItem_ButtonBase {
			// 关联菜单
			protected String menuItem_refid;

			public FormItem_MenuItemButton() {
				super();
			}

			/**
			 * The menu item id must resolve, since its name is written.
			 */
			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();

				GOT_MenuItem menuItem = ObjectContainer.getInstance(GOTManager.class).getMenuItem(this.menuItem_refid);
				propertyMap.put("MenuItem", menuItem.getName());

				return propertyMap;
			}

			/**
			 * A blank label falls back to the menu item's label and then, through the base class,
			 * the item name.
			 */
			@Override
			public String getLabel() {
				if (StringUtils.isNotBlank(this.label)) {
					return this.label;
				}

				GOT_MenuItem menuItem = ObjectContainer.getInstance(GOTManager.class).getMenuItem(this.menuItem_refid);
				if (menuItem != null) {
					return menuItem.getLabel();
				}

				return super.getLabel();
			}
		}

		// SubForm按钮
		public class FormItem_SubFormButton extends FormItem_ButtonBase {
			// 关联窗体
			protected String form_refid;

			public FormItem_SubFormButton() {
				super();
			}

			/**
			 * The sub form id must resolve, since its name is written.
			 */
			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();

				GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getForm(this.form_refid);
				propertyMap.put("SubForm", form.getName());

				return propertyMap;
			}
		}

		// Form自带按钮
		public class FormItem_Button extends FormItem_ButtonBase {

			// 按钮类型
			protected GOT_Property_ButtonType buttonType;

			// 显示样式
			protected String displayStyle;

			public FormItem_Button() {

			}

			public GOT_Property_ButtonType getButtonType() {
				return this.buttonType;
			}

			public String getDisplayStyle() {
				return this.displayStyle;
			}

			/**
			 * buttonType must be set; DisplayStyle is written raw.
			 */
			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();

				propertyMap.put("ButtonType", this.getButtonType().name());
				propertyMap.put("DisplayStyle", this.getDisplayStyle());

				return propertyMap;
			}
		}

		// 按钮基类
		public abstract class FormItem_ButtonBase extends FormItem {

			// 提示信息
			protected String label;

			// 图标
			protected boolean hasIcon;

			// 快捷键
			protected String shortCut;

			// 关联数据源
			protected String dataSource_refid;
			// 自动保存
			protected boolean autoSaveRecord;
			// 允许多选
			protected boolean allowMultiSelect;
			// 权限级别
			protected GOT_Property_AuthorityLevel authorityLevel;

			public FormItem_ButtonBase() {
			}

			public boolean isHasIcon() {
				return hasIcon;
			}

			public String getShortCut() {
				return shortCut;
			}

			public boolean isAutoSaveRecord() {
				return autoSaveRecord;
			}

			public boolean isAllowMultiSelect() {
				return allowMultiSelect;
			}

			public GOT_Property_AuthorityLevel getAuthorityLevel() {
				return authorityLevel;
			}

			/**
			 * A blank label falls back to the item name.
			 */
			public String getLabel() {
				if (StringUtils.isNotBlank(this.label)) {
					return this.label;
				}

				return this.getName();
			}

			/**
			 * authorityLevel must be set, and a set dataSource_refid must resolve.
			 */
			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();

				propertyMap.put("Label", this.getLabel());
				propertyMap.put("ShortCut", this.getShortCut());
				propertyMap.put("AutoSaveRecord", this.isAutoSaveRecord());
				propertyMap.put("AllowMultiSelect", this.isAllowMultiSelect());

				if (this.dataSource_refid != null) {
					FormDataSource formDataSource = GOT_Form.this.getFormDataSource(this.dataSource_refid);
					propertyMap.put("DataSource", formDataSource.getName());
				}
				else {
					propertyMap.put("DataSource", null);
				}

				propertyMap.put("AuthorityLevel", this.getAuthorityLevel().name());
				propertyMap.put("HasIcon", this.isHasIcon());

				return propertyMap;
			}
		}

		// 容器
		public abstract class FormItem_Container extends FormItem {

			// 布局
			protected GOT_Property_Layout layout;

			public FormItem_Container() {
			}

			/**
			 * layout must be set; subclasses add their keys after Layout.
			 */
			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();

				propertyMap.put("Layout", this.layout.name());

				return propertyMap;
			}
		}

		/**
		 * Adds nothing to the base properties.
		 */
		public class FormItem_Tab extends FormItem {
			public FormItem_Tab() {
			}
		}

		public class FormItem_TabPage extends FormItem_Container {
			protected String label;

			public FormItem_TabPage() {
			}

			/**
			 * A blank label falls back to the item name.
			 */
			public String getLabel() {
				if (StringUtils.isBlank(this.label)) {
					return this.getName();
				}
				else {
					return this.label;
				}
			}

			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();

				propertyMap.put("Label", this.getLabel());

				return propertyMap;
			}
		}

		public class FormItem_DividedBox extends FormItem_Container {
			public FormItem_DividedBox() {
			}
		}

		public class FormItem_Group extends FormItem_Container {
			// 标签
			protected String label;
			// 组类型
			protected GOT_Property_GroupType groupType;
			// 显示标签
			protected boolean showLabel;
			// 可折叠
			protected boolean collapsible;

			public FormItem_Group() {
			}

			public String getLabel() {
				return label;
			}

			public GOT_Property_GroupType getGroupType() {
				return groupType;
			}

			public boolean isShowLabel() {
				return showLabel;
			}

			public boolean isCollapsible() {
				return collapsible;
			}

			/**
			 * groupType must be set; the label is written raw.
			 */
			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();

				propertyMap.put("Label", this.getLabel());
				propertyMap.put("GroupType", this.getGroupType().name());
				propertyMap.put("ShowLabel", this.isShowLabel());
				propertyMap.put("Collapsible", this.isCollapsible());

				return propertyMap;
			}
		}

		public class FormItem_DataGrid extends FormItem_Container {
			// 关联数据源
			protected String dataSource_refid;
			// 行数
			protected int rows;
			// 冻结列
			protected int freezeColumns = 0;
			// 表头高度
			protected GOT_Property_DataGridHeaderHeight headerHeight;
			// 显示工具栏
			protected boolean showToolbar = true;

			public FormItem_DataGrid() {
			}

			/**
			 * headerHeight must be set; freezeColumns starts at 0 and showToolbar at true.
			 */
			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();

				if (this.dataSource_refid != null) {
					FormDataSource formDataSource = GOT_Form.this.getFormDataSource(this.dataSource_refid);
					propertyMap.put("DataSource", formDataSource.getName());
				}
				else {
					propertyMap.put("DataSource", null);
				}
				propertyMap.put("HeaderHeight", this.headerHeight.name());
				propertyMap.put("Rows", this.rows);
				propertyMap.put("FreezeColumns", this.freezeColumns);
				propertyMap.put("ShowToolbar", this.showToolbar);

				return propertyMap;
			}

		}

		public class FormItem_Image extends FormItem {

			// 关联数据源
			protected String dataSource_refid;
			// URL
			protected String url;
			// 后缀
			protected String suffix;
			// 预览模式
			protected GOT_Property_PopupMode popupMode;
			// 图片模式
			protected GOT_Property_ImageLayoutMode imageLayoutMode;
			// 加载失败展示固定图片
			protected String failureImage;

			// 是否多图片
			protected boolean multipleImage = false;

			public FormItem_Image() {
			}

			public String getUrl() {
				return this.url;
			}

			public String getSuffix() {
				return this.suffix;
			}

			public GOT_Property_PopupMode getPopupMode() {
				return this.popupMode;
			}

			public GOT_Property_ImageLayoutMode getImageLayoutMode() {
				return this.imageLayoutMode;
			}

			public String getFailureImage() {
				return this.failureImage;
			}

			/**
			 * popupMode and imageLayoutMode must be set; multipleImage starts false.
			 */
			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();

				if (this.dataSource_refid != null) {
					FormDataSource formDataSource = GOT_Form.this.getFormDataSource(this.dataSource_refid);
					propertyMap.put("DataSource", formDataSource.getName());
				}
				else {
					propertyMap.put("DataSource", null);
				}

				propertyMap.put("URL", this.getUrl());
				propertyMap.put("Suffix", this.getSuffix());
				propertyMap.put("PopupMode", this.getPopupMode().name());
				propertyMap.put("ImageLayoutMode", this.getImageLayoutMode().name());
				propertyMap.put("FailureImage", this.getFailureImage());
				propertyMap.put("MultipleImage", this.multipleImage);

				return propertyMap;
			}
		}

		public class FormItem_Plugin extends FormItem {

			// 关联数据源
			protected String dataSource_refid;
			// 关联字段
			protected String dataColumn_refId;
			// 插件类型
			protected GOT_Property_PluginType pluginType;
			// 参数设置
			protected String parameters;

			public FormItem_Plugin() {
			}

			public GOT_Property_PluginType getPluginType() {
				return pluginType;
			}

			public String getParameters() {
				return parameters;
			}

			public FormDataSource getRefDataSource() {
				if (StringUtils.isNotBlank(this.dataSource_refid)) {
					return GOT_Form.this.getFormDataSource(this.dataSource_refid);
				}

				return null;
			}

			/**
			 * Resolves the data source twice, each by a linear search; null when there is no data
			 * source or the column id is blank.
			 */
			public GOT_Table.TableField getDataColumnRefTableField() {

				if (this.getRefDataSource() != null && StringUtils.isNotBlank(dataColumn_refId)) {
					return this.getRefDataSource().getRefTable().getTableField(dataColumn_refId);
				}

				return null;
			}

			/**
			 * pluginType must be set, and a set dataSource_refid must resolve.
			 */
			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();

				if (this.dataSource_refid != null) {
					FormDataSource formDataSource = GOT_Form.this.getFormDataSource(this.dataSource_refid);
					propertyMap.put("DataSource", formDataSource.getName());
				}
				else {
					propertyMap.put("DataSource", null);
				}

				propertyMap.put("PluginType", this.pluginType.name());
				propertyMap.put("Parameters", this.getParameters());

				return propertyMap;
			}

		}

		/**
		 * Structural item with only the base properties.
		 */
		public class FormItem_Table extends FormItem {

			public FormItem_Table() {
			}
		}

		/**
		 * Structural item with only the base properties.
		 */
		public class FormItem_TableRow extends FormItem {

			public FormItem_TableRow() {
			}
		}

		public class FormItem_TableCell extends FormItem_Container {
			// RowSpan
			protected int rowSpan;
			// ColSpan
			protected int colSpan;

			public FormItem_TableCell() {

			}

			/**
			 * Adds the row and column spans as stored.
			 */
			@Override
			public Map<String, Object> getPropertyMap() {
				Map<String, Object> propertyMap = super.getPropertyMap();

				propertyMap.put("RowSpan", this.rowSpan);
				propertyMap.put("ColSpan", this.colSpan);

				return propertyMap;
			}
		}

		/**
		 * First item with this id, or null.
		 */
		public FormItem getFormItem(String formItemId) {
			for (FormItem formItem : formItems) {
				if (formItem.getId().equals(formItemId)) {
					return formItem;
				}
			}
			return null;
		}

		/**
		 * Lookup by name instead of id; first match or null.
		 */
		public FormItem getFormItemByName(String formItemName) {
			for (FormItem formItem : formItems) {
				if (formItem.getName().equals(formItemName)) {
					return formItem;
				}
			}
			return null;
		}

		/**
		 * Walks each item's class chain up to, but not including, FormItem and compares classes
		 * exactly, so asking for FormItem_Editor returns every editor subclass: for a
		 * FormItem_EditorString the chain is FormItem_EditorString, then FormItem_Editor, which
		 * matches. Asking for FormItem itself returns an empty list. The items are read through
		 * the owning form's formDesign field.
		 */
		public <T extends GOT_Form.FormDesign.FormItem> List<T> getFormItemsByType(Class<T> formItemClazz) {
			List<T> formItems = new ArrayList<>();
			for (FormItem formItem : GOT_Form.this.formDesign.formItems) {
				Class formItemClazzTemp = formItem.getClass();
				while (formItemClazzTemp != FormItem.class) {
					if (formItemClazzTemp == formItemClazz) {
						formItems.add((T) formItem);
						break;
					}
					formItemClazzTemp = formItemClazzTemp.getSuperclass();
				}
			}
			return formItems;
		}

		public List<FormItem> getFormItems() {
			return Collections.unmodifiableList(this.formItems);
		}

		/**
		 * Keys are form id, underscore, item id, e.g. form "F1" and item "I7" give "F1_I7". The
		 * designer's own entry is put last under form id plus "_FormDesign", so it would replace
		 * an item whose id is FormDesign. Width and height of -1 become "", and Layout is stored
		 * as the enum value, not its name.
		 */
		public Map<String, Map<String, Object>> getFormItemsProperty() {
			Map<String, Map<String, Object>> propertys = new HashMap<>();

			String formId = GOT_Form.this.getId();

			for (FormItem formItem : formItems) {
				Map<String, Object> propertyMap = formItem.getPropertyMap();
				propertys.put(formId + "_" + formItem.getId(), propertyMap);
			}

			// FormDesign
			Map<String, Object> propertyMap = new HashMap<>();
			propertyMap.put("Width", this.width == -1 ? "" : this.width);
			propertyMap.put("Height", this.height == -1 ? "" : this.height);
			propertyMap.put("AllowResize", this.allowResize);
			propertyMap.put("Layout", this.layout);
			propertyMap.put("AllowEdit", this.allowEdit);
			propertys.put(formId + "_FormDesign", propertyMap);

			return propertys;
		}

		/**
		 * Ids sorted in natural String order, so "10" comes before "9".
		 */
		public String[] getFormItemIds() {
			String[] formItemIds = new String[this.formItems.size()];
			for (int i = 0; i < formItemIds.length; ++i) {
				formItemIds[i] = this.formItems.get(i).getId();
			}

			Arrays.sort(formItemIds);
			return formItemIds;
		}

	}

	public GOT_Property_FormType getFormType() {
		return this.formType;
	}

	/**
	 * Title if not blank; otherwise the label of the first root source's table when that label is
	 * not blank, ignoring the root's custom label; otherwise the form name. The first root must
	 * have a resolvable table.
	 */
	public String getFormTitle() {
		if (StringUtils.isNotBlank(title)) {
			return title;
		}

		List<FormDataSourceRoot> formDataSourceRoots = getFormDataSourceRoots();
		if (!formDataSourceRoots.isEmpty()) {
			FormDataSourceRoot formDataSourceRoot = formDataSourceRoots.get(0);
			GOT_Table refTable = formDataSourceRoot.getRefTable();
			if (StringUtils.isNotBlank(refTable.getLabel())) {
				return refTable.getLabel();
			}
		}

		return this.getName();
	}

	/**
	 * Differs from getFormTitle: the first root's getLabel is used, so its custom label wins, and
	 * its result is returned even when blank.
	 */
	@Override
	public String getLabel() {
		if (StringUtils.isNotBlank(this.title)) {
			return this.title;
		}

		List<FormDataSourceRoot> formDataSourceRoots = getFormDataSourceRoots();
		if (!formDataSourceRoots.isEmpty()) {
			return formDataSourceRoots.get(0).getLabel();
		}

		return this.getName();
	}

	/**
	 * Linear search by id; a null or unmatched id gives null.
	 */
	public FormDataSource getFormDataSource(String formDataSourceId) {
		for (FormDataSource formDataSource : this.formDataSources.dataSources) {
			if (formDataSource.getId().equals(formDataSourceId)) {
				return formDataSource;
			}
		}
		return null;
	}

	/**
	 * Linear search by name; first match or null.
	 */
	public FormDataSource getFormDataSourceByName(String formDataSourceName) {
		for (FormDataSource formDataSource : this.formDataSources.dataSources) {
			if (formDataSource.getName().equals(formDataSourceName)) {
				return formDataSource;
			}
		}
		return null;
	}

	/**
	 * New list of the root sources in list order; join sources and plain sources are left out.
	 */
	public List<FormDataSourceRoot> getFormDataSourceRoots() {
		List<FormDataSourceRoot> formDataSourceRoots = new ArrayList<>();
		for (FormDataSource formDataSource : this.formDataSources.dataSources) {
			if (formDataSource instanceof FormDataSourceRoot) {
				formDataSourceRoots.add((FormDataSourceRoot) formDataSource);
			}
		}
		return formDataSourceRoots;
	}

	/**
	 * Read-only view of all data sources.
	 */
	public List<FormDataSource> getFormDataSources() {
		return Collections.unmodifiableList(this.formDataSources.dataSources);
	}

	public FormDesign getFormDesign() {
		return this.formDesign;
	}


	/**
	 * Identifies this entity as a form.
	 */
	@Override
	public EntityType getEntityType() {
		return EntityType.Form;
	}

}
