package dravedor.erp.framework.configuration;

/**
 * 配置信息容器
 */
public interface ConfigurationContainer {

    /**
     * 根据配置信息条目的名称获取值
     *
     * @param propertyName 配置信息条目的名称
     * @return 配置信息条目的值，不存在时为null
     */
    String getProperty(String propertyName);
}
