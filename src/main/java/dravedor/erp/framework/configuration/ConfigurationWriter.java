package dravedor.erp.framework.configuration;

import dravedor.erp.framework.tools.io.FileIOXML;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 配置信息写入器：按ConfigurationFactory读取的格式写出XML配置文件
 */
public class ConfigurationWriter {

    /**
     * 写出配置信息，根元素名称为根配置段的名称
     *
     * @param configuration 配置信息
     * @param configFile    配置文件
     */
    public void writeConfiguration(Configuration configuration, File configFile) {
        ConfigurationSection rootSection = configuration.getRootSection();
        Document document = DocumentHelper.createDocument();
        writeSection(document.addElement(rootSection.getName()), rootSection);
        FileIOXML.saveDocument(configFile.getAbsolutePath(), document);
    }

    /**
     * 写出配置信息，并指定根元素名称和文档类型
     *
     * @param configuration 配置信息
     * @param docType       {根元素名称, publicId, systemId}
     * @param configFile    配置文件
     */
    public void writeConfiguration(Configuration configuration, String[] docType, File configFile) {
        Document document = DocumentHelper.createDocument();
        document.addDocType(docType[0], docType[1], docType[2]);
        writeSection(document.addElement(docType[0]), configuration.getRootSection());
        FileIOXML.saveDocument(configFile.getAbsolutePath(), document);
    }

    private void writeSection(Element element, ConfigurationSection section) {
        for (Map.Entry<String, String> property : section.getProperties().entrySet()) {
            Element propertyElement = element.addElement("property");
            propertyElement.addAttribute("name", property.getKey());
            propertyElement.setText(property.getValue() == null ? "" : property.getValue());
        }
        for (Map.Entry<String, List<ConfigurationSection>> sections : section.getSections().entrySet()) {
            for (ConfigurationSection childSection : sections.getValue()) {
                writeSection(element.addElement(childSection.getName()), childSection);
            }
        }
    }
}
