package dravedor.erp.framework.configuration;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 配置段
 */
public class ConfigurationSection implements ConfigurationContainer {

    private String name;
    private ConfigurationMode mode;
    private Map<String, String> properties;
    private Map<String, List<ConfigurationSection>> sections;//因为section支持多个，因此在这里是一个Map

    /**
     * 构造函数，创建一个空的配置信息
     *
     * @param sectionName 配置段名称
     * @see ConfigurationSection#ConfigurationSection(String, ConfigurationMode)
     */
    public ConfigurationSection(String sectionName) {
        this(sectionName, ConfigurationMode.ReadOnly);
    }

    /**
     * 创建一个空的配置信息
     *
     * @param sectionName         配置段名称
     * @param configurationMode 配置信息的读取模式
     */
    public ConfigurationSection(String sectionName, ConfigurationMode configurationMode) {
        name = sectionName;
        properties = new LinkedHashMap<String, String>();
        sections = new LinkedHashMap<String, List<ConfigurationSection>>();
    }

    /**
     * 根据解析XML的基本元素结构创建配置信息对象
     *
     * @param sectionName           配置段名称
     * @param configurationItems    配置信息条目
     * @param configurationSections 配置段
     */
    ConfigurationSection(String sectionName, Map<String, String> configurationItems,
                         Map<String, List<ConfigurationSection>> configurationSections) {
        name = sectionName;
        properties = configurationItems;
        sections = configurationSections;
    }

    /**
     * 获取配置段名称
     *
     * @return 配置段名称
     */
    public String getName() {
        return name;
    }

    /**
     * 获取配置信息条目集合
     *
     * @return 配置信息条目集合
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * 获取嵌套的配置段集合
     *
     * @return 按名称分组的嵌套配置段集合
     */
    public Map<String, List<ConfigurationSection>> getSections() {
        return sections;
    }

    @Override
    public synchronized String getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    synchronized void putProperty(String propertyName, String propertyValue) {
        properties.put(propertyName, propertyValue);
    }

    /**
     * 根据配置信息条目的名称设置值
     *
     * @param propertyName  配置信息条目的名称
     * @param propertyValue 配置信息条目的值
     */
    public synchronized void setProperty(String propertyName, String propertyValue) {
        if (mode == ConfigurationMode.ReadOnly) {
            throw new ERPException(ERPExceptionType.WARN, "配置信息为只读模式，不允许设置属性值！");
        }
        properties.put(propertyName, propertyValue);
    }

    //获取第一个name的配置信息
    public synchronized ConfigurationSection getSection(String sectionName) {
        List<ConfigurationSection> configurationSections = sections.get(sectionName);
        if (configurationSections == null || configurationSections.size() == 0) {
            return null;
        }
        return configurationSections.get(0);
    }

    public synchronized List<ConfigurationSection> getSections(String sectionName) {
        List<ConfigurationSection> configurationSections = sections.get(sectionName);
        if (configurationSections == null) {
            return Collections.emptyList();
        }
        return configurationSections;
    }

    public synchronized void addConfigurationSection(ConfigurationSection configurationSection) {
        if (mode == ConfigurationMode.ReadOnly) {
            throw new ERPException(ERPExceptionType.WARN, "配置信息为只读模式，不允许添加嵌套的配置节！");
        }
        addSection(configurationSection);
    }

    synchronized void addSection(ConfigurationSection configurationSection) {
        List<ConfigurationSection> configurationSections = sections.get(configurationSection.getName());
        if (configurationSections == null) {
            configurationSections = new ArrayList<ConfigurationSection>();
            sections.put(configurationSection.getName(), configurationSections);
        }
        configurationSections.add(configurationSection);
    }
}
