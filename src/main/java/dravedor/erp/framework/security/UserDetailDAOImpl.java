package dravedor.erp.framework.security;

import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 用户详细信息读取：用户账号保存在当前数据区数据库的sys_user_account表中，
 * 表结构见类路径资源dravedor/erp/framework/security/UserDetailDAOImpl.sql，首次使用时创建
 */
public class UserDetailDAOImpl implements UserDetailDAO {
	public UserDetailDAOImpl() {
	}

	@Override
	public UserDetail loadUserById(String userId) {
		if (StringUtils.isBlank(userId))
			return null;
		DatabaseHelper.ensureSchema(UserDetailDAOImpl.class);
		Map<String, Object> params = new HashMap<>();
		params.put("userId", userId);
		List<Map<String, Object>> rows = DAOHelper.sqlQueryToListAliasMap("select user_id, user_name, auto_logout, user_groups from sys_user_account where user_id = :userId", params);
		if (rows == null || rows.isEmpty())
			return null;
		Map<String, Object> row = rows.get(0);
		List<String> userGroups = new ArrayList<>();
		String groupsText = (String) row.get("user_groups");
		if (StringUtils.isNotBlank(groupsText)) {
			for (String group : groupsText.split(",")) {
				if (StringUtils.isNotBlank(group))
					userGroups.add(group.trim());
			}
		}
		Number autoLogout = (Number) row.get("auto_logout");
		return new UserDetailImpl((String) row.get("user_id"), (String) row.get("user_name"), autoLogout == null ? 0L : autoLogout.longValue(), userGroups);
	}

	private static class UserDetailImpl implements UserDetail {

		private final String userId;
		private final String userName;
		private final long autoLogout;
		private final List<String> userGroups;

		UserDetailImpl(String userId, String userName, long autoLogout, List<String> userGroups) {
			this.userId = userId;
			this.userName = userName;
			this.autoLogout = autoLogout;
			this.userGroups = userGroups;
		}

		@Override
		public String getUserId() {
			return userId;
		}

		@Override
		public String getUserName() {
			return userName;
		}

		@Override
		public long getAutoLogout() {
			return autoLogout;
		}

		@Override
		public Iterable<String> getUserGroups() {
			return Collections.unmodifiableList(userGroups);
		}
	}
}
