package dravedor.erp.gotmodel.form.load;

import java.util.List;

/**
 * Form控件权限管理：按菜单项授予用户组或用户的控件权限
 */
public interface FormAuthorityManager {

	/**
	 * 获取用户组在菜单项上的控件权限
	 *
	 * @return 控件权限列表（每项为可序列化的Map：formItem、authority），用户组对该菜单项没有权限时为null
	 */
	List<?> getFormItemAuthorityListByUserGroup(String userGroupId, String menuItemId);

	/**
	 * 获取用户在菜单项上的控件权限
	 *
	 * @return 控件权限列表（每项为可序列化的Map：formItem、authority），用户对该菜单项没有权限时为null
	 */
	List<?> getFormItemAuthorityListByUser(String userId, String menuItemId);
}
