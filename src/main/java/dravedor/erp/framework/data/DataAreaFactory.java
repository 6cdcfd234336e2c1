package dravedor.erp.framework.data;

/**
 * 账套创建工厂
 */
public interface DataAreaFactory {

	/**
	 * 使用MySQL的连接参数创建账套
	 */
	public void createDataArea(String dataArea, String dataAreaLabel, String dbURL, String dbUsername, String dbPassword);

	/**
	 * 使用指定的驱动及方言创建账套
	 */
	public void createDataArea(String dataArea, String dataAreaLabel, String dbURL, String dbUsername, String dbPassword, String dbDriverClass, String dbDialect);
}
