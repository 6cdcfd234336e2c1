package dravedor.erp.framework.configuration;

/**
 * 配置信息：对应一个配置文件，根元素即根配置段
 */
public class Configuration {

    private ConfigurationSection rootSection;

    /**
     * 以一个配置段作为根配置段创建配置信息
     *
     * @param rootSection 根配置段
     */
    public Configuration(ConfigurationSection rootSection) {
        this.rootSection = rootSection;
    }

    /**
     * 获取根配置段下第一个指定名称的配置段
     *
     * @param sectionName 配置段名称
     * @return 配置段，不存在时为null
     */
    public ConfigurationSection getSection(String sectionName) {
        return rootSection.getSection(sectionName);
    }

    ConfigurationSection getRootSection() {
        return rootSection;
    }
}
