/*
 * Turns a dom4j "Form" element into a GOT_Form model. The superclass builds the base object first,
 * and then parser reads the form's data sources with their fields and relations, then the design
 * items as one flat list. Field and item elements are routed by their "type" attribute to one of
 * the inner parser objects the constructor registers, and the first one whose accepts returns true
 * builds the model object. Each parser hierarchy splits the work by level: a base level reads the
 * shared properties, middle levels add group-specific ones, and the concrete class adds its own.
 * Overrides send every entry point to the most specific method. The two registries are filled once
 * per parser instance and only read afterwards.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Binds the generic base to GOT_Form, which is the type parser(Element) receives from super.parser
 * and fills in.
 */
public class Dom4jFormParser extends Dom4jParserBase<GOT_Form> {
	/**
	 * Field parsers in the order the constructor adds them; findFieldParser scans this list from
	 * the front and uses the first parser that accepts the element.
	 */
	private List<FormDataSourceFieldParser<? extends GOT_Form.FormDataSource.FormDataSourceField>> dataSourceFieldParsers = new ArrayList<FormDataSourceFieldParser<? extends GOT_Form.FormDataSource.FormDataSourceField>>();
	/**
	 * Item parsers, scanned by findItemParser the same way; an item type with no entry here makes
	 * the whole form parse fail.
	 */
	private List<FormItemParser<? extends GOT_Form.FormDesign.FormItem>> itemParsers = new ArrayList<FormItemParser<? extends GOT_Form.FormDesign.FormItem>>();

	// =============================================================================================
	// 定义FormDataSourceField解析器
	// =============================================================================================

	abstract private class FormDataSourceFieldParser<T extends GOT_Form.FormDataSource.FormDataSourceField> {
		/**
		 * Model class this parser creates by reflection, resolved once in the constructor from the
		 * concrete subclass's type argument.
		 */
		private Class<T> fieldClass;

		/**
		 * this.getClass() is always the concrete parser, so the lookup sees that subclass's
		 * declared superclass: for TypeString it is
		 * FormDataSourceFieldNormalParser<FormDataSourceFieldString>, whose first argument gives
		 * FormDataSourceFieldString. Every concrete subclass must therefore extend a parameterized
		 * parser whose first type argument is the model class; a raw superclass would make the
		 * cast to ParameterizedType fail while the parser is being constructed.
		 */
		@SuppressWarnings("unchecked")
		FormDataSourceFieldParser() {
			ParameterizedType genericSuperclass = (ParameterizedType) this.getClass().getGenericSuperclass();
			fieldClass = (Class<T>) genericSuperclass.getActualTypeArguments()[0];
		}

		/**
		 * Matches only elements named FormDataSourceField whose type attribute equals getTypeName
		 * exactly, case included; a null element gives false before any attribute is read.
		 */
		final boolean accepts(Element element) {
			return element != null && "FormDataSourceField".equals(element.getName())
					&& element.attributeValue("type").equals(getTypeName(element));
		}

		/**
		 * Type attribute value this parser claims; every subclass here returns a constant and
		 * ignores the element.
		 */
		protected abstract String getTypeName(Element element);

		/**
		 * Creates the model object through the model class's first public constructor, passing the
		 * data source as the only argument. The new field is thereby tied to its data source, in
		 * the same way that the nested model objects elsewhere in this parser are created with
		 * formDataSource.new. Any reflective failure, such as a constructor with a different
		 * parameter list, is rethrown as ERPException naming the model class.
		 */
		private T createField(Element element, GOT_Form.FormDataSource formDataSource) {
			try {
				@SuppressWarnings("unchecked")
				T formDataSourceField = (T) fieldClass.getConstructors()[0].newInstance(formDataSource);
				formDataSourceField.id = getIdAttribute(element);
				formDataSourceField.name = getNameAttribute(element);
				// Layer attributes are copied as raw attribute text; dom4j gives null for an
				// attribute the element lacks.
				formDataSourceField.createdLayer = element.attributeValue("createdLayer");
				formDataSourceField.modifiedLayer = element.attributeValue("modifiedLayer");
				return formDataSourceField;
			} catch (Exception ex) {
				throw new ERPException(String.format("构造%s实例对象错误", fieldClass.getSimpleName()), ex);
			}
		}

		/**
		 * Base level of the field chain, reading what every field type shares. Subclasses reach it
		 * only through an explicit super.parseField call, because their own parseField override
		 * sends control back to the typed method, so a plain call would recurse without end.
		 */
		public T parseField(Element formDataSourceFieldElement, GOT_Form.FormDataSource formDataSource) {
			T formDataSourceField = createField(formDataSourceFieldElement, formDataSource);
			// The Field property is kept twice: as the referenced inner id and as its raw text.
			formDataSourceField.field_refid = getPropertyRefInnerid(formDataSourceFieldElement, "Field");
			formDataSourceField.field_Text = getPropertyValue(formDataSourceFieldElement, "Field");
			formDataSourceField.label = getLabelProperty(formDataSourceFieldElement);
			formDataSourceField.fetch = getPropertyBooleanValue(formDataSourceFieldElement, "Fetch");
			return formDataSourceField;
		}
	}

	/**
	 * Level shared by the scalar field types. It extends the raw base type, so super.parseField is
	 * seen as returning the general field type and the result is cast back to T.
	 */
	abstract private class FormDataSourceFieldNormalParser<T extends GOT_Form.FormDataSource.FormDataSourceFieldNormal>
			extends FormDataSourceFieldParser {
		public T parseNormalField(Element formDataSourceFieldElement, GOT_Form.FormDataSource formDataSource) {
			@SuppressWarnings("unchecked")
			T formDataSourceField = (T) super.parseField(formDataSourceFieldElement, formDataSource);
			formDataSourceField.helpText = getHelpTextProperty(formDataSourceFieldElement);
			formDataSourceField.displayLength = getDisplayLengthProperty(formDataSourceFieldElement);
			formDataSourceField.defaultValue = getDefaultProperty(formDataSourceFieldElement);
			// Blank AllowEdit falls back to Empty. Any other text must be an exact
			// GOT_Property_AllowEdit constant name, or valueOf throws IllegalArgumentException and
			// the parse stops.
			String allowEditText = getPropertyValue(formDataSourceFieldElement, "AllowEdit");
			if (StringUtils.isNotBlank(allowEditText)) {
				formDataSourceField.allowEdit = GOT_Property_AllowEdit.valueOf(allowEditText);
			} else {
				formDataSourceField.allowEdit = GOT_Property_AllowEdit.Empty;
			}
			formDataSourceField.visible = getBooleanProperty(formDataSourceFieldElement, "Visible");
			return formDataSourceField;
		}

		/**
		 * Sends a generic parseField call down to parseNormalField, so a caller holding only the
		 * base type still gets the normal properties.
		 */
		@Override
		public GOT_Form.FormDataSource.FormDataSourceField parseField(Element element, GOT_Form.FormDataSource source) {
			return parseNormalField(element, source);
		}
	}

	/**
	 * Handles type "String": the normal properties plus NotNull. A call from parser runs
	 * TypeString.parseField, then parseStringField, then the normal level through
	 * super.parseNormalField, then the base level through super.parseField.
	 */
	private class TypeString extends FormDataSourceFieldNormalParser<GOT_Form.FormDataSource.FormDataSourceFieldString> {
		@Override
		protected String getTypeName(Element element) {
			return "String";
		}

		public GOT_Form.FormDataSource.FormDataSourceFieldString parseStringField(
				Element formDataSourceFieldElement, GOT_Form.FormDataSource formDataSource) {
			// The explicit super is needed here; an unqualified parseNormalField call would hit
			// this class's own override and loop.
			GOT_Form.FormDataSource.FormDataSourceFieldString formDataSourceField = super.parseNormalField(
					formDataSourceFieldElement, formDataSource);
			formDataSourceField.notnull = getBooleanProperty(formDataSourceFieldElement, "NotNull");
			return formDataSourceField;
		}

		/**
		 * Both overrides below route older entry points to parseStringField, so whichever level a
		 * caller invokes, the NotNull property is read.
		 */
		@Override
		public GOT_Form.FormDataSource.FormDataSourceFieldString parseNormalField(Element element,
				GOT_Form.FormDataSource source) {
			return parseStringField(element, source);
		}

		@Override
		public GOT_Form.FormDataSource.FormDataSourceFieldString parseField(Element element,
				GOT_Form.FormDataSource source) {
			return parseStringField(element, source);
		}
	}

	/**
	 * Handles type "Long": NotNull and the number display options ShowZero and ThousandSeperator,
	 * on top of the normal properties.
	 */
	private class TypeLong extends FormDataSourceFieldNormalParser<GOT_Form.FormDataSource.FormDataSourceFieldLong> {
		@Override
		protected String getTypeName(Element element) {
			return "Long";
		}

		public GOT_Form.FormDataSource.FormDataSourceFieldLong parseLongField(Element formDataSourceFieldElement,
				GOT_Form.FormDataSource formDataSource) {
			GOT_Form.FormDataSource.FormDataSourceFieldLong formDataSourceField = super.parseNormalField(
					formDataSourceFieldElement, formDataSource);
			formDataSourceField.notnull = getBooleanProperty(formDataSourceFieldElement, "NotNull");
			formDataSourceField.showZero = getShowZeroProperty(formDataSourceFieldElement);
			formDataSourceField.thousandSeperator = getThousandSeperatorProperty(formDataSourceFieldElement);
			return formDataSourceField;
		}

		@Override
		public GOT_Form.FormDataSource.FormDataSourceFieldLong parseNormalField(Element element,
				GOT_Form.FormDataSource source) {
			return parseLongField(element, source);
		}

		@Override
		public GOT_Form.FormDataSource.FormDataSourceFieldLong parseField(Element element,
				GOT_Form.FormDataSource source) {
			return parseLongField(element, source);
		}
	}

	/**
	 * Handles type "Decimal": the same reads as TypeLong plus DisplayDecimals and DisplayStyle.
	 */
	private class TypeDecimal
			extends FormDataSourceFieldNormalParser<GOT_Form.FormDataSource.FormDataSourceFieldDecimal> {
		@Override
		protected String getTypeName(Element element) {
			return "Decimal";
		}

		public GOT_Form.FormDataSource.FormDataSourceFieldDecimal parseDecimalField(
				Element formDataSourceFieldElement, GOT_Form.FormDataSource formDataSource) {
			GOT_Form.FormDataSource.FormDataSourceFieldDecimal formDataSourceField = super.parseNormalField(
					formDataSourceFieldElement, formDataSource);
			formDataSourceField.notnull = getBooleanProperty(formDataSourceFieldElement, "NotNull");
			formDataSourceField.showZero = getShowZeroProperty(formDataSourceFieldElement);
			formDataSourceField.thousandSeperator = getThousandSeperatorProperty(formDataSourceFieldElement);
			formDataSourceField.displayDecimals = getDisplayDecimalsProperty(formDataSourceFieldElement);
			formDataSourceField.displayStyle = getDisplayStyleProperty(formDataSourceFieldElement);
			return formDataSourceField;
		}

		@Override
		public GOT_Form.FormDataSource.FormDataSourceFieldDecimal parseNormalField(Element element,
				GOT_Form.FormDataSource source) {
			return parseDecimalField(element, source);
		}

		@Override
		public GOT_Form.FormDataSource.FormDataSourceFieldDecimal parseField(Element element,
				GOT_Form.FormDataSource source) {
			return parseDecimalField(element, source);
		}
	}

	/**
	 * Handles type "Date": NotNull and DisplayStyle. TypeTime and TypeDateTime read exactly the
	 * same properties and differ only in type name and model class.
	 */
	private class TypeDate extends FormDataSourceFieldNormalParser<GOT_Form.FormDataSource.FormDataSourceFieldDate> {
		@Override
		protected String getTypeName(Element element) {
			return "Date";
		}

		public GOT_Form.FormDataSource.FormDataSourceFieldDate parseDateField(Element formDataSourceFieldElement,
				GOT_Form.FormDataSource formDataSource) {
			GOT_Form.FormDataSource.FormDataSourceFieldDate formDataSourceField = super.parseNormalField(
					formDataSourceFieldElement, formDataSource);
			formDataSourceField.notnull = getBooleanProperty(formDataSourceFieldElement, "NotNull");
			formDataSourceField.displayStyle = getDisplayStyleProperty(formDataSourceFieldElement);
			return formDataSourceField;
		}

		@Override
		public GOT_Form.FormDataSource.FormDataSourceFieldDate parseNormalField(Element element,
				GOT_Form.FormDataSource source) {
			return parseDateField(element, source);
		}

		@Override
		public GOT_Form.FormDataSource.FormDataSourceFieldDate parseField(Element element,
				GOT_Form.FormDataSource source) {
			return parseDateField(element, source);
		}
	}

	/**
	 * Handles type "Time" with the same reads as TypeDate.
	 */
	private class TypeTime extends FormDataSourceFieldNormalParser<GOT_Form.FormDataSource.FormDataSourceFieldTime> {
		@Override
		protected String getTypeName(Element element) {
			return "Time";
		}

		public GOT_Form.FormDataSource.FormDataSourceFieldTime parseTimeField(Element formDataSourceFieldElement,
				GOT_Form.FormDataSource formDataSource) {
			GOT_Form.FormDataSource.FormDataSourceFieldTime formDataSourceField = super.parseNormalField(
					formDataSourceFieldElement, formDataSource);
			formDataSourceField.notnull = getBooleanProperty(formDataSourceFieldElement, "NotNull");
			formDataSourceField.displayStyle = getDisplayStyleProperty(formDataSourceFieldElement);
			return formDataSourceField;
		}

		@Override
		public GOT_Form.FormDataSource.FormDataSourceFieldTime parseNormalField(Element element,
				GOT_Form.FormDataSource source) {
			return parseTimeField(element, source);
		}

		@Override
		public GOT_Form.FormDataSource.FormDataSourceFieldTime parseField(Element element,
				GOT_Form.FormDataSource source) {
			return parseTimeField(element, source);
		}
	}

	/**
	 * Handles type "DateTime" with the same reads as TypeDate.
	 */
	private class TypeDateTime
			extends FormDataSourceFieldNormalParser<GOT_Form.FormDataSource.FormDataSourceFieldDateTime> {
		@Override
		protected String getTypeName(Element element) {
			return "DateTime";
		}

		public GOT_Form.FormDataSource.FormDataSourceFieldDateTime parseDateTimeField(
				Element formDataSourceFieldElement, GOT_Form.FormDataSource formDataSource) {
			GOT_Form.FormDataSource.FormDataSourceFieldDateTime formDataSourceField = super.parseNormalField(
					formDataSourceFieldElement, formDataSource);
			formDataSourceField.notnull = getBooleanProperty(formDataSourceFieldElement, "NotNull");
			formDataSourceField.displayStyle = getDisplayStyleProperty(formDataSourceFieldElement);
			return formDataSourceField;
		}

		@Override
		public GOT_Form.FormDataSource.FormDataSourceFieldDateTime parseNormalField(Element element,
				GOT_Form.FormDataSource source) {
			return parseDateTimeField(element, source);
		}

		@Override
		public GOT_Form.FormDataSource.FormDataSourceFieldDateTime parseField(Element element,
				GOT_Form.FormDataSource source) {
			return parseDateTimeField(element, source);
		}
	}

	/**
	 * Handles type "Boolean": DisplayStyle only; unlike the date and number types it reads no
	 * NotNull.
	 */
	private class TypeBoolean
			extends FormDataSourceFieldNormalParser<GOT_Form.FormDataSource.FormDataSourceFieldBoolean> {
		@Override
		protected String getTypeName(Element element) {
			return "Boolean";
		}

		public GOT_Form.FormDataSource.FormDataSourceFieldBoolean parseBooleanField(
				Element formDataSourceFieldElement, GOT_Form.FormDataSource formDataSource) {
			GOT_Form.FormDataSource.FormDataSourceFieldBoolean formDataSourceField = super.parseNormalField(
					formDataSourceFieldElement, formDataSource);
			formDataSourceField.displayStyle = getDisplayStyleProperty(formDataSourceFieldElement);
			return formDataSourceField;
		}

		@Override
		public GOT_Form.FormDataSource.FormDataSourceFieldBoolean parseNormalField(Element element,
				GOT_Form.FormDataSource source) {
			return parseBooleanField(element, source);
		}

		@Override
		public GOT_Form.FormDataSource.FormDataSourceFieldBoolean parseField(Element element,
				GOT_Form.FormDataSource source) {
			return parseBooleanField(element, source);
		}
	}

	/**
	 * Handles type "Enum" with the same single DisplayStyle read as TypeBoolean.
	 */
	private class TypeEnum
			extends FormDataSourceFieldNormalParser<GOT_Form.FormDataSource.FormDataSourceFieldEnum> {
		@Override
		protected String getTypeName(Element element) {
			return "Enum";
		}

		public GOT_Form.FormDataSource.FormDataSourceFieldEnum parseEnumField(Element formDataSourceFieldElement,
				GOT_Form.FormDataSource formDataSource) {
			GOT_Form.FormDataSource.FormDataSourceFieldEnum formDataSourceField = super.parseNormalField(
					formDataSourceFieldElement, formDataSource);
			formDataSourceField.displayStyle = getDisplayStyleProperty(formDataSourceFieldElement);
			return formDataSourceField;
		}

		@Override
		public GOT_Form.FormDataSource.FormDataSourceFieldEnum parseNormalField(Element element,
				GOT_Form.FormDataSource source) {
			return parseEnumField(element, source);
		}

		@Override
		public GOT_Form.FormDataSource.FormDataSourceFieldEnum parseField(Element element,
				GOT_Form.FormDataSource source) {
			return parseEnumField(element, source);
		}

	}

	/**
	 * Handles type "Component". It extends the base parser directly, so HelpText, DisplayLength
	 * and Default are not read. AllowEdit and Visible are read here with the same
	 * blank-means-Empty rule as the normal level.
	 */
	private class TypeComponent
			extends FormDataSourceFieldParser<GOT_Form.FormDataSource.FormDataSourceFieldComponent> {
		@Override
		protected String getTypeName(Element element) {
			return "Component";
		}

		public GOT_Form.FormDataSource.FormDataSourceFieldComponent parseComponentField(
				Element formDataSourceFieldElement, GOT_Form.FormDataSource formDataSource) {
			GOT_Form.FormDataSource.FormDataSourceFieldComponent formDataSourceField = super
					.parseField(formDataSourceFieldElement, formDataSource);
			String allowEditText = getPropertyValue(formDataSourceFieldElement, "AllowEdit");
			if (StringUtils.isNotBlank(allowEditText))
				formDataSourceField.allowEdit = GOT_Property_AllowEdit.valueOf(allowEditText);
			else
				formDataSourceField.allowEdit = GOT_Property_AllowEdit.Empty;
			formDataSourceField.visible = getBooleanProperty(formDataSourceFieldElement, "Visible");
			return formDataSourceField;
		}

		@Override
		public GOT_Form.FormDataSource.FormDataSourceFieldComponent parseField(Element element,
				GOT_Form.FormDataSource source) {
			return parseComponentField(element, source);
		}
	}

	// =============================================================================================
	// 定义FormItem解析器
	// =============================================================================================
	abstract class FormItemParser<T extends GOT_Form.FormDesign.FormItem> {
		/**
		 * Model class for createItem, resolved in the constructor in the same way as in the field
		 * parser hierarchy.
		 */
		private Class<T> itemClass;

		/**
		 * Same type-argument lookup as the field parser constructor. TypeContainer, TypeButtonBase
		 * and FormItemEditorParser pass T through to FormItemParser, and each concrete item parser
		 * fixes T to its model class.
		 */
		@SuppressWarnings("unchecked")
		protected FormItemParser() {
			ParameterizedType genericSuperclass = (ParameterizedType) this.getClass().getGenericSuperclass();
			itemClass = (Class<T>) genericSuperclass.getActualTypeArguments()[0];
		}

		/**
		 * Matches elements named FormItem whose type attribute equals getTypeName exactly; the
		 * comparison is case-sensitive, so a type written "stringeditor" finds no parser.
		 */
		final boolean accepts(Element element) {
			return element != null && "FormItem".equals(element.getName())
					&& element.attributeValue("type").equals(getTypeName(element));
		}

		protected abstract String getTypeName(Element element);

		/**
		 * Instantiates the item with the design as the only constructor argument, then copies the
		 * id, name and layer attributes. Reflective errors become ERPException with the model
		 * class name.
		 */
		private T createItem(Element element, GOT_Form.FormDesign formDesign) {
			try {
				@SuppressWarnings("unchecked")
				T formItem = (T) itemClass.getConstructors()[0].newInstance(formDesign);
				formItem.id = getIdAttribute(element);
				formItem.name = getNameAttribute(element);
				formItem.createdLayer = element.attributeValue("createdLayer");
				formItem.modifiedLayer = element.attributeValue("modifiedLayer");
				return formItem;
			} catch (Exception ex) {
				throw new ERPException(String.format("构造%s实例对象错误", itemClass.getSimpleName()), ex);
			}
		}

		/**
		 * Base level of the item chain, holding what every FormItem has. Width and Height are kept
		 * as raw text here, while the design's own Width and Height are read as integers.
		 */
		public T parseItem(Element formItemElement, GOT_Form.FormDesign formDesign) {
			T formItem = createItem(formItemElement, formDesign);
			formItem.id = getIdAttribute(formItemElement);
			formItem.name = getNameAttribute(formItemElement);
			formItem.width = getPropertyValue(formItemElement, "Width");
			formItem.height = getPropertyValue(formItemElement, "Height");
			formItem.visible = getBooleanProperty(formItemElement, "Visible");
			formItem.placeHolder = getPropertyBooleanValue(formItemElement, "PlaceHolder");
			// On items AllowEdit is read as a flag, unlike on data source fields. Blank text gives
			// Empty, "true" in any case gives Always, and any other non-blank text such as "false"
			// or "no" gives Never. For example, "TRUE" maps to Always.
			String allowEditorText = getPropertyValue(formItemElement, "AllowEdit");
			if (StringUtils.isBlank(allowEditorText)) {
				formItem.allowEdit = GOT_Property_AllowEdit.Empty;
			} else if ("true".equalsIgnoreCase(allowEditorText)) {
				formItem.allowEdit = GOT_Property_AllowEdit.Always;
			} else {
				formItem.allowEdit = GOT_Property_AllowEdit.Never;
			}
			formItem.skipTab = getPropertyBooleanValue(formItemElement, "SkipTab");
			return formItem;
		}
	}

	/**
	 * Level shared by every editor item: data binding, inheritance, display size, default value,
	 * query and drop-down settings.
	 */
	abstract private class FormItemEditorParser<T extends GOT_Form.FormDesign.FormItem_Editor> extends FormItemParser<T> {
		public T parseEditorItem(Element formItemElement, GOT_Form.FormDesign formDesign) {
			T formItem = super.parseItem(formItemElement, formDesign);
			// Extends is kept in three parts (referenced entity id, referenced inner id and raw
			// value), and QueryField keeps both its inner id and its text.
			formItem.dataSource_refid = getPropertyInnerId(formItemElement, "DataSource");
			formItem.extends_refEntityId = getPropertyRefEntityId(formItemElement, "Extends");
			formItem.extends_refInnerId = getPropertyRefInnerid(formItemElement, "Extends");
			formItem.extends_value = getPropertyValue(formItemElement, "Extends");
			formItem.label = getLabelProperty(formItemElement);
			formItem.displayLength = getDisplayLengthProperty(formItemElement);
			formItem.displayHeight = getDisplayHeightProperty(formItemElement);
			formItem.defaultValue = getDefaultProperty(formItemElement);
			formItem.dataMethod = getPropertyValue(formItemElement, "DataMethod");
			formItem.querySource_refid = getPropertyInnerId(formItemElement, "QuerySource");
			formItem.queryField_refid = getPropertyRefInnerid(formItemElement, "QueryField");
			formItem.queryFieldText = getPropertyValue(formItemElement, "QueryField");
			formItem.queryFilter = getPropertyValue(formItemElement, "QueryFilter");
			formItem.hasDropDown = getBooleanProperty(formItemElement, "HasDropDown");
			// DropDownMode is required for every editor. Blank text throws an ERPException quoting
			// the element's id attribute, and other text must be an exact
			// GOT_Property_DropDownMode constant name.
			String dropDownModeText = getPropertyValue(formItemElement, "DropDownMode");
			if (StringUtils.isBlank(dropDownModeText)) {
				throw new ERPException(String.format("FormItem【%s】DropDownMode属性为空",
						formItemElement.attributeValue("id")));
			}
			formItem.dropDownMode = GOT_Property_DropDownMode.valueOf(dropDownModeText);
			formItem.ref_AggregationField = getPropertyInnerId(formItemElement, "AggregationField");
			return formItem;
		}

		/**
		 * Sends base-level parseItem calls to the editor level, so the editor properties are read
		 * whichever entry point is used.
		 */
		@Override
		public T parseItem(Element element, GOT_Form.FormDesign design) {
			return parseEditorItem(element, design);
		}
	}

	/**
	 * Handles type "StringEditor": size, trimming, case change, pattern and NotNull rules, plus
	 * the lookup form, lookup validation, filter editor, return and search settings.
	 */
	private class TypeStringEditor
			extends FormItemEditorParser<GOT_Form.FormDesign.FormItem_EditorString> {
		@Override
		protected String getTypeName(Element element) {
			return "StringEditor";
		}

		public GOT_Form.FormDesign.FormItem_EditorString parseStringEditor(Element formItemElement,
				GOT_Form.FormDesign formDesign) {
			GOT_Form.FormDesign.FormItem_EditorString formItem = super.parseEditorItem(formItemElement, formDesign);
			formItem.stringSize = getStringSizeProperty(formItemElement);
			formItem.trim = getTrimProperty(formItemElement);
			formItem.changeCase = getChangeCaseProperty(formItemElement);
			formItem.regular = getRegularProperty(formItemElement);
			formItem.notNull = getNotNullPropertyEnum(formItemElement);
			formItem.formLookup_refid = getPropertyRefEntityId(formItemElement, "FormLookup");
			formItem.validateLookup = getBooleanProperty(formItemElement, "ValidateLookup");
			formItem.filterEditor_refid = getPropertyInnerId(formItemElement, "FilterEditor");
			// ReturnLookup and SearchMode have no blank fallback, so both must hold valid constant
			// names or valueOf throws and the form is not parsed.
			formItem.returnLookup = GOT_Property_ReturnLookup.valueOf(getPropertyValue(formItemElement, "ReturnLookup"));
			formItem.allowKeyIn = getPropertyBooleanValue(formItemElement, "AllowKeyIn");
			formItem.searchMode = GOT_Property_SearchMode.valueOf(getPropertyValue(formItemElement, "SearchMode"));
			return formItem;
		}

		@Override
		public GOT_Form.FormDesign.FormItem_EditorString parseEditorItem(Element element, GOT_Form.FormDesign design) {
			return parseStringEditor(element, design);
		}

		@Override
		public GOT_Form.FormDesign.FormItem_EditorString parseItem(Element element, GOT_Form.FormDesign design) {
			return parseStringEditor(element, design);
		}
	}

	/**
	 * Handles type "LongEditor": pattern, zero display, thousands separator and NotNull, on top of
	 * the editor properties.
	 */
	private class TypeLongEditor
			extends FormItemEditorParser<GOT_Form.FormDesign.FormItem_EditorLong> {
		@Override
		protected String getTypeName(Element element) {
			return "LongEditor";
		}

		public GOT_Form.FormDesign.FormItem_EditorLong parseLongEditor(Element formItemElement,
				GOT_Form.FormDesign formDesign) {
			GOT_Form.FormDesign.FormItem_EditorLong formItem = super.parseEditorItem(formItemElement, formDesign);
			formItem.regular = getRegularProperty(formItemElement);
			formItem.showZero = getShowZeroProperty(formItemElement);
			formItem.thousandSeperator = getThousandSeperatorProperty(formItemElement);
			formItem.notNull = getNotNullPropertyEnum(formItemElement);
			return formItem;
		}

		@Override
		public GOT_Form.FormDesign.FormItem_EditorLong parseEditorItem(Element element, GOT_Form.FormDesign design) {
			return parseLongEditor(element, design);
		}

		@Override
		public GOT_Form.FormDesign.FormItem_EditorLong parseItem(Element element, GOT_Form.FormDesign design) {
			return parseLongEditor(element, design);
		}
	}

	/**
	 * Handles type "DecimalEditor": decimal count and rounding as well as the display options that
	 * LongEditor reads, plus DisplayDecimals and DisplayStyle.
	 */
	private class TypeDecimalEditor
			extends FormItemEditorParser<GOT_Form.FormDesign.FormItem_EditorDecimal> {
		@Override
		protected String getTypeName(Element element) {
			return "DecimalEditor";
		}
		
		public GOT_Form.FormDesign.FormItem_EditorDecimal parseDecimalEditor(
				Element formItemElement, GOT_Form.FormDesign formDesign) {
			GOT_Form.FormDesign.FormItem_EditorDecimal formItem = super.parseEditorItem(formItemElement, formDesign);
			formItem.numOfDecimals = getNumOfDecimalsProperty(formItemElement);
			formItem.roundOff = getRoundOfPropertyf(formItemElement);
			formItem.regular = getRegularProperty(formItemElement);
			formItem.showZero = getShowZeroProperty(formItemElement);
			formItem.thousandSeperator = getThousandSeperatorProperty(formItemElement);
			formItem.displayDecimals = getDisplayDecimalsProperty(formItemElement);
			formItem.displayStyle = getDisplayStyleProperty(formItemElement);
			formItem.notNull = getNotNullPropertyEnum(formItemElement);
			return formItem;
		}

		@Override
		public GOT_Form.FormDesign.FormItem_EditorDecimal parseEditorItem(Element element, GOT_Form.FormDesign design) {
			return parseDecimalEditor(element, design);
		}

		@Override
		public GOT_Form.FormDesign.FormItem_EditorDecimal parseItem(Element element, GOT_Form.FormDesign design) {
			return parseDecimalEditor(element, design);
		}
	}

	/**
	 * Handles type "DateEditor": pattern, DisplayStyle and NotNull. TimeEditor and DateTimeEditor
	 * read the same three properties into their own model classes.
	 */
	private class TypeDateEditor
			extends FormItemEditorParser<GOT_Form.FormDesign.FormItem_EditorDate> {
		@Override
		protected String getTypeName(Element element) {
			return "DateEditor";
		}
		
		public GOT_Form.FormDesign.FormItem_EditorDate parseDateEditor(
				Element formItemElement, GOT_Form.FormDesign formDesign) {
			GOT_Form.FormDesign.FormItem_EditorDate formItem = super.parseEditorItem(formItemElement, formDesign);
			formItem.regular = getRegularProperty(formItemElement);
			formItem.displayStyle = getDisplayStyleProperty(formItemElement);
			formItem.notNull = getNotNullPropertyEnum(formItemElement);
			return formItem;
		}

		@Override
		public GOT_Form.FormDesign.FormItem_EditorDate parseEditorItem(Element element, GOT_Form.FormDesign design) {
			return parseDateEditor(element, design);
		}

		@Override
		public GOT_Form.FormDesign.FormItem_EditorDate parseItem(Element element, GOT_Form.FormDesign design) {
			return parseDateEditor(element, design);
		}
	}
	
	/**
	 * Handles type "TimeEditor" with the same reads as DateEditor.
	 */
	private class TypeTimeEditor
			extends FormItemEditorParser<GOT_Form.FormDesign.FormItem_EditorTime> {
		@Override
		protected String getTypeName(Element element) {
			return "TimeEditor";
		}
		
		public GOT_Form.FormDesign.FormItem_EditorTime parseTimeEditor(
				Element formItemElement, GOT_Form.FormDesign formDesign) {
			GOT_Form.FormDesign.FormItem_EditorTime formItem = super.parseEditorItem(formItemElement, formDesign);
			formItem.regular = getRegularProperty(formItemElement);
			formItem.displayStyle = getDisplayStyleProperty(formItemElement);
			formItem.notNull = getNotNullPropertyEnum(formItemElement);
			return formItem;
		}

		@Override
		public GOT_Form.FormDesign.FormItem_EditorTime parseEditorItem(Element element, GOT_Form.FormDesign design) {
			return parseTimeEditor(element, design);
		}

		@Override
		public GOT_Form.FormDesign.FormItem_EditorTime parseItem(Element element, GOT_Form.FormDesign design) {
			return parseTimeEditor(element, design);
		}
	}
	
	/**
	 * Handles type "DateTimeEditor" with the same reads as DateEditor.
	 */
	private class TypeDateTimeEditor
			extends FormItemEditorParser<GOT_Form.FormDesign.FormItem_EditorDateTime> {
		@Override
		protected String getTypeName(Element element) {
			return "DateTimeEditor";
		}
		
		public GOT_Form.FormDesign.FormItem_EditorDateTime parseDateTimeEditor(
				Element formItemElement, GOT_Form.FormDesign formDesign) {
			GOT_Form.FormDesign.FormItem_EditorDateTime formItem = super.parseEditorItem(formItemElement, formDesign);
			formItem.regular = getRegularProperty(formItemElement);
			formItem.displayStyle = getDisplayStyleProperty(formItemElement);
			formItem.notNull = getNotNullPropertyEnum(formItemElement);
			return formItem;
		}

		@Override
		public GOT_Form.FormDesign.FormItem_EditorDateTime parseEditorItem(Element element,
				GOT_Form.FormDesign design) {
			return parseDateTimeEditor(element, design);
		}

		@Override
		public GOT_Form.FormDesign.FormItem_EditorDateTime parseItem(Element element, GOT_Form.FormDesign design) {
			return parseDateTimeEditor(element, design);
		}
	}
	
	/**
	 * Handles type "BooleanEditor": DisplayStyle only, with no pattern or NotNull.
	 */
	private class TypeBooleanEditor
			extends FormItemEditorParser<GOT_Form.FormDesign.FormItem_EditorBoolean> {
		@Override
		protected String getTypeName(Element element) {
			return "BooleanEditor";
		}
		
		public GOT_Form.FormDesign.FormItem_EditorBoolean parseBooleanEditor(
				Element formItemElement, GOT_Form.FormDesign formDesign) {
			GOT_Form.FormDesign.FormItem_EditorBoolean formItem = super.parseEditorItem(formItemElement, formDesign);
			formItem.displayStyle = getDisplayStyleProperty(formItemElement);
			return formItem;
		}

		@Override
		public GOT_Form.FormDesign.FormItem_EditorBoolean parseEditorItem(Element element,
				GOT_Form.FormDesign design) {
			return parseBooleanEditor(element, design);
		}

		@Override
		public GOT_Form.FormDesign.FormItem_EditorBoolean parseItem(Element element, GOT_Form.FormDesign design) {
			return parseBooleanEditor(element, design);
		}
	}
	
	/**
	 * Handles type "EnumEditor". Its Source property is required, because valueOf has no fallback
	 * for blank text.
	 */
	private class TypeEnumEditor
			extends FormItemEditorParser<GOT_Form.FormDesign.FormItem_EditorEnum> {
		@Override
		protected String getTypeName(Element element) {
			return "EnumEditor";
		}
		
		public GOT_Form.FormDesign.FormItem_EditorEnum parseEnumEditor(
				Element formItemElement, GOT_Form.FormDesign formDesign) {
			GOT_Form.FormDesign.FormItem_EditorEnum formItem = super.parseEditorItem(formItemElement, formDesign);
			formItem.enumSource = GOT_Property_EnumSource.valueOf(getPropertyValue(formItemElement, "Source"));
			formItem.regular = getRegularProperty(formItemElement);
			formItem.displayStyle = getDisplayStyleProperty(formItemElement);
			return formItem;
		}

		@Override
		public GOT_Form.FormDesign.FormItem_EditorEnum parseEditorItem(Element element, GOT_Form.FormDesign design) {
			return parseEnumEditor(element, design);
		}

		@Override
		public GOT_Form.FormDesign.FormItem_EditorEnum parseItem(Element element, GOT_Form.FormDesign design) {
			return parseEnumEditor(element, design);
		}

	}
	
	/**
	 * Handles type "Text": label and display size on top of the base item properties, with no
	 * data-source binding.
	 */
	private class TypeText
			extends FormItemParser<GOT_Form.FormDesign.FormItem_Text> {
		@Override
		protected String getTypeName(Element element) {
			return "Text";
		}
		
		public GOT_Form.FormDesign.FormItem_Text parseText(Element formItemElement, GOT_Form.FormDesign formDesign) {
			GOT_Form.FormDesign.FormItem_Text formItem = super.parseItem(formItemElement, formDesign);
			formItem.label = getLabelProperty(formItemElement);
			formItem.displayLength = getDisplayLengthProperty(formItemElement);
			formItem.displayHeight = getDisplayHeightProperty(formItemElement);
			return formItem;
		}

		@Override
		public GOT_Form.FormDesign.FormItem_Text parseItem(Element element, GOT_Form.FormDesign design) {
			return parseText(element, design);
		}
	}
	
	/**
	 * Shared level for container items, adding only Layout. Tab, Table and TableRow extend
	 * FormItemParser instead, so their Layout is never read.
	 */
	abstract private class TypeContainer<T extends GOT_Form.FormDesign.FormItem_Container> extends FormItemParser<T> {
		public T parseContainer(Element formItemElement, GOT_Form.FormDesign formDesign) {
			T formItem = super.parseItem(formItemElement, formDesign);
			formItem.layout = getLayoutProperty(formItemElement);
			return formItem;
		}

		@Override
		public T parseItem(Element element, GOT_Form.FormDesign design) {
			return parseContainer(element, design);
		}
	}
	
	/**
	 * Handles type "FieldGroup": a container that also binds a data source and a component, the
	 * component kept by both entity id and inner id.
	 */
	private class TypeFieldGroup extends TypeContainer<GOT_Form.FormDesign.FormItem_FieldGroup> {
		@Override
		protected String getTypeName(Element element) {
			return "FieldGroup";
		}
		
		public GOT_Form.FormDesign.FormItem_FieldGroup parseFieldGroup(
				Element formItemElement, GOT_Form.FormDesign formDesign) {
			GOT_Form.FormDesign.FormItem_FieldGroup formItem = super.parseContainer(formItemElement, formDesign);
			formItem.label = getLabelProperty(formItemElement);
			formItem.dataSource_refid = getPropertyInnerId(formItemElement, "DataSource");
			formItem.component_refEntityId = getPropertyRefEntityId(formItemElement, "Component"); 
			formItem.component_refInnerId = getPropertyRefInnerid(formItemElement, "Component");
			formItem.displayLength = getDisplayLengthProperty(formItemElement);
			// RowsOrColumns is read as an integer, while BoxJustify is read as a flag.
			formItem.rowsOrColumns = getPropertyIntValue(formItemElement, "RowsOrColumns");
			formItem.boxJustify = getPropertyBooleanValue(formItemElement, "BoxJustify");
			return formItem;
		}

		@Override
		public GOT_Form.FormDesign.FormItem_FieldGroup parseContainer(Element element, GOT_Form.FormDesign design) {
			return parseFieldGroup(element, design);
		}

		@Override
		public GOT_Form.FormDesign.FormItem_FieldGroup parseItem(Element element, GOT_Form.FormDesign design) {
			return parseFieldGroup(element, design);
		}
	}
	
	/**
	 * Shared level for button items: label, icon, shortcut, data source, auto-save and
	 * multi-select flags, and a required AuthorityLevel.
	 */
	abstract private class TypeButtonBase<T extends GOT_Form.FormDesign.FormItem_ButtonBase> extends FormItemParser<T> {
		public T parseButtonBase(Element formItemElement, GOT_Form.FormDesign formDesign) {
			T formItem = super.parseItem(formItemElement, formDesign);
			formItem.label = getLabelProperty(formItemElement);
			formItem.hasIcon = getPropertyBooleanValue(formItemElement, "HasIcon");
			formItem.shortCut = getPropertyValue(formItemElement, "ShortCut");
			formItem.dataSource_refid = getPropertyRefInnerid(formItemElement, "DataSource");
			formItem.autoSaveRecord = getPropertyBooleanValue(formItemElement, "AutoSaveRecord");
			formItem.allowMultiSelect = getPropertyBooleanValue(formItemElement, "AllowMultiSelect");
			// AuthorityLevel has no blank fallback, so a button without a valid constant name
			// stops the parse.
			formItem.authorityLevel = GOT_Property_AuthorityLevel.valueOf(getPropertyValue(formItemElement, "AuthorityLevel"));
			return formItem;
		}

		@Override
		public T parseItem(Element element, GOT_Form.FormDesign design) {
			return parseButtonBase(element, design);
		}
	}
	
	/**
	 * Handles type "Button": the shared button properties plus ButtonType and DisplayStyle.
	 */
	private class TypeButton extends TypeButtonBase<GOT_Form.FormDesign.FormItem_Button> {
		@Override
		protected String getTypeName(Element element) {
			return "Button";
		}
		
		public GOT_Form.FormDesign.FormItem_Button parseButton(
				Element formItemElement, GOT_Form.FormDesign formDesign) {
			GOT_Form.FormDesign.FormItem_Button formItem = super.parseButtonBase(formItemElement, formDesign);
			// ButtonType maps the text in the file to model constants. Blank text gives Normal,
			// "Submit" gives QuerySubmit and "Reset" gives QueryReset. Any other text, including a
			// different case such as "submit", throws ERPException.
			String buttonTypeText = getPropertyValue(formItemElement, "ButtonType");
			if (StringUtils.isNotBlank(buttonTypeText)) {
				if ("Submit".equals(buttonTypeText)) {
					formItem.buttonType = GOT_Property_ButtonType.QuerySubmit;
				} else if ("Reset".equals(buttonTypeText)) {
					formItem.buttonType = GOT_Property_ButtonType.QueryReset;
				} else {
					throw new ERPException(String.format("无效的按钮类型%s", buttonTypeText));
				}
			} else {
				formItem.buttonType = GOT_Property_ButtonType.Normal;
			}
			formItem.displayStyle = getDisplayStyleProperty(formItemElement);
			return formItem;
		}

		@Override
		public GOT_Form.FormDesign.FormItem_Button parseButtonBase(Element element, GOT_Form.FormDesign design) {
			return parseButton(element, design);
		}

		@Override
		public GOT_Form.FormDesign.FormItem_Button parseItem(Element element, GOT_Form.FormDesign design) {
			return parseButton(element, design);
		}
	}
	
	/**
	 * Handles type "MenuItemButton": stores the referenced menu item's entity id.
	 */
	private class TypeMenuItemButton extends TypeButtonBase<GOT_Form.FormDesign.FormItem_MenuItemButton> {
		@Override
		protected String getTypeName(Element element) {
			return "MenuItemButton";
		}
		
		public GOT_Form.FormDesign.FormItem_MenuItemButton parseMenuItemButton(
				Element formItemElement, GOT_Form.FormDesign formDesign) {
			GOT_Form.FormDesign.FormItem_MenuItemButton formItem = super.parseButtonBase(formItemElement, formDesign);
			formItem.menuItem_refid = getPropertyRefEntityId(formItemElement, "MenuItem");
			return formItem;
		}

		@Override
		public GOT_Form.FormDesign.FormItem_MenuItemButton parseButtonBase(Element element,
				GOT_Form.FormDesign design) {
			return parseMenuItemButton(element, design);
		}

		@Override
		public GOT_Form.FormDesign.FormItem_MenuItemButton parseItem(Element element, GOT_Form.FormDesign design) {
			return parseMenuItemButton(element, design);
		}
	}

	/**
	 * Handles type "SubFormButton": the SubForm property's entity id goes into form_refid.
	 */
	private class TypeSubFormButton extends TypeButtonBase<GOT_Form.FormDesign.FormItem_SubFormButton> {
		@Override
		protected String getTypeName(Element element) {
			return "SubFormButton";
		}
		
		public GOT_Form.FormDesign.FormItem_SubFormButton parseSubFormButton(
				Element formItemElement, GOT_Form.FormDesign formDesign) {
			GOT_Form.FormDesign.FormItem_SubFormButton formItem = super.parseButtonBase(formItemElement, formDesign);
			formItem.form_refid = getPropertyRefEntityId(formItemElement, "SubForm");
			return formItem;
		}

		@Override
		public GOT_Form.FormDesign.FormItem_SubFormButton parseButtonBase(Element element,
				GOT_Form.FormDesign design) {
			return parseSubFormButton(element, design);
		}

		@Override
		public GOT_Form.FormDesign.FormItem_SubFormButton parseItem(Element element, GOT_Form.FormDesign design) {
			return parseSubFormButton(element, design);
		}
	}
	
	/**
	 * Handles type "ButtonGroup": a container with nothing read beyond Layout.
	 */
	private class TypeButtonGroup
			extends TypeContainer<GOT_Form.FormDesign.FormItem_ButtonGroup> {
		@Override
		protected String getTypeName(Element element) {
			return "ButtonGroup";
		}
		
		public GOT_Form.FormDesign.FormItem_ButtonGroup parseButtonGroup(
				Element formItemElement, GOT_Form.FormDesign formDesign) {
			GOT_Form.FormDesign.FormItem_ButtonGroup formItem = super.parseContainer(formItemElement, formDesign);
			return formItem;
		}

		@Override
		public GOT_Form.FormDesign.FormItem_ButtonGroup parseContainer(Element element, GOT_Form.FormDesign design) {
			return parseButtonGroup(element, design);
		}

		@Override
		public GOT_Form.FormDesign.FormItem_ButtonGroup parseItem(Element element, GOT_Form.FormDesign design) {
			return parseButtonGroup(element, design);
		}
	}
	
	/**
	 * Handles type "ButtonMenu": only the shared button properties are read.
	 */
	private class TypeButtonMenu
			extends TypeButtonBase<GOT_Form.FormDesign.FormItem_ButtonMenu> {
		@Override
		protected String getTypeName(Element element) {
			return "ButtonMenu";
		}
		
		public GOT_Form.FormDesign.FormItem_ButtonMenu parseButtonMenu(
				Element formItemElement, GOT_Form.FormDesign formDesign) {
			GOT_Form.FormDesign.FormItem_ButtonMenu formItem = super.parseButtonBase(formItemElement, formDesign);
			return formItem;
		}

		@Override
		public GOT_Form.FormDesign.FormItem_ButtonMenu parseButtonBase(Element element, GOT_Form.FormDesign design) {
			return parseButtonMenu(element, design);
		}

		@Override
		public GOT_Form.FormDesign.FormItem_ButtonMenu parseItem(Element element, GOT_Form.FormDesign design) {
			return parseButtonMenu(element, design);
		}
	}
	
	/**
	 * Handles type "DataGrid": a container bound to a data source with a row count, frozen
	 * columns, header height and toolbar flag.
	 */
	private class TypeDataGrid
			extends TypeContainer<GOT_Form.FormDesign.FormItem_DataGrid> {
		@Override
		protected String getTypeName(Element element) {
			return "DataGrid";
		}
		
		public GOT_Form.FormDesign.FormItem_DataGrid parseDataGrid(
				Element formItemElement, GOT_Form.FormDesign formDesign) {
			GOT_Form.FormDesign.FormItem_DataGrid formItem = super.parseContainer(formItemElement, formDesign);
			formItem.dataSource_refid = getPropertyRefInnerid(formItemElement, "DataSource");
			formItem.rows = getPropertyIntValue(formItemElement, "Rows");
			// FreezeColumns and ShowToolbar are assigned only when their text is not blank, so
			// blank text leaves the value the model object was created with. FreezeColumns must be
			// an integer string or parseInt throws NumberFormatException. ShowToolbar uses
			// Boolean.parseBoolean, so "True" gives true and "yes" gives false.
			String freezeColumnsText = getPropertyValue(formItemElement, "FreezeColumns");
			if (StringUtils.isNotBlank(freezeColumnsText)) {
				formItem.freezeColumns = Integer.parseInt(freezeColumnsText);
			}
			// HeaderHeight has no blank fallback and must be a valid
			// GOT_Property_DataGridHeaderHeight constant name.
			formItem.headerHeight = GOT_Property_DataGridHeaderHeight.valueOf(getPropertyValue(formItemElement, "HeaderHeight"));
			String showToolbar = getPropertyValue(formItemElement, "ShowToolbar");
			if (StringUtils.isNotBlank(showToolbar)) {
				formItem.showToolbar = Boolean.parseBoolean(showToolbar);
			}
			return formItem;
		}

		@Override
		public GOT_Form.FormDesign.FormItem_DataGrid parseContainer(Element element, GOT_Form.FormDesign design) {
			return parseDataGrid(element, design);
		}

		@Override
		public GOT_Form.FormDesign.FormItem_DataGrid parseItem(Element element, GOT_Form.FormDesign design) {
			return parseDataGrid(element, design);
		}
	}

	/**
	 * Handles type "Group": a container with a label, group type, label visibility and a
	 * collapsible flag.
	 */
	private class TypeGroup
			extends TypeContainer<GOT_Form.FormDesign.FormItem_Group> {
		@Override
		protected String getTypeName(Element element) {
			return "Group";
		}
		
		public GOT_Form.FormDesign.FormItem_Group parseGroup(
				Element formItemElement, GOT_Form.FormDesign formDesign) {
			GOT_Form.FormDesign.FormItem_Group formItem = super.parseContainer(formItemElement, formDesign);
			formItem.label = getLabelProperty(formItemElement);
			// Blank GroupType defaults to Normal; other text must be an exact
			// GOT_Property_GroupType constant name.
			String groupTypeeText = getPropertyValue(formItemElement, "GroupType");
			if (StringUtils.isNotBlank(groupTypeeText)) {
				formItem.groupType = GOT_Property_GroupType.valueOf(groupTypeeText);
			} else {
				formItem.groupType = GOT_Property_GroupType.Normal;
			}
			formItem.showLabel = getPropertyBooleanValue(formItemElement, "ShowLabel");
			formItem.collapsible = getPropertyBooleanValue(formItemElement, "Collapsible");
			return formItem;
		}

		@Override
		public GOT_Form.FormDesign.FormItem_Group parseContainer(Element element, GOT_Form.FormDesign design) {
			return parseGroup(element, design);
		}

		@Override
		public GOT_Form.FormDesign.FormItem_Group parseItem(Element element, GOT_Form.FormDesign design) {
			return parseGroup(element, design);
		}
	}

	/**
	 * Handles type "DividedBox": a container with nothing read beyond Layout.
	 */
	private class TypeDividedBox
			extends TypeContainer<GOT_Form.FormDesign.FormItem_DividedBox> {
		@Override
		protected String getTypeName(Element element) {
			return "DividedBox";
		}
		
		public GOT_Form.FormDesign.FormItem_DividedBox parseDividedBox(
				Element formItemElement, GOT_Form.FormDesign formDesign) {
			GOT_Form.FormDesign.FormItem_DividedBox formItem = super.parseContainer(formItemElement, formDesign);
			return formItem;
		}

		@Override
		public GOT_Form.FormDesign.FormItem_DividedBox parseContainer(Element element, GOT_Form.FormDesign design) {
			return parseDividedBox(element, design);
		}

		@Override
		public GOT_Form.FormDesign.FormItem_DividedBox parseItem(Element element, GOT_Form.FormDesign design) {
			return parseDividedBox(element, design);
		}
	}

	/**
	 * Handles type "Tab" with only the base item properties; it is not built on TypeContainer, so
	 * Layout is not read.
	 */
	private class TypeTab
			extends FormItemParser<GOT_Form.FormDesign.FormItem_Tab> {
		@Override
		protected String getTypeName(Element element) {
			return "Tab";
		}
		
		public GOT_Form.FormDesign.FormItem_Tab parseTab(
				Element formItemElement, GOT_Form.FormDesign formDesign) {
			GOT_Form.FormDesign.FormItem_Tab formItem = super.parseItem(formItemElement, formDesign);
			return formItem;
		}

		@Override
		public GOT_Form.FormDesign.FormItem_Tab parseItem(Element element, GOT_Form.FormDesign design) {
			return parseTab(element, design);
		}
	}

	/**
	 * Handles type "TabPage": a container that adds a label.
	 */
	private class TypeTabPage
			extends TypeContainer<GOT_Form.FormDesign.FormItem_TabPage> {
		@Override
		protected String getTypeName(Element element) {
			return "TabPage";
		}
		
		public GOT_Form.FormDesign.FormItem_TabPage parseTabPage(
				Element formItemElement, GOT_Form.FormDesign formDesign) {
			GOT_Form.FormDesign.FormItem_TabPage formItem = super.parseContainer(formItemElement, formDesign);
			formItem.label = getLabelProperty(formItemElement);
			return formItem;
		}

		@Override
		public GOT_Form.FormDesign.FormItem_TabPage parseContainer(Element element, GOT_Form.FormDesign design) {
			return parseTabPage(element, design);
		}

		@Override
		public GOT_Form.FormDesign.FormItem_TabPage parseItem(Element element, GOT_Form.FormDesign design) {
			return parseTabPage(element, design);
		}
	}

	/**
	 * Handles type "Table" with only the base item properties.
	 */
	private class TypeTable
			extends FormItemParser<GOT_Form.FormDesign.FormItem_Table> {
		@Override
		protected String getTypeName(Element element) {
			return "Table";
		}
		
		public GOT_Form.FormDesign.FormItem_Table parseTable(
				Element formItemElement, GOT_Form.FormDesign formDesign) {
			GOT_Form.FormDesign.FormItem_Table formItem = super.parseItem(formItemElement, formDesign);
			return formItem;
		}

		@Override
		public GOT_Form.FormDesign.FormItem_Table parseItem(Element element, GOT_Form.FormDesign design) {
			return parseTable(element, design);
		}
	}

	/**
	 * Handles type "TableRow" with only the base item properties.
	 */
	private class TypeTableRow
			extends FormItemParser<GOT_Form.FormDesign.FormItem_TableRow> {
		@Override
		protected String getTypeName(Element element) {
			return "TableRow";
		}
		
		public GOT_Form.FormDesign.FormItem_TableRow parseTableRow(
				Element formItemElement, GOT_Form.FormDesign formDesign) {
			GOT_Form.FormDesign.FormItem_TableRow formItem = super.parseItem(formItemElement, formDesign);
			return formItem;
		}

		@Override
		public GOT_Form.FormDesign.FormItem_TableRow parseItem(Element element, GOT_Form.FormDesign design) {
			return parseTableRow(element, design);
		}
	}

	/**
	 * Handles type "TableCell": a container with integer RowSpan and ColSpan.
	 */
	private class TypeTableCell
			extends TypeContainer<GOT_Form.FormDesign.FormItem_TableCell> {
		@Override
		protected String getTypeName(Element element) {
			return "TableCell";
		}
		
		public GOT_Form.FormDesign.FormItem_TableCell parseTableCell(
				Element formItemElement, GOT_Form.FormDesign formDesign) {
			GOT_Form.FormDesign.FormItem_TableCell formItem = super.parseContainer(formItemElement, formDesign);
			formItem.rowSpan = getPropertyIntValue(formItemElement, "RowSpan");
			formItem.colSpan = getPropertyIntValue(formItemElement, "ColSpan");
			return formItem;
		}

		@Override
		public GOT_Form.FormDesign.FormItem_TableCell parseContainer(Element element, GOT_Form.FormDesign design) {
			return parseTableCell(element, design);
		}

		@Override
		public GOT_Form.FormDesign.FormItem_TableCell parseItem(Element element, GOT_Form.FormDesign design) {
			return parseTableCell(element, design);
		}
	}

	/**
	 * Handles type "Image": data source, URL, suffix, popup and layout modes, failure image and a
	 * multiple-image flag.
	 */
	private class TypeImage extends FormItemParser<GOT_Form.FormDesign.FormItem_Image> {
		@Override
		protected String getTypeName(Element element) {
			return "Image";
		}
		
		public GOT_Form.FormDesign.FormItem_Image parseImage(
				Element formItemElement, GOT_Form.FormDesign formDesign) {
			GOT_Form.FormDesign.FormItem_Image formItem = super.parseItem(formItemElement, formDesign);
			formItem.dataSource_refid = getPropertyRefInnerid(formItemElement, "DataSource");
			formItem.url = getPropertyValue(formItemElement, "URL");
			formItem.suffix = getPropertyValue(formItemElement, "Suffix");
			// Blank PopupMode defaults to None, but blank ImageLayoutMode leaves that field
			// unassigned.
			String popupModeText = getPropertyValue(formItemElement, "PopupMode");
			if (StringUtils.isNotBlank(popupModeText)) {
				formItem.popupMode = GOT_Property_PopupMode.valueOf(popupModeText);
			} else {
				formItem.popupMode = GOT_Property_PopupMode.None;
			}
			String imageLayoutModeText = getPropertyValue(formItemElement, "ImageLayoutMode");
			if (StringUtils.isNotBlank(imageLayoutModeText)) {
				formItem.imageLayoutMode = GOT_Property_ImageLayoutMode.valueOf(imageLayoutModeText);
			}
			formItem.failureImage = getPropertyValue(formItemElement, "FailureImage");
			// The value from getBooleanProperty is converted with its parseBoolean method, whereas
			// the other items store that value as it is.
			formItem.multipleImage = getBooleanProperty(formItemElement, "MultipleImage").parseBoolean();
			return formItem;
		}

		@Override
		public GOT_Form.FormDesign.FormItem_Image parseItem(Element element, GOT_Form.FormDesign design) {
			return parseImage(element, design);
		}
	}

	/**
	 * Handles type "Plugin": data source, data column, plugin type and parameters.
	 */
	private class TypePlugin extends FormItemParser<GOT_Form.FormDesign.FormItem_Plugin> {
		@Override
		protected String getTypeName(Element element) {
			return "Plugin";
		}
		
		public GOT_Form.FormDesign.FormItem_Plugin parsePlugin(
				Element formItemElement, GOT_Form.FormDesign formDesign) {
			GOT_Form.FormDesign.FormItem_Plugin formItem = super.parseItem(formItemElement, formDesign);
			formItem.dataSource_refid = getPropertyInnerId(formItemElement, "DataSource");
			formItem.dataColumn_refId = getPropertyRefInnerid(formItemElement, "DataColumn");
			// PluginType is required, and Parameters is read only when PluginType is present.
			// Blank PluginType throws an ERPException of type ERROR carrying the item id, which
			// createItem has already filled in.
			String pluginTypeText = getPropertyValue(formItemElement, "PluginType");
			if (StringUtils.isNotBlank(pluginTypeText)) {
				formItem.pluginType = GOT_Property_PluginType.valueOf(pluginTypeText);
				formItem.parameters = getPropertyValue(formItemElement, "Parameters");
			} else {
				throw new ERPException(ERPExceptionType.ERROR, String.format("FormItem【%s】PluginType无效", formItem.getId()));
			}
			return formItem;
		}

		@Override
		public GOT_Form.FormDesign.FormItem_Plugin parseItem(Element element, GOT_Form.FormDesign design) {
			return parsePlugin(element, design);
		}
	}

	// =============================================================================================
	// FormParser
	// =============================================================================================

	public Dom4jFormParser() {
		// Registers one parser per supported field type. Each is an inner-class instance bound to
		// this parser, which lets it call the inherited property helpers.
		dataSourceFieldParsers.add(new TypeString());
		dataSourceFieldParsers.add(new TypeLong());
		dataSourceFieldParsers.add(new TypeDecimal());
		dataSourceFieldParsers.add(new TypeDate());
		dataSourceFieldParsers.add(new TypeTime());
		dataSourceFieldParsers.add(new TypeDateTime());
		dataSourceFieldParsers.add(new TypeBoolean());
		dataSourceFieldParsers.add(new TypeEnum());
		dataSourceFieldParsers.add(new TypeComponent());
		// Registers the item parsers. Every type name is distinct, so the order changes only how
		// far a lookup scans, not which parser matches.
		itemParsers.add(new TypeStringEditor());
		itemParsers.add(new TypeLongEditor());
		itemParsers.add(new TypeDecimalEditor());
		itemParsers.add(new TypeDateEditor());
		itemParsers.add(new TypeTimeEditor());
		itemParsers.add(new TypeDateTimeEditor());
		itemParsers.add(new TypeBooleanEditor());
		itemParsers.add(new TypeEnumEditor());
		itemParsers.add(new TypeText());
		itemParsers.add(new TypeFieldGroup());
		itemParsers.add(new TypeButton());
		itemParsers.add(new TypeMenuItemButton());
		itemParsers.add(new TypeSubFormButton());
		itemParsers.add(new TypeButtonGroup());
		itemParsers.add(new TypeButtonMenu());
		itemParsers.add(new TypeDataGrid());
		itemParsers.add(new TypeGroup());
		itemParsers.add(new TypeDividedBox());
		itemParsers.add(new TypeTab());
		itemParsers.add(new TypeTabPage());
		itemParsers.add(new TypeImage());
		itemParsers.add(new TypePlugin());
		itemParsers.add(new TypeTable());
		itemParsers.add(new TypeTableRow());
		itemParsers.add(new TypeTableCell());
	}

	/**
	 * Claims only elements named exactly "Form"; a null element gives false.
	 */
	@Override
	public boolean supports(Element element) {
		return element != null && "Form".equals(element.getName());
	}

	/**
	 * Order matters: data sources are parsed before the design, and each data source gets its
	 * fields and relation before it is added to the list.
	 */
	@Override
	public GOT_Form parser(Element element) {
		// The superclass creates the GOT_Form and fills in what it reads generically; the rest of
		// this method adds the form-specific parts.
		GOT_Form form = super.parser(element);
		form.title = getPropertyValue(element, "Title");
		String formTypeText = getPropertyValue(element, "FormType");
		// FormType is required, because valueOf has no fallback for blank or unknown text.
		form.formType = GOT_Property_FormType.valueOf(formTypeText);
		// 解析FormDataSources
		Element formDataSourcesElement = element.element("FormDataSources");
		// Nested model objects are created with form.new, which ties each one to this form
		// instance.
		GOT_Form.FormDataSources formDataSources = form.new FormDataSources();
		formDataSources.name = getNameAttribute(formDataSourcesElement);
		// ReturnTable is kept as a referenced inner id and ReturnField as an inner id.
		formDataSources.sourceName = getPropertyRefInnerid(formDataSourcesElement, "ReturnTable");
		formDataSources.sourceAlias = getPropertyInnerId(formDataSourcesElement, "ReturnField");
		// 获取所有FormDataSource，可能是FormDataSourceRoot或者是FormDataSourceJoin
		List formDataSourceElements = formDataSourcesElement.elements("FormDataSource");
		// Each FormDataSource child becomes either a root or a join data source. Both kinds then
		// receive the common properties, the fields and the relation, and are appended in document
		// order.
		for (Element formDataSourceElement : (List<Element>) formDataSourceElements) {
			String joinSourceInnerId = getPropertyInnerId(formDataSourceElement, "JoinSource");
			String joinTypeText = getPropertyValue(formDataSourceElement, "JoinType");
			// A source is a root when JoinSource is blank, or when JoinType is Active, Passive or
			// Delayed; any other JoinType with a JoinSource gives a FormDataSourceJoin. For
			// example, JoinSource "ds1" with JoinType "Passive" gives a root whose relationType is
			// Passive, and a blank JoinSource gives a root with relationType None whatever
			// JoinType says.
			GOT_Form.FormDataSource formDataSource;
			// 确定FormDataSource的类型
			if (StringUtils.isBlank(joinSourceInnerId)
					|| (GOT_Property_RelationType.Active.name().equals(joinTypeText)
							|| GOT_Property_RelationType.Passive.name().equals(joinTypeText)
							|| GOT_Property_RelationType.Delayed.name().equals(joinTypeText))) {
				// 创建根数据源对象
				GOT_Form.FormDataSourceRoot rootFormDataSource = form.new FormDataSourceRoot();
				// The JoinSource id is kept on roots too, where it names the related source that
				// relationType refers to.
				rootFormDataSource.relationSource_refid = joinSourceInnerId;
				if (StringUtils.isNotBlank(joinSourceInnerId))
					rootFormDataSource.relationType = GOT_Property_RelationType.valueOf(joinTypeText);
				else
					rootFormDataSource.relationType = GOT_Property_RelationType.None;
				// FetchAll goes through Boolean.parseBoolean, so missing text or any text other
				// than "true" in some case gives false.
				rootFormDataSource.fetchAll = Boolean
						.parseBoolean(getPropertyValue(formDataSourceElement, "FetchAll"));
				rootFormDataSource.defaultOrderBy_refid = getPropertyRefInnerid(formDataSourceElement,
						"DefaultOrderBy");
				rootFormDataSource.reverse = getPropertyBooleanValue(formDataSourceElement, "Reverse");
				// StartPosition and InsertAt have no blank fallback and must both be valid
				// constant names.
				rootFormDataSource.startPosition = GOT_Property_StartPosition
						.valueOf(getPropertyValue(formDataSourceElement, "StartPosition"));
				rootFormDataSource.insertAt = GOT_Property_InsertAt
						.valueOf(getPropertyValue(formDataSourceElement, "InsertAt"));
				rootFormDataSource.externalJoin = getPropertyBooleanValue(formDataSourceElement, "ExternalJoin");
				rootFormDataSource.allowAdd = getPropertyBooleanValue(formDataSourceElement, "AllowAdd");
				rootFormDataSource.allowEdit = getPropertyBooleanValue(formDataSourceElement, "AllowEdit");
				rootFormDataSource.allowSave = getPropertyBooleanValue(formDataSourceElement, "AllowSave");
				rootFormDataSource.allowDelete = getPropertyBooleanValue(formDataSourceElement, "AllowDelete");
				rootFormDataSource.allowChangeQuery = getPropertyBooleanValue(formDataSourceElement,
						"AllowChangeQuery");
				rootFormDataSource.allowAttachment = getPropertyBooleanValue(formDataSourceElement,
						"AllowAttachment");
				rootFormDataSource.allowExport = getPropertyBooleanValue(formDataSourceElement, "AllowExport");
				// AllowFetchAll is read with true as its default, unlike the other Allow flags,
				// which use the two-argument helper.
				rootFormDataSource.allowFetchAll = getPropertyBooleanValue(formDataSourceElement,
						"AllowFetchAll", true);
				// Blank DataSourceType defaults to Normal. This value decides below whether
				// group-by and aggregation items are read.
				String dataSourceType = getPropertyValue(formDataSourceElement, "DataSourceType");
				if (StringUtils.isNotBlank(dataSourceType)) {
					rootFormDataSource.formDataSourceType = GOT_Property_FormDataSourceType.valueOf(dataSourceType);
				} else {
					rootFormDataSource.formDataSourceType = GOT_Property_FormDataSourceType.Normal;
				}
				// CountTotalRecords is assigned only when present, so blank text leaves the
				// model's initial value.
				String countTotalRecords =  getPropertyValue(formDataSourceElement, "CountTotalRecords");
				if (StringUtils.isNotBlank(countTotalRecords)) {
					rootFormDataSource.countTotalRecords = Boolean.parseBoolean(countTotalRecords);
				}
				// Each pivot reference is stored only when its text is not blank, keeping both the
				// resolved id and the raw text; otherwise those fields keep their initial values.
				String pivotSourceValue = getPropertyValue(formDataSourceElement, "PivotSource");
				if (StringUtils.isNotBlank(pivotSourceValue)) {
					rootFormDataSource.pivotSource_innerId = getPropertyInnerId(formDataSourceElement, "PivotSource");
					rootFormDataSource.pivotSource_value = pivotSourceValue;
				}
				String pivotColumnValue = getPropertyValue(formDataSourceElement, "PivotColumn");
				if (StringUtils.isNotBlank(pivotColumnValue)) {
					rootFormDataSource.pivotColumn_refInnerId = getPropertyRefInnerid(formDataSourceElement, "PivotColumn");
					rootFormDataSource.pivotColumn_value = pivotColumnValue;
				}
				// Blank PivotAggregateType defaults to Empty, while other text must be an exact
				// constant name.
				String pivotAggregateTypeValue = getPropertyValue(formDataSourceElement, "PivotAggregateType");
				if (StringUtils.isNotBlank(pivotAggregateTypeValue)) {
					rootFormDataSource.pivotAggregateType = GOT_Property_PivotAggregateType.valueOf(pivotAggregateTypeValue);
				} else {
					rootFormDataSource.pivotAggregateType = GOT_Property_PivotAggregateType.Empty;
				}
				String pivotAggregateColumnValue = getPropertyValue(formDataSourceElement, "PivotAggregateColumn");
				if (StringUtils.isNotBlank(pivotAggregateColumnValue)) {
					rootFormDataSource.pivotAggregateColumn_refInnerId = getPropertyRefInnerid(formDataSourceElement, "PivotAggregateColumn");
					rootFormDataSource.pivotAggregateColumn_value = pivotAggregateColumnValue;
				}
				// 解析分组信息
				GOT_Form.FormDataSource.FormDataSourceGroupBy groupBy = rootFormDataSource.new FormDataSourceGroupBy();
				// The group-by object is always created and attached, so a Normal source gets an
				// empty one rather than null. Items are read only for Aggregate and Pivot sources.
				if (rootFormDataSource.formDataSourceType == GOT_Property_FormDataSourceType.Aggregate
						|| rootFormDataSource.formDataSourceType == GOT_Property_FormDataSourceType.Pivot) {
					// The path reaches only FormDataSourceGroupByItem elements under a
					// FormDataSourceGroupBy child of this data source. Item types other than Field
					// and UnionField are skipped without error.
					List groupItemElements = formDataSourceElement
							.selectNodes("./FormDataSourceGroupBy/FormDataSourceGroupByItem");
					for (Element groupItemElement : (List<Element>) groupItemElements) {
						String groupByItemType = getTypeAttribute(groupItemElement);
						if ("Field".equals(groupByItemType)) {
							GOT_Form.FormDataSource.FormDataSourceGroupBy.FormDataSourceGroupByItemField groupByItem = groupBy.new FormDataSourceGroupByItemField();
							// copyNodeAttributes sets the id, name and layer attributes before the
							// field and array-item references are read.
							copyNodeAttributes(groupByItem, groupItemElement);
							groupByItem.ref_FieldId = getPropertyRefInnerid(groupItemElement, "Field");
							groupByItem.ref_FieldName = getPropertyValue(groupItemElement, "Field");
							groupByItem.ref_ArrayItemId = getPropertyRefInnerid(groupItemElement, "ArrayItem");
							groupByItem.ref_ArrayItemName = getPropertyValue(groupItemElement, "ArrayItem");
							groupBy.groupByItems.add(groupByItem);
						} else if ("UnionField".equals(groupByItemType)) {
							// A UnionField item names its union source by inner id and the field
							// by referenced inner id, keeping the raw text of each as well.
							GOT_Form.FormDataSource.FormDataSourceGroupBy.FormDataSourceGroupByItemUnionField groupByItem = groupBy.new FormDataSourceGroupByItemUnionField();
							copyNodeAttributes(groupByItem, groupItemElement);
							groupByItem.ref_UnionSourceId = getPropertyInnerId(groupItemElement, "UnionSource");
							groupByItem.ref_UnionSourceName = getPropertyValue(groupItemElement, "UnionSource");
							groupByItem.ref_UnionFieldId = getPropertyRefInnerid(groupItemElement, "UnionField");
							groupByItem.ref_UnionFieldName = getPropertyValue(groupItemElement, "UnionField");
							groupByItem.ref_ArrayItemId = getPropertyRefInnerid(groupItemElement, "ArrayItem");
							groupByItem.ref_ArrayItemName = getPropertyValue(groupItemElement, "ArrayItem");
							groupBy.groupByItems.add(groupByItem);
						}

					}
				}
				rootFormDataSource.groupBy = groupBy;
				// 解析聚合信息
				GOT_Form.FormDataSource.FormDataSourceAggregation aggregation = rootFormDataSource.new FormDataSourceAggregation();
				// Aggregation items are read only for Aggregate sources, so a Pivot source gets
				// group-by items but an empty aggregation object.
				if (rootFormDataSource.formDataSourceType == GOT_Property_FormDataSourceType.Aggregate) {
					List aggregationItemElements = formDataSourceElement
							.selectNodes("./FormDataSourceAggregation/FormDataSourceAggregationItem");
					for (Element aggregationItemElement : (List<Element>) aggregationItemElements) {
						String aggregationItemType = getTypeAttribute(aggregationItemElement);
						// Field and UnionField items are built as in the group-by loop, with
						// Aggregate kept as raw text; other item types are skipped.
						if ("Field".equals(aggregationItemType)) {
							GOT_Form.FormDataSource.FormDataSourceAggregation.FormDataSourceAggregationItemField aggregationItem = aggregation.new FormDataSourceAggregationItemField();
							copyNodeAttributes(aggregationItem, aggregationItemElement);
							aggregationItem.ref_FieldId = getPropertyRefInnerid(aggregationItemElement, "Field");
							aggregationItem.ref_FieldName = getPropertyValue(aggregationItemElement, "Field");
							aggregationItem.aggregate = getPropertyValue(aggregationItemElement, "Aggregate");
							aggregation.aggregationItems.add(aggregationItem);
						} else if ("UnionField".equals(aggregationItemType)) {
							GOT_Form.FormDataSource.FormDataSourceAggregation.FormDataSourceAggregationItemUnionField aggregationItem = aggregation.new FormDataSourceAggregationItemUnionField();
							copyNodeAttributes(aggregationItem, aggregationItemElement);
							aggregationItem.id = aggregationItemElement.attributeValue("id");
							aggregationItem.name = aggregationItemElement.attributeValue("name");
							aggregationItem.ref_UnionSourceId = getPropertyInnerId(aggregationItemElement,
									"UnionSource");
							aggregationItem.ref_UnionSourceName = getPropertyValue(aggregationItemElement,
									"UnionSource");
							aggregationItem.ref_UnionFieldId = getPropertyRefInnerid(aggregationItemElement,
									"UnionField");
							aggregationItem.ref_UnionFieldName = getPropertyValue(aggregationItemElement,
									"UnionField");
							aggregationItem.aggregate = getPropertyValue(aggregationItemElement, "Aggregate");
							aggregation.aggregationItems.add(aggregationItem);
						}
					}
				}
				// Attached to every root, and empty unless the source is Aggregate.
				rootFormDataSource.aggregation = aggregation;
				// end of aggregation
				formDataSource = rootFormDataSource;
			} else {
				// 创建连接数据源对象
				GOT_Form.FormDataSourceJoin joinFormDataSource = form.new FormDataSourceJoin();
				// A join source keeps only its join target and a GOT_Property_JoinType parsed from
				// JoinType; text that is no constant of that enum throws.
				joinFormDataSource.joinSource_refid = joinSourceInnerId;
				joinFormDataSource.joinType = GOT_Property_JoinType.valueOf(joinTypeText);
				formDataSource = joinFormDataSource;
			}
			// 为数据源对象赋通用属性值
			formDataSource.id = getIdAttribute(formDataSourceElement);
			formDataSource.name = getNameAttribute(formDataSourceElement);
			// Table is stored as the referenced entity id, while the label goes through the shared
			// label helper.
			formDataSource.table_refid = getPropertyRefEntityId(formDataSourceElement, "Table");
			formDataSource.label = getLabelProperty(formDataSourceElement);
			formDataSource.createdLayer = formDataSourceElement.attributeValue("createdLayer");
			formDataSource.modifiedLayer = formDataSourceElement.attributeValue("modifiedLayer");
			// 解析FormDataSourceFields
			List formDataSourceFieldElements = formDataSourceElement
					.selectNodes("./FormDataSourceFields/FormDataSourceField");
			// Each field element needs a registered parser, or findFieldParser throws and the
			// whole parse stops. Parsed fields are appended in document order.
			for (Element formDataSourceFieldElement : (List<Element>) formDataSourceFieldElements) {
				// 查找FormDataSourceField解析器；
				FormDataSourceFieldParser formDataSourceFieldParser = findFieldParser(formDataSourceFieldElement);
				// 通过查找到的解析器解析FormDataSourceField创建FormDataSourceField对象
				GOT_Form.FormDataSource.FormDataSourceField formDataSourceField = formDataSourceFieldParser
						.parseField(formDataSourceFieldElement, formDataSource);
				formDataSource.fields.add(formDataSourceField);
			}
			// 解析DataSourceRelation
			formDataSource.formDataSourceRelation = parseRelation(formDataSource, formDataSourceElement);

			// The data source is appended only after its fields and relation have been filled in.
			formDataSources.dataSources.add(formDataSource);
		}
		form.formDataSources = formDataSources;
		// 解析FormDesign
		Element formDesignElement = element.element("FormDesign");
		// The design is built after all data sources, and its items are attached to it through
		// their constructors.
		GOT_Form.FormDesign formDesign = form.new FormDesign();
		// The design's Width and Height are read as integers, whereas item Width and Height stay
		// text.
		formDesign.name = getNameAttribute(formDesignElement);
		formDesign.width = getPropertyIntValue(formDesignElement, "Width");
		formDesign.height = getPropertyIntValue(formDesignElement, "Height");
		formDesign.allowResize = getPropertyBooleanValue(formDesignElement, "AllowResize");
		// Layout has no blank fallback and must be a valid GOT_Property_Layout constant name.
		formDesign.layout = GOT_Property_Layout.valueOf(getPropertyValue(formDesignElement, "Layout"));
		formDesign.allowEdit = getPropertyBooleanValue(formDesignElement, "AllowEdit");
		// 解析FormItems
		List formItemElements = formDesignElement.selectNodes(".//FormItem");
		// The pattern .//FormItem selects FormItem elements at any depth below FormDesign, so
		// nested items end up in one flat list, and the tree is kept only through each item's
		// parent id.
		for (Element formItemElement : (List<Element>) formItemElements) {
			// 查找Formitem解析器
			FormItemParser formItemParser = findItemParser(formItemElement);
			GOT_Form.FormDesign.FormItem formItem = formItemParser.parseItem(formItemElement, formDesign);
			// 配置FormItem之间的层级关系
			String parentFormItemId = getIdAttribute(formItemElement.getParent());
			// The parent id is read from the enclosing XML element. For an item inside a container
			// it is that container's id, and for an item directly under FormDesign it is whatever
			// id the FormDesign element carries.
			formItem.parentFormItem_refId = parentFormItemId;
			formDesign.formItems.add(formItem);
		}
		form.formDesign = formDesign;
		return form;
	}

	/**
	 * Builds one data source's relation from its FormDataSourceRelation child. Items are typed by
	 * their type attribute: Normal links a field to a parent field, Fixed ties a field to a
	 * constant Value, and RelatedFixed ties a parent field to a constant Value. Any other type
	 * throws ERPException naming it.
	 */
	private GOT_Form.FormDataSource.FormDataSourceRelation parseRelation(GOT_Form.FormDataSource formDataSource,
			Element formDataSourceElement) {
		Element formDataSourceRelationElement = formDataSourceElement.element("FormDataSourceRelation");
		GOT_Form.FormDataSource.FormDataSourceRelation formDataSourceRelation = formDataSource.new FormDataSourceRelation();
		List formDataSourceRelationItemElements = formDataSourceRelationElement
				.elements("FormDataSourceRelationItem");
		for (Element formDataSourceRelationItemElement : (List<Element>) formDataSourceRelationItemElements) {
			GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItem formDataSourceRelationItem;
			String formDataSourceRelationItemType = getTypeAttribute(formDataSourceRelationItemElement);
			if ("Normal".equals(formDataSourceRelationItemType)) {
				// A Normal item keeps both ids and both display texts of the field and the parent
				// field.
				GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemNormal formDataSourceRelationItemNormal = formDataSourceRelation.new FormDataSourceRelationItemNormal();
				formDataSourceRelationItemNormal.field_refid = getPropertyRefInnerid(
						formDataSourceRelationItemElement, "Field");
				formDataSourceRelationItemNormal.fieldName = getPropertyValue(formDataSourceRelationItemElement,
						"Field");
				formDataSourceRelationItemNormal.parentField_refid = getPropertyRefInnerid(
						formDataSourceRelationItemElement, "ParentField");
				formDataSourceRelationItemNormal.parentFieldName = getPropertyValue(
						formDataSourceRelationItemElement, "ParentField");
				formDataSourceRelationItem = formDataSourceRelationItemNormal;
			} else if ("Fixed".equals(formDataSourceRelationItemType)) {
				// A Fixed item keeps the field reference and the Value text, but not the field's
				// display text.
				GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemFixed formDataSourceRelationItemFixed = formDataSourceRelation.new FormDataSourceRelationItemFixed();
				formDataSourceRelationItemFixed.field_refid = getPropertyRefInnerid(
						formDataSourceRelationItemElement, "Field");
				formDataSourceRelationItemFixed.value = getPropertyValue(formDataSourceRelationItemElement,
						"Value");
				formDataSourceRelationItem = formDataSourceRelationItemFixed;
			} else if ("RelatedFixed".equals(formDataSourceRelationItemType)) {
				// The file's "RelatedFixed" type is mapped to the
				// FormDataSourceRelationItemParentFixed model class.
				GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemParentFixed formDataSourceRelationItemParentFixed = formDataSourceRelation.new FormDataSourceRelationItemParentFixed();
				formDataSourceRelationItemParentFixed.parentField_refid = getPropertyRefInnerid(
						formDataSourceRelationItemElement, "ParentField");
				formDataSourceRelationItemParentFixed.value = getPropertyValue(formDataSourceRelationItemElement,
						"Value");
				formDataSourceRelationItem = formDataSourceRelationItemParentFixed;
			} else {
				throw new ERPException(ERPExceptionType.ERROR, String.format("%s类型FormDataSourceRelationItem无效",
						formDataSourceRelationItemType));
			}
			// The id and name are assigned after the type branch, once, for whichever item class
			// was created.
			formDataSourceRelationItem.id = getIdAttribute(formDataSourceRelationItemElement);
			formDataSourceRelationItem.name = getNameAttribute(formDataSourceRelationItemElement);
			formDataSourceRelation.items.add(formDataSourceRelationItem);
		}
		return formDataSourceRelation;
	}

	/**
	 * Linear scan over the registered field parsers that returns the first parser whose accepts is
	 * true. Otherwise it throws ERPException quoting the type attribute, so a field typed "Money"
	 * with no parser stops the parse.
	 */
	private FormDataSourceFieldParser<? extends GOT_Form.FormDataSource.FormDataSourceField> findFieldParser(
			Element formDataSourceFieldElement) {
		for (FormDataSourceFieldParser<? extends GOT_Form.FormDataSource.FormDataSourceField> formDataSourceFieldParser : dataSourceFieldParsers) {
			if (formDataSourceFieldParser.accepts(formDataSourceFieldElement)) {
				return formDataSourceFieldParser;
			}
		}
		throw new ERPException(String.format("%s类型数据源字段未配置解析器",
				formDataSourceFieldElement.attributeValue("type")));
	}

	/**
	 * Same first-match scan over the item parsers, throwing ERPException with the type attribute
	 * when nothing matches.
	 */
	FormItemParser<? extends GOT_Form.FormDesign.FormItem> findItemParser(Element formItemElement) {
		for (FormItemParser<? extends GOT_Form.FormDesign.FormItem> formItemParser : itemParsers) {
			if (formItemParser.accepts(formItemElement)) {
				return formItemParser;
			}
		}
		throw new ERPException(
				String.format("%s类型FormItem未配置解析器", formItemElement.attributeValue("type")));
	}

	/**
	 * Copies the id, name and layer attributes shared by GOT_Node objects. The group-by and
	 * aggregation items use it, which matches what createField and createItem do for fields and
	 * items.
	 */
	private void copyNodeAttributes(GOT_Node node, Element nodeElement) {
		node.id = getIdAttribute(nodeElement);
		node.name = getNameAttribute(nodeElement);
		node.createdLayer = nodeElement.attributeValue("createdLayer");
		node.modifiedLayer = nodeElement.attributeValue("modifiedLayer");
	}
}
