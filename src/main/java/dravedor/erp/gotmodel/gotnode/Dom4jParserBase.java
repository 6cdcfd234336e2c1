/*
 * Turns a dom4j XML element describing a model entity into an instance of the entity class given
 * as a concrete subclass's type argument, fills its id, name, version and layer attributes, and
 * keeps the element's serialized XML. Subclasses read named entries under Properties/Property
 * through the protected helpers, each of which finds the Property by XPath on its Name child. A
 * helper then reads either the Value child text or the refentityid, refinnerid or innerid
 * attribute. A missing or blank value becomes null, -1, false, a caller default or an Empty enum
 * constant, depending on the helper.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.exception.ERPException;

import java.lang.reflect.ParameterizedType;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public abstract class Dom4jParserBase<T extends GOT_Entity> implements Dom4jParser<T> {

	private final static String refEntityIdAttribute = "refentityid";
	private final static String refInnerIdAttribute = "refinnerid";
	private final static String innerIdAttribute = "innerid";
	
	private Class<T> entityClass;
	
	@SuppressWarnings("unchecked")
	public Dom4jParserBase() {
		// Reads T from the direct generic superclass, so a subclass must be declared like
		// FooParser extends Dom4jParserBase<Foo>; if the immediate superclass is not
		// parameterized, the cast to ParameterizedType throws ClassCastException at construction.
		entityClass = (Class<T>)((ParameterizedType) this.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}
	
	private T parseEntity(Element element)
	{
		try {
			// Needs an accessible no-argument constructor on the entity class; reflection failures
			// are wrapped in ERPException naming the class.
			GOT_Entity entity = entityClass.newInstance();
			
			entity.id = getIdAttribute(element);
			entity.name = getNameAttribute(element);
			// The version attribute is parsed with no blank check, so a missing or non-numeric
			// value throws NumberFormatException, which the catch below does not handle.
			entity.version = Integer.parseInt(element.attributeValue("version"));
			entity.createdLayer = element.attributeValue("createdLayer");
			entity.modifiedLayer = element.attributeValue("modifiedLayer");
			// asXML serializes the whole element including all its child properties, not just the
			// attributes read above.
			entity.xmlText = element.asXML();
			
			return (T) entity;
			
		} catch (InstantiationException | IllegalAccessException e) {
			throw new ERPException(String.format("构造%s实例对象错误", entityClass.getSimpleName()), e);
		}
	}
	
	@Override
	public T parser(Element element) {
		return parseEntity(element);
	}

	protected String getIdAttribute(Element nodeElement)
	{
		return nodeElement.attributeValue("id");
	}
	
	protected String getNameAttribute(Element nodeElement)
	{
		return nodeElement.attributeValue("name");
	}
	
	protected String getTypeAttribute(Element nodeElement)
	{
		return nodeElement.attributeValue("type");
	}
	
	protected int getVersionAttribute(Element nodeElement)
	{
		return Integer.parseInt(nodeElement.attributeValue("version"));
	}
	
	protected boolean hasExtends(Element nodeElement)
	{
		Element extendsProperty = getProperty(nodeElement, "Extends");
		if (extendsProperty != null)
		{
			// Only a refentityid attribute on the Extends property counts; an Extends property
			// that has only a Value still yields false.
			return (extendsProperty.attribute(refEntityIdAttribute) != null);
		}
		return false;
	}
	
	protected String getExtendsRefEntityId(Element nodeElement)
	{
		return getPropertyRefEntityId(nodeElement, "Extends");
	}
	
	protected String getLabelProperty(Element nodeElement)
	{
		return getPropertyValue(nodeElement, "Label");
	}
	
	protected String getHelpTextProperty(Element nodeElement)
	{
		return getPropertyValue(nodeElement, "HelpText");
	}
	
	protected int getDisplayLengthProperty(Element nodeElement) 
	{
		// Missing or blank gives -1, while non-numeric text throws NumberFormatException; the
		// height and decimals helpers below follow the same rule.
		String value = getPropertyValue(nodeElement, "DisplayLength");
		if (StringUtils.isNotBlank(value)) {
			return Integer.parseInt(value);
		}
		return -1;
	}
	
	protected int getDisplayHeightProperty(Element nodeElement)
	{
		String value = getPropertyValue(nodeElement, "DisplayHeight");
		if (StringUtils.isNotBlank(value)) {
			return Integer.parseInt(value);
		}
		return -1;
	}
	
	protected int getDisplayDecimalsProperty(Element nodeElement)
	{
		String value = getPropertyValue(nodeElement, "DisplayDecimals");
		if (StringUtils.isNotBlank(value)) {
			return Integer.parseInt(value);
		}
		return -1;
	}
	
	protected String getDisplayStyleProperty(Element nodeElement)
	{
		return getPropertyValue(nodeElement, "DisplayStyle");
	}
	
	protected int getStringSizeProperty(Element nodeElement)
	{
		// When the node extends another entity, its own StringSize is ignored and -1 is returned,
		// even if a value is present; NumOfDecimals below does the same.
		if (this.hasExtends(nodeElement)) {
			return -1;
		}
		String value = getPropertyValue(nodeElement, "StringSize");
		if (StringUtils.isNotBlank(value)) {
			return Integer.parseInt(value);
		}
		return -1;
	}
	
	protected int getNumOfDecimalsProperty(Element nodeElement)
	{
		if (this.hasExtends(nodeElement)) {
			return -1;
		}
		String value = getPropertyValue(nodeElement, "NumOfDecimals");
		if (StringUtils.isNotBlank(value)) {
			return Integer.parseInt(value);
		}
		return -1;
	}
	
	protected GOT_Property_Boolean getShowZeroProperty(Element nodeElement)
	{
		return getBooleanProperty(nodeElement, "ShowZero");

	}
	
	protected GOT_Property_Boolean getThousandSeperatorProperty(Element nodeElement)
	{
		return getBooleanProperty(nodeElement, "ThousandSeperator");
	}
	
	protected GOT_Property_RoundOff getRoundOfPropertyf(Element nodeElement)
	{
		String roundOffText = getPropertyValue(nodeElement, "RoundOff");
		// valueOf needs the exact, case-sensitive constant name, so unknown text throws
		// IllegalArgumentException; Trim and ChangeCase below behave alike.
		if (StringUtils.isBlank(roundOffText)) {
			return GOT_Property_RoundOff.Empty;
		}
		else {
			return GOT_Property_RoundOff.valueOf(roundOffText);
		}
	}
	
	protected String getRegularProperty(Element nodeElement)
	{
		return getPropertyValue(nodeElement, "Regular");
	}
	
	protected String getDefaultProperty(Element nodeElement)
	{
		return getPropertyValue(nodeElement, "Default");
	}
	
	protected GOT_Property_Trim getTrimProperty(Element nodeElement)
	{
		String trimText = getPropertyValue(nodeElement, "Trim");
		if (StringUtils.isNotBlank(trimText)) {
			return GOT_Property_Trim.valueOf(trimText);
		}
		return GOT_Property_Trim.Empty;
	}
	
	protected GOT_Property_ChangeCase getChangeCaseProperty(Element nodeElement)
	{
		String text = getPropertyValue(nodeElement, "ChangeCase");
		if (StringUtils.isNotBlank(text)) {
			return GOT_Property_ChangeCase.valueOf(text);
		}
		return GOT_Property_ChangeCase.Empty;
	}
	
	protected String getNotNullProperty(Element nodeElement)
	{
		return getPropertyValue(nodeElement, "NotNull");
	}
	
	protected GOT_Property_Boolean getNotNullPropertyEnum(Element nodeElement)
	{
		String notnullText = getNotNullProperty(nodeElement);
		if (StringUtils.isNotBlank(notnullText)) {
			// parseBoolean is true only for "true" in any letter case, so text such as "yes" or
			// "1" maps to False rather than Empty.
			return Boolean.parseBoolean(notnullText) ?
					GOT_Property_Boolean.True : GOT_Property_Boolean.False;
		}
		return GOT_Property_Boolean.Empty;
	}
	
	protected String getFormLookupRefEnttiyId(Element nodeElement)
	{
		return getPropertyRefEntityId(nodeElement, "FormLookup");
	}
	
	protected GOT_Property_Layout getLayoutProperty(Element nodeElement)
	{
		// There is no blank check here, so a missing Layout property passes null to valueOf, which
		// throws NullPointerException.
		return GOT_Property_Layout.valueOf(getPropertyValue(nodeElement, "Layout"));
	}
	
	protected String getFieldRefInnerId(Element nodeElement)
	{
		return getPropertyRefInnerid(nodeElement, "Field");
	}
	
	protected GOT_Property_Boolean getBooleanProperty(Element nodeElement, String propertyName)
	{
		String valueText = getPropertyValue(nodeElement, propertyName);
		if (StringUtils.isNotBlank(valueText)) {
			return Boolean.parseBoolean(valueText) ?
				GOT_Property_Boolean.True : GOT_Property_Boolean.False;
		}
		return GOT_Property_Boolean.Empty;
	}
	
	protected String getPropertyRefEntityId(Element nodeElement, String propertyName)
	{
		Element property = getProperty(nodeElement, propertyName);
		// Returns null both when the property is absent and when it lacks the attribute; the
		// refinnerid and innerid readers below follow the same pattern.
		if (property != null && property.attribute(refEntityIdAttribute)!=null )
		{
			return property.attributeValue(refEntityIdAttribute);
		}
		return null;
	}
	
	protected boolean hasPropertyRefInnerId(Element nodeElement, String propertyName)
	{
		Element property = getProperty(nodeElement, propertyName);
		// Lets callers test for a refinnerid reference before calling getPropertyRefInnerid, which
		// returns null in the same cases where this is false.
		return (property != null && property.attribute(refInnerIdAttribute)!=null);
	}
	
	protected String getPropertyRefInnerid(Element nodeElement, String propertyName)
	{
		Element property = getProperty(nodeElement, propertyName);
		if (property != null && property.attribute(refInnerIdAttribute)!=null )
		{
			return property.attributeValue(refInnerIdAttribute);
		}
		return null;
	}
	
	protected String getPropertyInnerId(Element nodeElement, String propertyName)
	{
		Element property = getProperty(nodeElement, propertyName);
		if (property != null && property.attribute(innerIdAttribute)!=null )
		{
			return property.attributeValue(innerIdAttribute);
		}
		return null;
	}
	
	protected boolean getPropertyBooleanValue(Element nodeElement, String propertyName) 
	{
		// Absent or blank text gives false here, while the overload below returns the caller's
		// default; only non-blank text is parsed.
		String value = getPropertyValue(nodeElement, propertyName);
		if (StringUtils.isNotBlank(value)) {
			return Boolean.parseBoolean(value);
		}
		return false;
	}
	
	protected boolean getPropertyBooleanValue(Element nodeElement, String propertyName, boolean defaultValue) 
	{
		String value = getPropertyValue(nodeElement, propertyName);
		if (StringUtils.isNotBlank(value)) {
			return Boolean.parseBoolean(value);
		}
		return defaultValue;
	}
	
	protected int getPropertyIntValue(Element nodeElement, String propertyName)
	{
		String value = getPropertyValue(nodeElement, propertyName);
		if (StringUtils.isNotBlank(value)) {
			return Integer.parseInt(value);
		}
		// Uses -1 as the "not set" marker, as the display helpers above do.
		return -1;
	}
	
	protected String getPropertyValue(Element nodeElement, String propertyName)
	{
		Element property = getProperty(nodeElement, propertyName);
		if (property != null)
		{
			// elementText returns the text of the first Value child, or null when the Property has
			// no Value element.
			return property.elementText("Value");
		}
		return null;
	}
	
	private Element getProperty(Element nodeElement, String propertyName)
	{
		// The XPath is relative to the node; for "Label" it becomes
		// Properties/Property[Name='Label'], and selectSingleNode returns the first match or null.
		String xpath = String.format("Properties/Property[Name='%s']", propertyName);
		return (Element) nodeElement.selectSingleNode(xpath);
	}
}
