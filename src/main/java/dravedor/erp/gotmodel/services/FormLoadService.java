package dravedor.erp.gotmodel.services;

/**
 * Form装载统计服务（可选，由程序注册；未注册时不统计）
 */
public interface FormLoadService {

	/**
	 * 按Form累计装载次数
	 *
	 * @param type   装载的数据包类型，如Standard
	 * @param formId Form编号
	 */
	void addCountByFormId(String type, String formId);

	/**
	 * 按Form、菜单项、用户累计装载次数
	 *
	 * @param type 装载的数据包类型，如UserSet
	 */
	void addCountByFormIdMenuItemIdUserId(String type, String formId, String menuItemId, String userId);

	/**
	 * 按菜单项、用户组累计装载次数
	 *
	 * @param type 装载的数据包类型，如Authority
	 */
	void addCountByMenuItemIdUserGroupId(String type, String menuItemId, String userGroupId);
}
