package dravedor.erp.gotmodel.userset.form;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户设置存取实现，设置保存在当前数据区的数据库中（表结构见UserSetFormDAOImpl.sql，首次使用时创建）
 */
public class UserSetFormDAOImpl implements UserSetFormDAO {
	/**
	 * 缺省用户，其设置作为所有用户的缺省设置
	 */
	private static final String DEFAULT_USER = "_default";

	private static final String DATASET_TYPE = "DataSet";

	private static final String KEY_WHERE = " where settype=? and formid=? and datasourceid=? and menuitemid=?";

	public UserSetFormDAOImpl() {
	}

	@Override
	public List<String> getAllUserSet(String type, String formId, String formDataSourceId, String menuItemId) {
		DatabaseHelper.ensureSchema(UserSetFormDAOImpl.class);
		return toSetNames(DAOHelper.sqlQueryToList("select userid, setname from sys_usersetform" + KEY_WHERE
				+ " order by userid, setname", keyParams(type, formId, formDataSourceId, menuItemId)));
	}

	@Override
	public List<String> getAllUserSetWithDefault(String type, String formId, String formDataSourceId, String menuItemId,
			String userId) {
		DatabaseHelper.ensureSchema(UserSetFormDAOImpl.class);
		return toSetNames(DAOHelper.sqlQueryToList("select userid, setname from sys_usersetform" + KEY_WHERE
				+ " and (userid=? or userid=?) order by userid, setname",
				keyParams(type, formId, formDataSourceId, menuItemId, userId, DEFAULT_USER)));
	}

	@Override
	public List<String> getUserSet(String type, String formId, String formDataSourceId, String menuItemId, String userId) {
		DatabaseHelper.ensureSchema(UserSetFormDAOImpl.class);
		return toSetNames(DAOHelper.sqlQueryToList("select userid, setname from sys_usersetform" + KEY_WHERE
				+ " and userid=? order by setname", keyParams(type, formId, formDataSourceId, menuItemId, userId)));
	}

	@Override
	public String getDefaultUserSet(String type, String formId, String formDataSourceId, String menuItemId, String userId) {
		Object[] defaultSet = findDefault(type, formId, formDataSourceId, menuItemId, userId);
		return defaultSet == null ? null : (String) defaultSet[1];
	}

	@Override
	public String setDefaultUserSet(String type, String formId, String formDataSourceId, String menuItemId, String userId,
			String ownerId, String name) {
		String content = loadUserSet(type, formId, formDataSourceId, menuItemId, ownerId, name);
		DravedorSession.ttsbegin();
		DAOHelper.sqlExecuteUpdate("delete from sys_usersetformdefault" + KEY_WHERE + " and userid=?",
				keyParams(type, formId, formDataSourceId, menuItemId, userId));
		DAOHelper.sqlExecuteUpdate("insert into sys_usersetformdefault (settype, formid, datasourceid, menuitemid, userid, ownerid, setname) values (?,?,?,?,?,?,?)",
				keyParams(type, formId, formDataSourceId, menuItemId, userId, ownerId, name));
		DravedorSession.ttscommit();
		return content;
	}

	@Override
	public void unsetDefaultUserSet(String type, String formId, String formDataSourceId, String menuItemId, String userId) {
		DatabaseHelper.ensureSchema(UserSetFormDAOImpl.class);
		DravedorSession.ttsbegin();
		DAOHelper.sqlExecuteUpdate("delete from sys_usersetformdefault" + KEY_WHERE + " and userid=?",
				keyParams(type, formId, formDataSourceId, menuItemId, userId));
		DravedorSession.ttscommit();
	}

	@Override
	public boolean saveUserSet(String type, String formId, String formDataSourceId, String menuItemId, String userId,
			String name, String content, boolean setDefault) {
		DatabaseHelper.ensureSchema(UserSetFormDAOImpl.class);
		DravedorSession.ttsbegin();
		DAOHelper.sqlExecuteUpdate("delete from sys_usersetform" + KEY_WHERE + " and userid=? and setname=?",
				keyParams(type, formId, formDataSourceId, menuItemId, userId, name));
		DAOHelper.sqlExecuteUpdate("insert into sys_usersetform (settype, formid, datasourceid, menuitemid, userid, setname, content) values (?,?,?,?,?,?,?)",
				keyParams(type, formId, formDataSourceId, menuItemId, userId, name, content));
		if (setDefault) {
			setDefaultUserSet(type, formId, formDataSourceId, menuItemId, userId, userId, name);
		}
		DravedorSession.ttscommit();
		return true;
	}

	@Override
	public String loadUserSet(String type, String formId, String formDataSourceId, String menuItemId, String userId,
			String name) {
		DatabaseHelper.ensureSchema(UserSetFormDAOImpl.class);
		List<Object> contents = DAOHelper.sqlQueryToList("select content from sys_usersetform" + KEY_WHERE
				+ " and userid=? and setname=?", keyParams(type, formId, formDataSourceId, menuItemId, userId, name));
		return contents.isEmpty() ? null : (String) ((List<?>) contents.get(0)).get(0);
	}

	@Override
	public String loadUserSetDefault(String type, String formId, String formDataSourceId, String menuItemId, String userId) {
		Object[] defaultSet = findDefault(type, formId, formDataSourceId, menuItemId, userId);
		if (defaultSet == null) {
			return null;
		}
		return loadUserSet(type, formId, formDataSourceId, menuItemId, (String) defaultSet[0], (String) defaultSet[1]);
	}

	@Override
	public void deleteUserSet(String type, String formId, String formDataSourceId, String menuItemId, String userId,
			String name) {
		DatabaseHelper.ensureSchema(UserSetFormDAOImpl.class);
		DravedorSession.ttsbegin();
		DAOHelper.sqlExecuteUpdate("delete from sys_usersetform" + KEY_WHERE + " and userid=? and setname=?",
				keyParams(type, formId, formDataSourceId, menuItemId, userId, name));
		// 指向该设置的默认设置一并取消
		DAOHelper.sqlExecuteUpdate("delete from sys_usersetformdefault" + KEY_WHERE + " and ownerid=? and setname=?",
				keyParams(type, formId, formDataSourceId, menuItemId, userId, name));
		DravedorSession.ttscommit();
	}

	@Override
	public String loadUserDataSet(String userId, String dataSetId) {
		String content = loadUserSet(DATASET_TYPE, "", "", "", userId, dataSetId);
		if (content == null) {
			content = loadUserSet(DATASET_TYPE, "", "", "", DEFAULT_USER, dataSetId);
		}
		return content;
	}

	@Override
	public String loadUserDataSetSetting(String userId) {
		DatabaseHelper.ensureSchema(UserSetFormDAOImpl.class);
		List<Object> rows = DAOHelper.sqlQueryToList("select setname, content from sys_usersetform" + KEY_WHERE
				+ " and userid=? order by setname", keyParams(DATASET_TYPE, "", "", "", userId));
		JSONObject dataSetSetting = new JSONObject(true);
		for (Object row : rows) {
			List<?> columns = (List<?>) row;
			dataSetSetting.put((String) columns.get(0), columns.get(1));
		}
		return dataSetSetting.toJSONString();
	}

	/**
	 * 查找用户的默认设置
	 *
	 * @return [所有者用户, 设置名称]，没有默认设置时为null
	 */
	private Object[] findDefault(String type, String formId, String formDataSourceId, String menuItemId, String userId) {
		DatabaseHelper.ensureSchema(UserSetFormDAOImpl.class);
		List<Object> rows = DAOHelper.sqlQueryToList("select ownerid, setname from sys_usersetformdefault" + KEY_WHERE
				+ " and userid=?", keyParams(type, formId, formDataSourceId, menuItemId, userId));
		return rows.isEmpty() ? null : ((List<?>) rows.get(0)).toArray();
	}

	/**
	 * 设置列表，每项格式为"所有者用户 设置名称"
	 */
	private static List<String> toSetNames(List<Object> rows) {
		List<String> setNames = new ArrayList<String>();
		for (Object row : rows) {
			List<?> columns = (List<?>) row;
			setNames.add(columns.get(0) + " " + columns.get(1));
		}
		return setNames;
	}

	/**
	 * 键值参数，null按空字符串保存
	 */
	private static Object[] keyParams(Object... values) {
		Object[] params = new Object[values.length];
		for (int i = 0; i < values.length; i++) {
			params[i] = values[i] == null ? "" : values[i];
		}
		return params;
	}

}
