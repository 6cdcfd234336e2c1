/*
 * Turns a DataType XML element into a GOT_DataType model object by dispatching on its type
 * attribute. The outer parser accepts any element named DataType. findParser then walks the list
 * built in the constructor and hands the element to the first inner parser whose type name
 * matches. Each inner parser first fills the fields common to all data types through
 * DataTypeParser.parser, then reads the properties specific to its own type. A type attribute that
 * no inner parser claims ends in an ERPException.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.exception.ERPException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class Dom4jDataTypeParser extends Dom4jParserBase<GOT_DataType>{

	/**
	 * Inner parsers, one per type attribute value; their type names are all distinct, so at most
	 * one matches a given element and the insertion order in the constructor does not change the
	 * result.
	 */
	private List<DataTypeParser<? extends GOT_DataType>> dataTypeParsers
		= new ArrayList<DataTypeParser<? extends GOT_DataType>>();
	
	/**
	 * Registers one inner parser per type; a new data type needs its subclass added here, or
	 * findParser will reject elements of that type.
	 */
	public Dom4jDataTypeParser()
	{
		this.dataTypeParsers.add(new TypeString());
		this.dataTypeParsers.add(new TypeLong());
		this.dataTypeParsers.add(new TypeDecimal());
		this.dataTypeParsers.add(new TypeDate());
		this.dataTypeParsers.add(new TypeTime());
		this.dataTypeParsers.add(new TypeDateTime());
		this.dataTypeParsers.add(new TypeBlob());
		this.dataTypeParsers.add(new TypeClob());
		this.dataTypeParsers.add(new TypeBoolean());
		this.dataTypeParsers.add(new TypeEnum());
		this.dataTypeParsers.add(new TypeComponent());
	}
	
	/**
	 * Shared base for the per-type parsers: supports checks both the element name and the type
	 * attribute, and parser fills the common fields before each subclass adds its own.
	 */
	private abstract class DataTypeParser<T extends GOT_DataType> extends Dom4jParserBase<T>
	{
		@Override
		public final boolean supports(Element element) {
			// Type matching uses equals, so it is exact and case-sensitive: type="string" does not
			// select TypeString.
			return element != null && "DataType".equals(element.getName())
					&& element.attributeValue("type").equals(this.getTypeName());
		}
		protected abstract String getTypeName();
		
		@SuppressWarnings("unchecked")
		@Override
		public T parser(Element element) {
			GOT_DataType entity = super.parser(element);
			// The extends reference is assigned only when hasExtends reports one; otherwise
			// extends_refid keeps whatever the base parse left there.
			if (this.hasExtends(element)) {
				entity.extends_refid = this.getExtendsRefEntityId(element);
			}
			entity.label = this.getLabelProperty(element);
			entity.helpText = this.getHelpTextProperty(element);
			entity.displayLength = this.getDisplayLengthProperty(element);
			return (T)entity;
		}
	}
	private class TypeString extends DataTypeParser<GOT_DataTypeString>
	{
		@Override
		protected String getTypeName() {
			return "String";
		}
		@Override
		public GOT_DataTypeString parser(Element element) {
			GOT_DataTypeString dataType = super.parser(element);
			dataType.stringSize = this.getStringSizeProperty(element);
			dataType.trim = this.getTrimProperty(element);
			dataType.changeCase = this.getChangeCaseProperty(element);
			dataType.regular = this.getRegularProperty(element);
			dataType.formLookup_refid = this.getFormLookupRefEnttiyId(element);
			// parseBoolean yields true only for the text true in any letter case; null or any
			// other text, such as yes or 1, gives false.
			dataType.filterSysActive = Boolean.parseBoolean(this.getPropertyValue(element,"FilterSysActive"));
			// element() returns only the first DataTypeRelation child; when there is none,
			// dataTypeRelation is left unassigned.
			Element dataTypeRelationElement = element.element("DataTypeRelation");
			if (dataTypeRelationElement != null)
			{
				// DataTypeRelation is an inner class, so each instance is created through the data
				// type object that will own it.
				GOT_DataTypeString.DataTypeRelation dataTypeRelation = dataType.new DataTypeRelation();
				dataTypeRelation.name = this.getNameAttribute(dataTypeRelationElement);
				dataTypeRelation.table_refid = this.getPropertyRefEntityId(dataTypeRelationElement,"Table");
				dataTypeRelation.field_refid = this.getFieldRefInnerId(dataTypeRelationElement);
				dataTypeRelation.refMenuItem_refid = this.getPropertyRefEntityId(dataTypeRelationElement,"RefMenuItem");
				dataTypeRelation.filterField_refid = this.getPropertyRefInnerid(dataTypeRelationElement,"FilterField");
				dataTypeRelation.validateDelete = Boolean.parseBoolean(this.getPropertyValue(dataTypeRelationElement,"ValidateDelete"));
				// Only relation items whose type attribute is Fixed are read; items of any other
				// type are skipped, and fixed items are appended in document order.
				List fixedRelationItemElements = dataTypeRelationElement.selectNodes("./DataTypeRelationItem[@type='Fixed']");
				for(Element fixedRelationItemElement : (List<Element>)fixedRelationItemElements)
				{
					GOT_DataTypeString.DataTypeRelation.DataTypeRelationItemFixed  dataTypeRelationItemFixed = dataTypeRelation.new DataTypeRelationItemFixed();
					dataTypeRelationItemFixed.id = this.getIdAttribute(fixedRelationItemElement);
					dataTypeRelationItemFixed.name = this.getNameAttribute(fixedRelationItemElement);
					dataTypeRelationItemFixed.field_refid = this.getFieldRefInnerId(fixedRelationItemElement);
					dataTypeRelationItemFixed.fixedValue = this.getPropertyValue(fixedRelationItemElement, "FixedValue");
					dataTypeRelation.relationItems.add(dataTypeRelationItemFixed);
				}
				dataType.dataTypeRelation = dataTypeRelation;
			}
			return dataType;
		}
	}
	private class TypeLong extends DataTypeParser<GOT_DataTypeLong>
	{
		@Override
		protected String getTypeName() {
			return "Long";
		}
		@Override
		public GOT_DataTypeLong parser(Element element) {
			GOT_DataTypeLong dataType = super.parser(element);
			dataType.regular = this.getRegularProperty(element);
			dataType.showZero = this.getShowZeroProperty(element);
			dataType.thousandSeperator = this.getThousandSeperatorProperty(element);
			return dataType;
		}
	}
	private class TypeDecimal extends DataTypeParser<GOT_DataTypeDecimal>
	{
		@Override
		protected String getTypeName() {
			return "Decimal";
		}
		@Override
		public GOT_DataTypeDecimal parser(Element element) {
			GOT_DataTypeDecimal dataType = super.parser(element);
			dataType.numOfDecimals = this.getNumOfDecimalsProperty(element);
			// A blank or missing RoundOff maps to GOT_Property_RoundOff.Empty; any other text must
			// equal a constant name exactly, or valueOf throws IllegalArgumentException.
			String roundOffText = this.getPropertyValue(element, "RoundOff");
			if (StringUtils.isNotBlank(roundOffText))
			{
				dataType.roundOff = GOT_Property_RoundOff.valueOf(roundOffText);
			}
			else
			{
				dataType.roundOff = GOT_Property_RoundOff.Empty;
			}
			dataType.regular = this.getRegularProperty(element);
			dataType.showZero = this.getShowZeroProperty(element);
			dataType.thousandSeperator = this.getThousandSeperatorProperty(element);
			dataType.displayDecimals = this.getDisplayDecimalsProperty(element);
			dataType.displayStyle = this.getDisplayStyleProperty(element);
			return dataType;
		}
	}
	private class TypeDate extends DataTypeParser<GOT_DataTypeDate>
	{
		@Override
		protected String getTypeName() {
			return "Date";
		}
		@Override
		public GOT_DataTypeDate parser(Element element) {
			GOT_DataTypeDate dataType = super.parser(element);
			dataType.regular = this.getRegularProperty(element);
			dataType.displayStyle = this.getDisplayStyleProperty(element);
			return dataType;
		}
	}
	private class TypeTime extends DataTypeParser<GOT_DataTypeTime>
	{
		@Override
		protected String getTypeName() {
			return "Time";
		}
		@Override
		public GOT_DataTypeTime parser(Element element) {
			GOT_DataTypeTime dataType = super.parser(element);
			dataType.regular = this.getRegularProperty(element);
			dataType.displayStyle = this.getDisplayStyleProperty(element);
			return dataType;
		}
	}
	private class TypeDateTime extends DataTypeParser<GOT_DataTypeDateTime>
	{
		@Override
		protected String getTypeName() {
			return "DateTime";
		}
		@Override
		public GOT_DataTypeDateTime parser(Element element) {
			GOT_DataTypeDateTime dataType = super.parser(element);
			dataType.regular = this.getRegularProperty(element);
			dataType.displayStyle = this.getDisplayStyleProperty(element);
			return dataType;
		}
	}
	private class TypeBoolean extends DataTypeParser<GOT_DataTypeBoolean>
	{
		@Override
		protected String getTypeName() {
			return "Boolean";
		}
		@Override
		public GOT_DataTypeBoolean parser(Element element) {
			GOT_DataTypeBoolean dataType = super.parser(element);
			dataType.displayStyle = this.getDisplayStyleProperty(element);
			return dataType;
		}
	}
	private class TypeEnum extends DataTypeParser<GOT_DataTypeEnum>
	{
		@Override
		protected String getTypeName() {
			return "Enum";
		}
		@Override
		public GOT_DataTypeEnum parser(Element element) {
			GOT_DataTypeEnum dataType = super.parser(element);
			dataType.regular = this.getRegularProperty(element);
			// Source has no blank fallback, unlike RoundOff: the text must name a
			// GOT_Property_EnumSource constant exactly, and a missing or unknown value makes
			// valueOf throw.
			dataType.enumSource = GOT_Property_EnumSource.valueOf(this.getPropertyValue(element,"Source"));
			dataType.displayStyle = this.getDisplayStyleProperty(element);
			return dataType;
		}
	}
	
	private class TypeComponent extends DataTypeParser<GOT_DataTypeComponent> {

		@Override
		protected String getTypeName() {
			return "Component";
		}
		
		@Override
		public GOT_DataTypeComponent parser(Element element) {
			GOT_DataTypeComponent dataType = super.parser(element);
			dataType.label = this.getLabelProperty(element);
			// Items come from DataTypeArrayItem children of DataTypeArray and keep document order;
			// when DataTypeArray is absent, selectNodes returns an empty list and arrayItems gains
			// nothing.
			List dataTypeArrayItemElements = element.selectNodes("./DataTypeArray/DataTypeArrayItem");
			for(Element dataTypeArrayItemElement : (List<Element>)dataTypeArrayItemElements)
			{
				GOT_DataTypeComponent.DataTypeArrayItem dataTypeArrayItem = dataType.new DataTypeArrayItem();
				dataTypeArrayItem.id = this.getIdAttribute(dataTypeArrayItemElement);
				dataTypeArrayItem.name = this.getNameAttribute(dataTypeArrayItemElement);
				dataTypeArrayItem.refDataType_refid = this.getPropertyRefEntityId(dataTypeArrayItemElement,"RefDataType");
				dataType.arrayItems.add(dataTypeArrayItem);
			}
			return dataType;
		}
		
	}
	
	private class TypeBlob extends DataTypeParser<GOT_DataTypeBlob>
	{
		@Override
		protected String getTypeName() {
			return "Blob";
		}
		@Override
		public GOT_DataTypeBlob parser(Element element) {
			// Blob adds no properties beyond the common ones, so the base result is returned
			// unchanged; TypeClob below does the same.
			return super.parser(element);
		}
	}
	private class TypeClob extends DataTypeParser<GOT_DataTypeClob>
	{
		@Override
		protected String getTypeName() {
			return "Clob";
		}
		@Override
		public GOT_DataTypeClob parser(Element element) {
			return super.parser(element);
		}
	}
	
	/**
	 * Accepts every DataType element whatever its type attribute; an unsupported type is rejected
	 * later, in findParser, not here.
	 */
	@Override
	public final boolean supports(Element element) {
		return element != null && "DataType".equals(element.getName());
	}

	@Override
	public GOT_DataType parser(Element element) {
		// Delegates to the matching inner parser, so the runtime class of the result follows the
		// type attribute: for type="Decimal", TypeDecimal returns a GOT_DataTypeDecimal.
		DataTypeParser<? extends GOT_DataType> dataTypeParser = this.findParser(element);
		GOT_DataType dataType = dataTypeParser.parser(element);
		return dataType;
	}
	
	/**
	 * Linear search over dataTypeParsers that returns the first parser supporting the element;
	 * when none does, it throws an ERPException whose message carries the element's type attribute
	 * value.
	 */
	private DataTypeParser<? extends GOT_DataType> findParser(Element element)
	{
		for(DataTypeParser<? extends GOT_DataType> dataTypeParser : this.dataTypeParsers)
		{
			if (dataTypeParser.supports(element)) return dataTypeParser;
		}
		throw new ERPException(String.format("%s类型DataType未配置解析器",element.attributeValue("type")));
	}
}
