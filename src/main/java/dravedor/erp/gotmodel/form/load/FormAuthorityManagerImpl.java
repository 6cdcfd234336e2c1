package dravedor.erp.gotmodel.form.load;

import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Form控件权限管理实现，授权保存在当前数据区的数据库中（表结构见FormAuthorityManagerImpl.sql，首次使用时创建）<br>
 * 表sys_formauthority每行为一个授权：菜单项、被授权者类型（UserGroup/User）及编号、控件名称、权限；
 * 控件名称为空字符串的行表示对菜单项本身的授权（此时权限列表可以为空）
 */
public class FormAuthorityManagerImpl implements FormAuthorityManager {
	private static final String GRANTEE_USER_GROUP = "UserGroup";

	private static final String GRANTEE_USER = "User";

	public FormAuthorityManagerImpl() {
	}

	@Override
	public List<?> getFormItemAuthorityListByUserGroup(String userGroupId, String menuItemId) {
		return getFormItemAuthorityList(GRANTEE_USER_GROUP, userGroupId, menuItemId);
	}

	@Override
	public List<?> getFormItemAuthorityListByUser(String userId, String menuItemId) {
		return getFormItemAuthorityList(GRANTEE_USER, userId, menuItemId);
	}

	private List<HashMap<String, String>> getFormItemAuthorityList(String granteeType, String granteeId, String menuItemId) {
		DatabaseHelper.ensureSchema(FormAuthorityManagerImpl.class);
		List<Object> rows = DAOHelper.sqlQueryToList(
				"select formitem, authority from sys_formauthority where menuitemid=? and granteetype=? and granteeid=? order by formitem",
				new Object[] { menuItemId, granteeType, granteeId });
		if (rows.isEmpty()) {
			return null;
		}
		List<HashMap<String, String>> authorityList = new ArrayList<HashMap<String, String>>();
		for (Object row : rows) {
			List<?> columns = (List<?>) row;
			String formItem = (String) columns.get(0);
			if (StringUtils.isEmpty(formItem)) {
				continue;
			}
			HashMap<String, String> authority = new HashMap<String, String>();
			authority.put("formItem", formItem);
			authority.put("authority", (String) columns.get(1));
			authorityList.add(authority);
		}
		return authorityList;
	}

}
