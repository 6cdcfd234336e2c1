/*
 * Parses an entity's XML text into a GOT_Entity after first patching the DOM with externally
 * configured property values. parser turns the text into a dom4j document.
 * applyConfigurationOverrides then rewrites Properties in place, using
 * WEB-INF/GOTConfiguration.xml and fixed edits for two specific entity ids. Finally the root
 * element goes to the first registered Dom4jParser that supports it. Because the overrides run
 * before dispatch, the type parsers only see the rewritten values, and any exception that reaches
 * parser surfaces as an ERPException carrying the original XML text.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

public class Dom4jEntityParser implements GOTEntityParser {

	private static Logger log = Logger.getLogger(Dom4jEntityParser.class);
	/**
	 * Entity-type parsers, tried in insertion order by findParser; the first whose supports
	 * returns true handles the root element.
	 */
	private List<Dom4jParser<?>> parsers = new ArrayList<Dom4jParser<?>>();
	
	public Dom4jEntityParser()
	{
		this.parsers.add(new Dom4jEnumParser());
		this.parsers.add(new Dom4jDataTypeParser());
		this.parsers.add(new Dom4jTableParser());
		this.parsers.add(new Dom4jFormParser());
		this.parsers.add(new Dom4jMenuItemParser());
		this.parsers.add(new Dom4jMenuParser());
		this.parsers.add(new Dom4jClassParser());
		this.parsers.add(new Dom4jReportParser());
	}

	@Override
	public GOT_Entity parser(String entityXmlText) {
		try
		{
			Document document = FileUtils.parseStringToDocument(entityXmlText);
			Element entityElement = document.getRootElement();
			// Must run before findParser and the type parser, because it edits the element tree in
			// place and those steps only read the result.
			this.applyConfigurationOverrides(entityElement);
			Dom4jParser<?> dom4jParser = this.findParser(entityElement);
			return dom4jParser.parser(entityElement);
		}
		catch(Exception e)
		{
			// Catches everything, including the ERPException findParser throws for an unknown
			// root, and rethrows it wrapped with the full entity XML in the message.
			throw new ERPException(ERPExceptionType.ERROR, String.format("解析实体%s文件异常", entityXmlText), e);
		}
	}
	/**
	 * Only Menu and Form roots take per-node overrides from the configuration file, matched by id;
	 * for other entity types the file is used only for the EntityType lookup. Separately, two
	 * specific entity ids get fixed edits whenever a domain-configuration section exists.
	 */
	private void applyConfigurationOverrides(Element entityElement)
	{
		// The configuration file is reread on every call; when it is absent or unreadable, only
		// the fixed id edits further down can apply.
		Element gotConfiguration = this.readGotConfiguration();
		if (gotConfiguration != null)
		{
			// A root name that is not an EntityType constant makes valueOf throw
			// IllegalArgumentException, which parser then wraps.
			EntityType entityType = EntityType.valueOf(entityElement.getName());
			if (entityType == EntityType.Menu)
			{
				Element entityConfiguration = (Element)gotConfiguration.selectSingleNode(String.format("./Menus/Menu[@id='%s']", entityElement.attributeValue("id")));
				if (entityConfiguration != null)
				{
					// The Visible setting for the menu itself comes from the configured Menu's own
					// Properties child.
					this.applyPropertyOverride(entityElement,entityConfiguration, "Visible");
					List elementConfigurations = entityConfiguration.elements();
					for(Element elementConfiguration : (List<Element>)elementConfigurations)
					{
						// Properties holds the menu's own settings, already applied above; it does
						// not refer to an inner node.
						if ("Properties".equals(elementConfiguration.getName()))
						{
							continue;
						}
						// Each other configured child names a node by element name and id,
						// searched at any depth under the root; for example, a configured MenuSub
						// with id 5 updates the first MenuSub[@id='5'] found.
						Element elementNode = (Element)entityElement.selectSingleNode(String.format(".//%s[@id='%s']", elementConfiguration.getName(),elementConfiguration.attributeValue("id")));
						if (elementNode != null)
						{
							this.applyPropertyOverride(elementNode,elementConfiguration,"Visible");
						}
					}
				}
			}
			else if (entityType == EntityType.Form)
			{
				Element entityConfiguration = (Element)gotConfiguration.selectSingleNode(String.format("./Forms/Form[@id='%s']", entityElement.attributeValue("id")));
				if (entityConfiguration != null)
				{
					// Each configured FormDataSource is matched by id among the form's direct
					// FormDataSources; when no match is found, that data source and all its field
					// overrides are skipped.
					List formDataSourceConfigurations = entityConfiguration.selectNodes("./FormDataSources/FormDataSource");
					for(Element formDataSourceConfiguration : (List<Element>)formDataSourceConfigurations)
					{
						Element formDataSourceElement = (Element)entityElement.selectSingleNode(String.format("./FormDataSources/FormDataSource[@id='%s']", formDataSourceConfiguration.attributeValue("id")));
						if (formDataSourceElement != null)
						{
							this.applyPropertyOverride(formDataSourceElement, formDataSourceConfiguration, "AllowChangeQuery");
							this.applyPropertyOverride(formDataSourceElement, formDataSourceConfiguration, "AllowExport");
							this.applyPropertyOverride(formDataSourceElement, formDataSourceConfiguration, "AllowEdit");
							this.applyPropertyOverride(formDataSourceElement, formDataSourceConfiguration, "AllowSave");
							this.applyPropertyOverride(formDataSourceElement, formDataSourceConfiguration, "AllowAdd");
							this.applyPropertyOverride(formDataSourceElement, formDataSourceConfiguration, "AllowDelete");
							this.applyPropertyOverride(formDataSourceElement, formDataSourceConfiguration, "AllowAttachment");
						}
						List formDataSourceFieldConfigurations = formDataSourceConfiguration.selectNodes("./FormDataSourceFields/FormDataSourceField");
						if (formDataSourceElement == null)
						{
							continue;
						}
						for(Element formDataSourceFieldConfiguration : (List<Element>)formDataSourceFieldConfigurations)
						{
							// The field lookup is scoped to the matched data source, so equal
							// field ids in different data sources do not collide.
							Element formDataSourceFieldElement = (Element)formDataSourceElement.selectSingleNode(String.format("./FormDataSourceFields/FormDataSourceField[@id='%s']", formDataSourceFieldConfiguration.attributeValue("id")));
							if (formDataSourceFieldElement != null)
							{
								this.applyPropertyOverride(formDataSourceFieldElement, formDataSourceFieldConfiguration,"Visible");
							}
						}
					}
					// FormItems are matched by id at any depth under FormDesign, on both sides,
					// and only AllowEdit and Visible are copied onto them.
					List formItemConfigurations = entityConfiguration.selectNodes("./FormDesign//FormItem");
					for(Element formItemConfiguration : (List<Element>)formItemConfigurations)
					{
						Element formItemElement = (Element)entityElement.selectSingleNode(String.format("./FormDesign//FormItem[@id='%s']", formItemConfiguration.attributeValue("id")));
						if (formItemElement != null)
						{
							this.applyPropertyOverride(formItemElement, formItemConfiguration, "AllowEdit");
							this.applyPropertyOverride(formItemElement, formItemConfiguration, "Visible");
						}
					}
				}
			}
		}
		// For entity 60000002, when the environment configuration has a domain-configuration
		// section, Visible on its MenuSub with id 17 is forced to false; any exception here is
		// discarded so parsing continues.
		if ("60000002".equals(entityElement.attributeValue("id")))
		{
			try
			{
				Configuration configuration = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration();
				ConfigurationSection osConfiguration = configuration.getSection("domain-configuration");
				if (osConfiguration != null)
				{
					Element menuSubElement = (Element)entityElement.selectSingleNode(String.format(".//MenuSub[@id='%s']","17"));
					if (menuSubElement != null)
					{
						Element property = (Element)menuSubElement.selectSingleNode(String.format("./Properties/Property/Name[text()='%s']/..","Visible"));
						if (property != null)
						{
							// This edit runs after the configuration-file overrides, so its value
							// replaces any Visible that the file set on this node.
							property.element("Value").setText("false");
						}
					}
				}
			}
			catch(Exception e)
			{
			}
		}
		else if ("20000003".equals(entityElement.attributeValue("id")))
		{
			// For entity 20000003, under the same condition, the RefMenuItem property of its
			// top-level DataTypeRelation has its Value emptied and its refentityid attribute
			// removed; exceptions here are discarded as well.
			try
			{
				Configuration configuration = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration();
				ConfigurationSection osConfiguration = configuration.getSection("domain-configuration");
				if (osConfiguration != null)
				{
					Element relationElement = (Element)entityElement.selectSingleNode("./DataTypeRelation");
					if (relationElement != null)
					{
						Element property = (Element)relationElement.selectSingleNode(String.format("./Properties/Property/Name[text()='%s']/..","RefMenuItem"));
						if (property != null)
						{
							property.element("Value").setText("");
							Attribute refentityidAttribute = property.attribute("refentityid");
							if (refentityidAttribute != null)
							{
								property.remove(refentityidAttribute);
							}
						}
					}
				}
			}
			catch(Exception e)
			{
			}
		}
	}
	/**
	 * Resolves WEB-INF/GOTConfiguration.xml under the container directory and returns its root
	 * element, or null when the file is missing or unreadable.
	 */
	private Element readGotConfiguration()
	{
		File gotConfigurationFile = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(),"WEB-INF/GOTConfiguration.xml");
		if (gotConfigurationFile.exists() && gotConfigurationFile.canRead())
		{
			return FileUtils.readFileToDocument(gotConfigurationFile).getRootElement();
		}
		return null;
	}
	/**
	 * Copies one named property from a configuration node onto the matching Properties entry of a
	 * model element. A missing or blank configured Value leaves the model untouched. Only true or
	 * false, in any letter case, is written, and exactly as given, so TRUE stays TRUE. The model
	 * must already have the property, because none is created. Any other value is only logged at
	 * debug level.
	 */
	private void applyPropertyOverride(Element element, Element elementConfiguration,String propertyName)
	{
		String xpath = String.format("./Properties/Property/Name[text()='%s']/..", propertyName);
		Element propertyConfiguration = (Element)elementConfiguration.selectSingleNode(xpath);
		if (propertyConfiguration == null || StringUtils.isBlank(propertyConfiguration.elementTextTrim("Value"))) return;
		String name = propertyConfiguration.elementTextTrim("Name");
		String value = propertyConfiguration.elementTextTrim("Value");
		if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value))
		{
			Element property = (Element)element.selectSingleNode(String.format("./Properties/Property/Name[text()='%s']/..", name));
			if (property != null)
			{
				property.element("Value").setText(value);
			}
		}
		else
		{
			// walk up to the enclosing entity node for the log message
			Element entityElement = element;
			// The loop tests the element itself first, so an override aimed at the root leaves
			// entityElement equal to element, and the shorter log message below is chosen.
			while(entityElement != null && 
					!(EntityType.Enum.name().equals(entityElement.getName())
					|| EntityType.DataType.name().equals(entityElement.getName())
					|| EntityType.Table.name().equals(entityElement.getName())
					|| EntityType.Form.name().equals(entityElement.getName())
					|| EntityType.Menu.name().equals(entityElement.getName())
					|| EntityType.MenuItem.name().equals(entityElement.getName())))
			{
				entityElement = entityElement.getParent();
			}
			if (entityElement == element)
			{
				log.debug(String.format("GOT %s[@id='%s']外部化配置%s属性值无效：%s", entityElement.getName(),entityElement.attributeValue("id"),name,value));
			}
			else
			{
				log.debug(String.format("GOT %s[@id='%s']实体内部节点%s[@id='%s']外部化配置%s属性值无效：%s", entityElement.getName(),entityElement.attributeValue("id"),element.getName(),element.attributeValue("id"),name,value));
			}
		}
	}
	
	/**
	 * Returns the first registered parser that supports the root; when none matches, it throws an
	 * ERPException naming the root element, which parser then wraps again.
	 */
	private Dom4jParser<?> findParser(Element element)
	{
		for(Dom4jParser<?> dom4jParser : this.parsers)
		{
			if (dom4jParser.supports(element)) return dom4jParser;
		}
		throw new ERPException(String.format("%s类型节点未配置解析器", element.getName()));
	}
}
