package dravedor.erp.gotmodel.userset.form;

import java.util.List;

/**
 * 用户设置存取，设置类型（type）为：Design、Query、Export、Analysis、DataSet<br>
 * 设置按 类型+formId+数据源编号+menuItemId 区分，每个用户可保存多个命名设置，并可指定一个默认设置；
 * 用户"_default"的设置为所有用户的缺省设置。设置列表中每项的格式为"所有者用户 设置名称"
 */
public interface UserSetFormDAO {

	/**
	 * 获取所有用户的设置
	 */
	List<String> getAllUserSet(String type, String formId, String formDataSourceId, String menuItemId);

	/**
	 * 获取指定用户及缺省用户("_default")的设置
	 */
	List<String> getAllUserSetWithDefault(String type, String formId, String formDataSourceId, String menuItemId, String userId);

	/**
	 * 获取指定用户的设置
	 */
	List<String> getUserSet(String type, String formId, String formDataSourceId, String menuItemId, String userId);

	/**
	 * 获取用户的默认设置名称，没有默认设置时为null
	 */
	String getDefaultUserSet(String type, String formId, String formDataSourceId, String menuItemId, String userId);

	/**
	 * 将所有者ownerId的设置设为用户userId的默认设置
	 *
	 * @return 默认设置的内容
	 */
	String setDefaultUserSet(String type, String formId, String formDataSourceId, String menuItemId, String userId, String ownerId, String name);

	/**
	 * 取消用户的默认设置
	 */
	void unsetDefaultUserSet(String type, String formId, String formDataSourceId, String menuItemId, String userId);

	/**
	 * 保存用户设置，同名设置被覆盖
	 */
	boolean saveUserSet(String type, String formId, String formDataSourceId, String menuItemId, String userId, String name, String content, boolean setDefault);

	/**
	 * 读取用户设置的内容，不存在时为null
	 */
	String loadUserSet(String type, String formId, String formDataSourceId, String menuItemId, String userId, String name);

	/**
	 * 读取用户默认设置的内容，没有默认设置时为null
	 */
	String loadUserSetDefault(String type, String formId, String formDataSourceId, String menuItemId, String userId);

	/**
	 * 删除用户设置
	 */
	void deleteUserSet(String type, String formId, String formDataSourceId, String menuItemId, String userId, String name);

	/**
	 * 读取用户的数据集设置，用户没有时读取缺省用户("_default")的
	 */
	String loadUserDataSet(String userId, String dataSetId);

	/**
	 * 读取用户的全部数据集设置，JSON对象：key为数据集编号，value为设置内容
	 */
	String loadUserDataSetSetting(String userId);
}
