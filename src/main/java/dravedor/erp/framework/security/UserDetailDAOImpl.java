package dravedor.erp.framework.security;

import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.table.DAOHelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 用户详细信息读取：用户账号保存在当前数据区数据库的sys_user_account表中，
 * 表结构见类路径资源dravedor/erp/framework/security/UserDetailDAOImpl.sql，首次使用时创建
 */
public class UserDetailDAOImpl implements UserDetailDAO {

	private static final Logger logger = Logger.getLogger(UserDetailDAOImpl.class);

	private static final String SCHEMA_RESOURCE = "UserDetailDAOImpl.sql";

	/** 已执行表结构脚本的数据区 */
	private static final Set<String> schemaDataAreas = ConcurrentHashMap.newKeySet();

	public UserDetailDAOImpl() {
	}

	@Override
	public UserDetail loadUserById(String userId) {
		if (StringUtils.isBlank(userId))
			return null;
		ensureSchema();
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

	/**
	 * 在当前数据区数据库中执行用户账号表结构脚本（每个数据区仅执行一次）
	 */
	static void ensureSchema() {
		String dataArea = DataAreaHelper.getCurrentDataArea();
		if (schemaDataAreas.contains(dataArea))
			return;
		synchronized (schemaDataAreas) {
			if (schemaDataAreas.contains(dataArea))
				return;
			String script;
			try (InputStream istream = UserDetailDAOImpl.class.getResourceAsStream(SCHEMA_RESOURCE)) {
				if (istream == null)
					throw new ERPException(ERPExceptionType.ERROR, String.format("用户账号表结构脚本不存在：%s", SCHEMA_RESOURCE));
				script = IOUtils.toString(istream, StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("用户账号表结构脚本读取错误：%s", SCHEMA_RESOURCE), e);
			}
			StringBuilder statements = new StringBuilder();
			for (String line : script.split("\n")) {
				if (!line.trim().startsWith("--"))
					statements.append(line).append('\n');
			}
			DravedorSession.ttsbegin();
			for (String statement : statements.toString().split(";")) {
				if (StringUtils.isNotBlank(statement))
					DAOHelper.sqlExecuteUpdate(statement.trim());
			}
			DravedorSession.ttscommit();
			logger.info(String.format("数据区%s用户账号表结构已就绪", dataArea));
			schemaDataAreas.add(dataArea);
		}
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
