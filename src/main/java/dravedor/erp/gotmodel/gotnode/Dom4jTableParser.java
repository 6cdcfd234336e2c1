/*
 * Builds a GOT_Table model from a dom4j Table element: first the table's own properties, then its
 * declared fields, then its indexes and field groups. Each TableField element is matched by its
 * type attribute against the per-type parsers registered in the constructor, and the first match
 * builds the field. Field parsing is layered: the base step creates the object by reflection and
 * fills the shared attributes, the complex step adds edit and display properties, and each
 * concrete type adds its own. After the declared fields, system fields that MappingUtils reports
 * as missing are added as generated, non-editable fields.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableField;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldBlob;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldBoolean;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldClob;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldComplex;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldComponent;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldDate;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldDateTime;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldDecimal;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldEnum;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldGroup;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldGroupItem;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldLong;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldString;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldTime;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableIndex;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableIndex.TableIndexItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class Dom4jTableParser extends Dom4jParserBase<GOT_Table> {

	/**
	 * Searched in insertion order by findFieldParser. Each parser's type name is distinct, so at
	 * most one can match a given element.
	 */
	private List<TableFieldParser<? extends TableField>> parsers = new ArrayList<>();

	/**
	 * Registers one parser per supported type name. A field type with no parser here makes parsing
	 * the whole table fail in findFieldParser.
	 */
	public Dom4jTableParser() {
		this.parsers.add(new TypeString());
		this.parsers.add(new TypeLong());
		this.parsers.add(new TypeDecimal());
		this.parsers.add(new TypeDate());
		this.parsers.add(new TypeTime());
		this.parsers.add(new TypeDateTime());
		this.parsers.add(new TypeBoolean());
		this.parsers.add(new TypeEnum());
		this.parsers.add(new TypeClob());
		this.parsers.add(new TypeBlob());
		this.parsers.add(new TypeComponent());
	}

	/**
	 * Base parser for one field type. The concrete field class comes from the subclass's generic
	 * argument, and typeName supplies the type attribute value that this parser accepts.
	 */
	private abstract class TableFieldParser<T extends TableField> {

		private Class<T> tableFieldClass;

		@SuppressWarnings("unchecked")
		TableFieldParser() {
			// Reads the type argument declared by the concrete subclass. For example, TypeString's
			// generic superclass is TableFieldComplexParser<TableFieldString>, so this resolves to
			// TableFieldString. The lookup still works through the raw intermediate superclass
			// because only the direct superclass of the concrete class is inspected.
			this.tableFieldClass = (Class<T>) ((ParameterizedType) this.getClass().getGenericSuperclass())
					.getActualTypeArguments()[0];
		}

		/**
		 * Matches only TableField elements whose type attribute equals this parser's typeName
		 * exactly. For example, type="Long" matches TypeLong but not TypeString.
		 */
		final boolean matches(Element tableFieldElement) {
			return tableFieldElement != null && "TableField".equals(tableFieldElement.getName())
					&& tableFieldElement.attributeValue("type").equals(this.typeName(tableFieldElement));
		}

		/**
		 * 不同类型的类型名称
		 */
		protected abstract String typeName(Element tableFieldElement);

		/**
		 * 根据字段类型创建字段对象
		 */
		@SuppressWarnings({ "rawtypes", "unchecked" })
		private T createTableField(Element tableFieldElement, GOT_Table parent) {
			// The field classes are inner classes of GOT_Table, so their constructor takes the
			// enclosing table as its argument. Passing parent both binds the field to that table
			// and relies on the first public constructor being that one-argument form.
			try {
				// 根据泛型class对象构建
				T tableField = (T) this.tableFieldClass.getConstructors()[0].newInstance(parent);
				// 再对字段属性赋值
				tableField.id = getIdAttribute(tableFieldElement);
				// Only these four attributes are set here; every type-specific value is filled in
				// by the parseXxx methods that call this.
				tableField.name = getNameAttribute(tableFieldElement);
				tableField.createdLayer = tableFieldElement.attributeValue("createdLayer");
				tableField.modifiedLayer = tableFieldElement.attributeValue("modifiedLayer");
				return tableField;
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException | SecurityException e) {
				// Wraps each reflection failure in an ERPException that names the field class, so
				// the caller sees which type could not be built.
				throw new ERPException(String.format("构造%s实例对象错误", tableFieldClass.getSimpleName()), e);
			}
		}

		/**
		 * 知道该类型有extendsRef、label这2个属性
		 */
		T parseTableField(Element tableFieldElement, GOT_Table parent) {
			// Direct calls to super.parseTableField from subclasses land here without virtual
			// dispatch. That is what stops the overridden parseTableField methods from recursing
			// into each other.
			T tableField = createTableField(tableFieldElement, parent);
			// The extends reference is left unset when the element does not extend another entity.
			if (hasExtends(tableFieldElement)) {
				tableField.extends_refid = getExtendsRefEntityId(tableFieldElement);
			}
			// Every field type gets a label, including the Clob, Blob and Component types that use
			// only this base step.
			tableField.label = getLabelProperty(tableFieldElement);
			return tableField;
		}

	}

	/**
	 * 所有复杂字段的父类
	 */
	private abstract class TableFieldComplexParser<T extends TableFieldComplex> extends Dom4jTableParser.TableFieldParser {

		/**
		 * Parent of the scalar field types. parseComplexField adds the help text, display length,
		 * default value and edit rule shared by all of them.
		 */
		private TableFieldComplexParser() {
		}

		@SuppressWarnings("unchecked")
		public T parseComplexField(Element tableFieldElement, GOT_Table parent) {
			// Calling super here reaches the base step directly, even though parseTableField is
			// overridden below to come back into this method.
			T tableField = (T) super.parseTableField(tableFieldElement, parent);
			tableField.helpText = getHelpTextProperty(tableFieldElement);
			tableField.displayLength = getDisplayLengthProperty(tableFieldElement);
			tableField.defaultValue = getDefaultProperty(tableFieldElement);
			// The AllowEdit value must be the exact name of a GOT_Property_AllowEdit constant.
			// Enum.valueOf throws on a null or unknown name, so an element without this property
			// cannot be parsed.
			String allowEdit = getPropertyValue(tableFieldElement, "AllowEdit");
			tableField.allowEdit = GOT_Property_AllowEdit.valueOf(allowEdit);
			return tableField;
		}

		/**
		 * Routes the generic entry point through the complex step, so findFieldParser's call to
		 * parseTableField also fills the complex properties.
		 */
		@Override
		public TableField parseTableField(Element tableFieldElement, GOT_Table parent) {
			return this.parseComplexField(tableFieldElement, parent);
		}

	}

	/**
	 * Each concrete type overrides both parseTableField and parseComplexField to reach its own
	 * parse method. Whichever entry point is used, the result is a fully populated object of that
	 * type.
	 */
	private class TypeString extends TableFieldComplexParser<TableFieldString> {

		protected String typeName(Element tableFieldElement) {
			return "String";
		}

		public TableFieldString parseStringField(Element tableFieldElement, GOT_Table parent) {
			// The cast is valid because createTableField built the object from this parser's
			// resolved class, TableFieldString.
			TableFieldString tableField = (TableFieldString) super.parseComplexField(tableFieldElement, parent);
			tableField.stringSize = getStringSizeProperty(tableFieldElement);
			tableField.trim = getTrimProperty(tableFieldElement);
			tableField.changeCase = getChangeCaseProperty(tableFieldElement);
			tableField.regular = getRegularProperty(tableFieldElement);
			// Boolean.parseBoolean returns true only for "true" in any letter case; a missing
			// value or any other text gives false.
			tableField.notNull = Boolean.parseBoolean(getNotNullProperty(tableFieldElement));
			// Stores only the inner id of the referenced filter field; resolving it to an actual
			// field happens elsewhere.
			tableField.filterField_refid = getPropertyInnerId(tableFieldElement, "FilterField");
			return tableField;
		}

		@Override
		public TableFieldString parseComplexField(Element tableFieldElement, GOT_Table parent) {
			return this.parseStringField(tableFieldElement, parent);
		}

		@Override
		public TableField parseTableField(Element tableFieldElement, GOT_Table parent) {
			return this.parseStringField(tableFieldElement, parent);
		}

	}

	/**
	 * Adds the number display options, show-zero and thousand separator, on top of the complex
	 * properties.
	 */
	private class TypeLong extends TableFieldComplexParser<TableFieldLong> {

		public TableFieldLong parseLongField(Element tableFieldElement, GOT_Table parent) {
			TableFieldLong tableField = (TableFieldLong) super.parseComplexField(tableFieldElement, parent);
			tableField.regular = getRegularProperty(tableFieldElement);
			tableField.notNull = Boolean.parseBoolean(getNotNullProperty(tableFieldElement));
			tableField.showZero = getShowZeroProperty(tableFieldElement);
			tableField.thousandSeperator = getThousandSeperatorProperty(tableFieldElement);
			return tableField;
		}

		@Override
		protected String typeName(Element tableFieldElement) {
			return "Long";
		}

		@Override
		public TableFieldLong parseComplexField(Element tableFieldElement, GOT_Table parent) {
			return this.parseLongField(tableFieldElement, parent);
		}

		@Override
		public TableField parseTableField(Element tableFieldElement, GOT_Table parent) {
			return this.parseLongField(tableFieldElement, parent);
		}

	}

	private class TypeDecimal extends TableFieldComplexParser<TableFieldDecimal> {

		public TableFieldDecimal parseDecimalField(Element tableFieldElement, GOT_Table parent) {
			TableFieldDecimal tableField = (TableFieldDecimal) super.parseComplexField(tableFieldElement, parent);
			tableField.numOfDecimals = getNumOfDecimalsProperty(tableFieldElement);
			String roundOff = getPropertyValue(tableFieldElement, "RoundOff");
			// Unlike AllowEdit, a blank or missing RoundOff does not throw; it falls back to the
			// Empty constant. Any non-blank value must still be an exact constant name.
			if (StringUtils.isNotBlank(roundOff)) {
				tableField.roundOff = GOT_Property_RoundOff.valueOf(roundOff);
			} else {
				tableField.roundOff = GOT_Property_RoundOff.Empty;
			}
			tableField.regular = getRegularProperty(tableFieldElement);
			tableField.notNull = Boolean.parseBoolean(getNotNullProperty(tableFieldElement));
			tableField.showZero = getShowZeroProperty(tableFieldElement);
			tableField.thousandSeperator = getThousandSeperatorProperty(tableFieldElement);
			tableField.displayDecimals = getDisplayDecimalsProperty(tableFieldElement);
			tableField.displayStyle = getDisplayStyleProperty(tableFieldElement);
			return tableField;
		}

		@Override
		protected String typeName(Element tableFieldElement) {
			return "Decimal";
		}

		@Override
		public TableFieldDecimal parseComplexField(Element tableFieldElement, GOT_Table parent) {
			return this.parseDecimalField(tableFieldElement, parent);
		}

		@Override
		public TableField parseTableField(Element tableFieldElement, GOT_Table parent) {
			return this.parseDecimalField(tableFieldElement, parent);
		}

	}

	/**
	 * Date, Time and DateTime parse the same three extra properties; they differ only in their
	 * type name and the class they build.
	 */
	private class TypeDate extends TableFieldComplexParser<TableFieldDate> {

		public TableFieldDate parseDateField(Element tableFieldElement, GOT_Table parent) {
			TableFieldDate tableField = (TableFieldDate) super.parseComplexField(tableFieldElement, parent);
			tableField.regular = getRegularProperty(tableFieldElement);
			tableField.notNull = Boolean.parseBoolean(getNotNullProperty(tableFieldElement));
			tableField.displayStyle = getDisplayStyleProperty(tableFieldElement);
			return tableField;
		}

		@Override
		protected String typeName(Element tableFieldElement) {
			return "Date";
		}

		@Override
		public TableFieldDate parseComplexField(Element tableFieldElement, GOT_Table parent) {
			return this.parseDateField(tableFieldElement, parent);
		}

		@Override
		public TableField parseTableField(Element tableFieldElement, GOT_Table parent) {
			return this.parseDateField(tableFieldElement, parent);
		}

	}

	private class TypeTime extends TableFieldComplexParser<TableFieldTime> {

		public TableFieldTime parseTimeField(Element tableFieldElement, GOT_Table parent) {
			TableFieldTime tableField = (TableFieldTime) super.parseComplexField(tableFieldElement, parent);
			tableField.regular = getRegularProperty(tableFieldElement);
			tableField.notNull = Boolean.parseBoolean(getNotNullProperty(tableFieldElement));
			tableField.displayStyle = getDisplayStyleProperty(tableFieldElement);
			return tableField;
		}

		@Override
		protected String typeName(Element tableFieldElement) {
			return "Time";
		}

		@Override
		public TableFieldTime parseComplexField(Element tableFieldElement, GOT_Table parent) {
			return this.parseTimeField(tableFieldElement, parent);
		}

		@Override
		public TableField parseTableField(Element tableFieldElement, GOT_Table parent) {
			return this.parseTimeField(tableFieldElement, parent);
		}

	}

	private class TypeDateTime extends TableFieldComplexParser<TableFieldDateTime> {

		protected String typeName(Element tableFieldElement) {
			return "DateTime";
		}

		public TableFieldDateTime parseDateTimeField(Element tableFieldElement, GOT_Table parent) {
			TableFieldDateTime tableField = (TableFieldDateTime) super.parseComplexField(tableFieldElement, parent);
			tableField.regular = getRegularProperty(tableFieldElement);
			tableField.notNull = Boolean.parseBoolean(getNotNullProperty(tableFieldElement));
			tableField.displayStyle = getDisplayStyleProperty(tableFieldElement);
			return tableField;
		}

		@Override
		public TableFieldDateTime parseComplexField(Element tableFieldElement, GOT_Table parent) {
			return this.parseDateTimeField(tableFieldElement, parent);
		}

		@Override
		public TableField parseTableField(Element tableFieldElement, GOT_Table parent) {
			return this.parseDateTimeField(tableFieldElement, parent);
		}

	}

	/**
	 * Boolean adds only a display style on top of the complex properties.
	 */
	private class TypeBoolean extends TableFieldComplexParser<TableFieldBoolean> {

		protected String typeName(Element tableFieldElement) {
			return "Boolean";
		}

		public TableFieldBoolean parseBooleanField(Element tableFieldElement, GOT_Table parent) {
			TableFieldBoolean tableField = (TableFieldBoolean) super.parseComplexField(tableFieldElement, parent);
			tableField.displayStyle = getDisplayStyleProperty(tableFieldElement);
			return tableField;
		}

		@Override
		public TableFieldBoolean parseComplexField(Element tableFieldElement, GOT_Table parent) {
			return this.parseBooleanField(tableFieldElement, parent);
		}

		@Override
		public TableField parseTableField(Element tableFieldElement, GOT_Table parent) {
			return this.parseBooleanField(tableFieldElement, parent);
		}

	}

	private class TypeEnum extends TableFieldComplexParser<TableFieldEnum> {

		public TableFieldEnum parseEnumField(Element tableFieldElement, GOT_Table parent) {
			TableFieldEnum tableField = (TableFieldEnum) super.parseComplexField(tableFieldElement, parent);
			// Source is required in the same way as AllowEdit: valueOf throws if it is missing or
			// names no GOT_Property_EnumSource constant.
			String enumSource = getPropertyValue(tableFieldElement, "Source");
			tableField.enumSource = GOT_Property_EnumSource.valueOf(enumSource);
			tableField.regular = getRegularProperty(tableFieldElement);
			tableField.displayStyle = getDisplayStyleProperty(tableFieldElement);
			return tableField;
		}

		@Override
		protected String typeName(Element tableFieldElement) {
			return "Enum";
		}

		@Override
		public TableFieldEnum parseComplexField(Element tableFieldElement, GOT_Table parent) {
			return this.parseEnumField(tableFieldElement, parent);
		}

		@Override
		public TableField parseTableField(Element tableFieldElement, GOT_Table parent) {
			return this.parseEnumField(tableFieldElement, parent);
		}

	}

	/**
	 * Clob and Blob fields use only the base step, so they carry id, name, layers, extends
	 * reference and label but no complex properties.
	 */
	private class TypeClob extends TableFieldParser<TableFieldClob> {

		@Override
		protected String typeName(Element tableFieldElement) {
			return "Clob";
		}

	}

	private class TypeBlob extends TableFieldParser<TableFieldBlob> {

		@Override
		protected String typeName(Element tableFieldElement) {
			return "Blob";
		}

	}

	/**
	 * Component does not extend the complex parser, but it reads AllowEdit and FilterField itself,
	 * with the same strict valueOf rule for AllowEdit.
	 */
	private class TypeComponent extends TableFieldParser<TableFieldComponent> {

		@Override
		protected String typeName(Element tableFieldElement) {
			return "Component";
		}

		TableFieldComponent parseComponentField(Element tableFieldElement, GOT_Table parent) {
			// This super call goes straight to the base step, which keeps the parseTableField
			// override below from looping.
			TableFieldComponent tableField = super.parseTableField(tableFieldElement, parent);
			String allowEdit = getPropertyValue(tableFieldElement, "AllowEdit");
			tableField.allowEdit = GOT_Property_AllowEdit.valueOf(allowEdit);
			tableField.filterField_refid = getPropertyInnerId(tableFieldElement, "FilterField");
			return tableField;
		}

		@Override
		TableFieldComponent parseTableField(Element tableFieldElement, GOT_Table parent) {
			return this.parseComponentField(tableFieldElement, parent);
		}

	}

	/**
	 * Accepts only elements named Table; a null element is rejected rather than dereferenced.
	 */
	@Override
	public boolean supports(Element tableElement) {
		return tableElement != null && "Table".equals(tableElement.getName());
	}

	/**
	 * Fills the table from its properties and child sections in a fixed order. Fields must be
	 * added before the system-field step, and before index and group references can point at them.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public GOT_Table parser(Element tableElement) {
		// Starts from the table object returned by the base parser, then overwrites or adds the
		// Table-specific properties.
		GOT_Table table = super.parser(tableElement);
		table.label = getLabelProperty(tableElement);
		table.defaultOrderBy_refid = getPropertyInnerId(tableElement, "DefaultOrderBy");
		// Treated as false unless the property reads "true".
		table.temporary = Boolean.parseBoolean(getPropertyValue(tableElement, "Temporary"));
		String recordCM = getPropertyValue(tableElement, "RecordCM");
		// RecordCM and TableType are mandatory in practice, because valueOf throws on a missing or
		// unknown name.
		table.recordCM = GOT_Property_RecordCM.valueOf(recordCM);
		String lineNumFilter = getPropertyValue(tableElement, "LineNumFilter");
		// The filter reference is set only when the property has a non-blank value; otherwise it
		// stays unset.
		if (StringUtils.isNotBlank(lineNumFilter)) {
			table.lineNumFilter_refid = getPropertyInnerId(tableElement, "LineNumFilter");
		}
		String tableType = getPropertyValue(tableElement, "TableType");
		table.tableType = GOT_Property_TableType.valueOf(tableType);
		// Only TableField elements directly under a TableFields child are parsed. If there are
		// none, the list is empty and no declared fields are added.
		List<Element> tableFieldElementList = tableElement.selectNodes("./TableFields/TableField");
		for (Element tableFieldElement : tableFieldElementList) {
			TableFieldParser tableFieldParser = this.findFieldParser(tableFieldElement);
			// The raw type lets the field returned from the wildcard parser be handled as a
			// TableField. The table is passed in so each field object is bound to it.
			TableField tableField = tableFieldParser.parseTableField(tableFieldElement, table);
			table.tableFields.add(tableField);
		}
		// 记录创建修改信息（RecordCM）所需、但未定义的系统字段，与映射一致
		for (Map.Entry<String, DravedorDataType> entry : MappingUtils.getMissingSystemFields(table).entrySet()) {
			// Maps each reported data type to a field class. TypeString builds a string field,
			// TypeDate builds a date field, and any other type builds a time field.
			TableFieldComplex tableField = entry.getValue() == DravedorDataType.TypeString ? table.new TableFieldString() : entry.getValue() == DravedorDataType.TypeDate ? table.new TableFieldDate() : table.new TableFieldTime();
			// Generated fields use the key as both id and name. They get no label, layers or
			// extends reference.
			tableField.id = tableField.name = entry.getKey();
			// These fields are never editable. A string field also takes its length from
			// MappingUtils, keyed by the same field name.
			tableField.allowEdit = GOT_Property_AllowEdit.Never;
			if (tableField instanceof TableFieldString) {
				((TableFieldString) tableField).stringSize = MappingUtils.getSystemFieldLength(entry.getKey());
			}
			table.tableFields.add(tableField);
		}

		List<Element> tableIndexElementList = tableElement.selectNodes("./TableIndexes/TableIndex");
		for (Element tableIndexElement : tableIndexElementList) {
			// Index items are inner objects of their index, while field-group items below are
			// created from the table itself.
			TableIndex tableIndex = table.new TableIndex();
			tableIndex.id = getIdAttribute(tableIndexElement);
			tableIndex.name = getNameAttribute(tableIndexElement);
			tableIndex.unique = Boolean.parseBoolean(getPropertyValue(tableIndexElement, "Unique"));
			// elements() returns only direct TableIndexItem children. An index without items is
			// still added, with an empty item list.
			List<Element> tableIndexItemElementList = tableIndexElement.elements("TableIndexItem");
			for (Element tableIndexItemElement : tableIndexItemElementList) {
				TableIndexItem tableIndexItem = tableIndex.new TableIndexItem();
				tableIndexItem.id = getIdAttribute(tableIndexItemElement);
				tableIndexItem.name = getNameAttribute(tableIndexItemElement);
				// Stores the referenced field's inner id, not the field object.
				tableIndexItem.field_refid = getPropertyInnerId(tableIndexItemElement, "Field");
				// ArrayItem is kept as raw text without conversion.
				tableIndexItem.arrayItem = getPropertyValue(tableIndexItemElement, "ArrayItem");
				String sortOrder = getPropertyValue(tableIndexItemElement, "SortOrder");
				// SortOrder follows the strict valueOf rule, so each index item needs a valid
				// constant name.
				tableIndexItem.sortOrder = GOT_Property_SortOrder.valueOf(sortOrder);
				tableIndex.items.add(tableIndexItem);
			}
			table.tableIndexes.add(tableIndex);
		}

		// Groups are read like indexes, but each group also gets a label, and its items reference
		// fields only by inner id.
		List<Element> tableFieldGroupElementList = tableElement.selectNodes("./TableFieldGroups/TableFieldGroup");
		for (Element tableFieldGroupElement : tableFieldGroupElementList) {
			TableFieldGroup tableFieldGroup = table.new TableFieldGroup();
			tableFieldGroup.id = getIdAttribute(tableFieldGroupElement);
			tableFieldGroup.name = getNameAttribute(tableFieldGroupElement);
			tableFieldGroup.label = getLabelProperty(tableFieldGroupElement);
			List<Element> tableFieldGroupItemElementList = tableFieldGroupElement.elements("TableFieldGroupItem");
			for (Element tableFieldGroupItemElement : tableFieldGroupItemElementList) {
				TableFieldGroupItem tableFieldGroupItem = table.new TableFieldGroupItem();
				tableFieldGroupItem.id = getIdAttribute(tableFieldGroupItemElement);
				tableFieldGroupItem.name = getNameAttribute(tableFieldGroupItemElement);
				tableFieldGroupItem.field_refid = getPropertyInnerId(tableFieldGroupItemElement, "Field");
				tableFieldGroup.items.add(tableFieldGroupItem);
			}
			table.tableFieldGroups.add(tableFieldGroup);
		}

		return table;
	}

	/**
	 * Returns the first registered parser whose matches() accepts the element.
	 */
	private TableFieldParser<? extends TableField> findFieldParser(Element tableFieldElement) {
		for (TableFieldParser tableFieldParser : this.parsers) {
			if (tableFieldParser.matches(tableFieldElement)) {
				return tableFieldParser;
			}
		}
		// Reached when no parser accepts the element, for example when the type attribute names a
		// type not registered in the constructor. The message includes that type value.
		throw new ERPException(String.format("%s类型字段未配置解析器", tableFieldElement.attributeValue("type")));
	}

}
