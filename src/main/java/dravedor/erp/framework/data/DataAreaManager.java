package dravedor.erp.framework.data;

import java.util.Collection;

/**
 * 账套管理接口
 */
public interface DataAreaManager {

	/**
	 * 初始化全部已启用的账套：创建Hibernate会话工厂及DAO对象
	 */
	public void initDataAreas();

	/**
	 * 获取全部已启用的账套
	 */
	public Collection<DataArea> getDataAreas();

	/**
	 * 获取当前账套名称
	 */
	public String getCurrentDataArea();

	/**
	 * 获取默认账套名称
	 */
	public String getDefaultDataArea();

	/**
	 * 获取指定名称的账套
	 */
	public DataArea getDataArea(String name);

	/**
	 * 禁用账套
	 */
	public void disableDataArea(String dataArea);

	/**
	 * 启用账套
	 */
	public void enableDataArea(String dataArea);

	/**
	 * 获取配置文件中的全部账套，包括已禁用的账套
	 */
	public Collection<DataArea> getDataAreasFromConfig();

	/**
	 * 销毁全部账套
	 */
	public void destroyDataAreas();
}
