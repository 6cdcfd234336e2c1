package dravedor.erp.framework.configuration;

import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 配置信息工厂：解析XML配置文件。
 *
 * <pre>
 * 根元素名称不限；根元素的子元素为配置段（可嵌套，如hibernate-configuration/session-factory）；
 * 配置信息条目的格式为 &lt;property name="名称"&gt;值&lt;/property&gt;。
 * </pre>
 */
public class ConfigurationFactory {

    /**
     * 以只读模式解析配置文件
     *
     * @param configFile 配置文件
     * @return 配置信息
     */
    public Configuration buildConfiguration(File configFile) {
        return buildConfiguration(configFile, ConfigurationMode.ReadOnly);
    }

    /**
     * 按指定的读取模式解析配置文件
     *
     * @param configFile        配置文件
     * @param configurationMode 读取模式
     * @return 配置信息
     */
    public Configuration buildConfiguration(File configFile, ConfigurationMode configurationMode) {
        Document document = FileUtils.readFileToDocument(configFile);
        return new Configuration(buildSection(document.getRootElement(), configurationMode));
    }

    @SuppressWarnings("unchecked")
    private ConfigurationSection buildSection(Element element, ConfigurationMode configurationMode) {
        ConfigurationSection section = new ConfigurationSection(element.getName(), configurationMode);
        for (Element child : (List<Element>) element.elements()) {
            if ("property".equals(child.getName())) {
                section.putProperty(child.attributeValue("name"), child.getTextTrim());
            } else {
                section.addSection(buildSection(child, configurationMode));
            }
        }
        return section;
    }
}
