package dravedor.erp.gotmodel.form.load;

import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.table.DAOHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Form控件权限管理实现，授权保存在当前数据区的数据库中（表结构见FormAuthorityManagerImpl.sql，首次使用时创建）<br>
 * 表sys_formauthority每行为一个授权：菜单项、被授权者类型（UserGroup/User）及编号、控件名称、权限；
 * 控件名称为空字符串的行表示对菜单项本身的授权（此时权限列表可以为空）
 */
public class FormAuthorityManagerImpl implements FormAuthorityManager {

	private static final Logger logger = Logger.getLogger(FormAuthorityManagerImpl.class);

	private static final String GRANTEE_USER_GROUP = "UserGroup";

	private static final String GRANTEE_USER = "User";

	/**
	 * 已建立表结构的数据区
	 */
	private final Set<String> schemaDataAreas = ConcurrentHashMap.newKeySet();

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
		ensureSchema();
		List<Object> rows = DAOHelper.sqlQueryToList(
				"select formitem, authority from sys_formauthority where menuitemid=? and granteetype=? and granteeid=? order by formitem",
				new Object[] { menuItemId, granteeType, granteeId });
		if (rows.isEmpty()) {
			return null;
		}
		List<HashMap<String, String>> authorityList = new ArrayList<HashMap<String, String>>();
		for (Object row : rows) {
			Object[] columns = (Object[]) row;
			String formItem = (String) columns[0];
			if (StringUtils.isEmpty(formItem)) {
				continue;
			}
			HashMap<String, String> authority = new HashMap<String, String>();
			authority.put("formItem", formItem);
			authority.put("authority", (String) columns[1]);
			authorityList.add(authority);
		}
		return authorityList;
	}

	/**
	 * 首次在数据区使用时建立表结构
	 */
	private void ensureSchema() {
		String dataArea = DataAreaHelper.getCurrentDataArea();
		if (schemaDataAreas.contains(dataArea)) {
			return;
		}
		synchronized (schemaDataAreas) {
			if (schemaDataAreas.contains(dataArea)) {
				return;
			}
			String schema;
			try (InputStream in = FormAuthorityManagerImpl.class.getResourceAsStream("FormAuthorityManagerImpl.sql")) {
				schema = IOUtils.toString(in, "UTF-8");
			} catch (IOException e) {
				throw new ERPException(ERPExceptionType.ERROR, "读取Form权限表结构失败", e);
			}
			DravedorSession.ttsbegin();
			for (String statement : schema.split(";")) {
				if (StringUtils.isNotBlank(statement)) {
					DAOHelper.sqlExecuteUpdate(statement.trim());
				}
			}
			DravedorSession.ttscommit();
			logger.info(String.format("数据区【%s】Form权限表结构已建立", dataArea));
			schemaDataAreas.add(dataArea);
		}
	}
}
