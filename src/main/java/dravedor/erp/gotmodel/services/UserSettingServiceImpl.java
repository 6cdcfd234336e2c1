/*
 * Stores and retrieves each user's saved settings, grouped by a category string (Design, Query,
 * Export, Analysis, DataSet), by passing every request to one shared UserSetFormDAO. The
 * form-scoped methods take a query keyword and split it into form id, data source id and menu item
 * id with the three parse methods. They then pass those parts, the category and the caller's
 * arguments to the matching DAO call. Most DataSet methods pass empty strings for the three key
 * parts instead. Global user properties skip the DAO and go through static methods on
 * UserGlobalSetEntity.
 */
package dravedor.erp.gotmodel.services;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.gotmodel.userset.form.UserSetFormDAO;
import dravedor.erp.gotmodel.userset.global.UserGlobalSetEntity;

import java.util.List;

/**
 * 用户设置服务接口实现类，5个设置类型分别为：
 * Design、Query、Export、Analysis、DataSet
 */

public class UserSettingServiceImpl implements UserSettingService{

	/**
	 * Static, so the first lookup made by any instance is reused by every instance; it is filled
	 * only inside getUserSetFormDAO, so read it through that method rather than directly.
	 */
	private static UserSetFormDAO userSetFormDao;
	/**
	 * Category strings sent as the first DAO argument; they keep the five kinds of setting apart
	 * on one storage path, so changing a value changes the key used by every call of that kind.
	 */
	private class Type
	{
		public final static String designType="Design";
		public final static String queryType="Query";
		public final static String exportType="Export";
		public final static String analysisType="Analysis";
		public final static String dataSetType="DataSet";

	};
	/* (非 Javadoc)
	 * <p>标题: saveUserProperties</p>
	 * <p>描述: 保存用户参数</p>
	 * @param userId
	 * @param properties
	 * @return
	 * @see dravedor.erp.gotmodel.services.UserSettingService#saveUserProperties(java.lang.String, dravedor.erp.gotmodel.userset.global.UserGlobalSetEntity)
	 */
	@Override
	public boolean saveUserProperties(String userId, UserGlobalSetEntity properties) {

		// Goes straight to a static helper on the entity; UserSetFormDAO is not involved in global
		// properties.
		return UserGlobalSetEntity.storeUserProperties(userId, properties);
	}

	/* (非 Javadoc)
	 * <p>标题: loadUserProperties</p>
	 * <p>描述: 读取用户属性</p>
	 * @param userId
	 * @return
	 * @see dravedor.erp.gotmodel.services.UserSettingService#loadUserProperties(java.lang.String)
	 */
	@Override
	public UserGlobalSetEntity loadUserProperties(String userId) {

		// Read counterpart of saveUserProperties, also handled entirely by UserGlobalSetEntity.
		return UserGlobalSetEntity.readUserProperties(userId);
	}



	/**
	 * 从formId查询关键字中,解析出formId
	 * 查询关键字格式为[formId]+"_"+[formDataSourceId]+"&"或"."+[menuItemId]
	 * @param keyword
	 * @return
	 */
	private String parseFormId(String keyword)
	{
		// Example: "F01_DS2&M7" is cut at '&' to "F01_DS2", then at the first '_' to "F01";
		// "F01.M7" gives "F01". A null keyword, or one with neither '&' nor '.', makes substring
		// fail, and the catch turns that into a WARN ERPException naming the key.
		try
		{
			String tmp=null;
			// '&' wins whenever present, so any '.' before the '&' stays in the prefix and is not
			// treated as a separator.
			if(keyword.contains("&"))
			{
				tmp = keyword.substring(0, keyword.indexOf('&'));//排除menuItemId
			}else
			{
				tmp = keyword.substring(0, keyword.indexOf('.'));//排除设置类保存名称
			}

			// Only the first '_' splits, so "A_B_C&M" gives form id "A" here and data source id
			// "B_C" in parseFormDataSourceId.
			int index = tmp.indexOf('_');
			if(index==-1)
				return tmp;
			else
				return tmp.substring(0, index);
		}catch(Exception e)
		{
			throw new ERPException(ERPExceptionType.WARN,"解析formId出错，key="+keyword);
		}
	}
	/**
	 * 从formId查询关键字中,解析出formDataSourceId
	 * 查询关键字格式为[formId]+"_"+[formDataSourceId]+"&"或"."+[menuItemId]
	 * @param keyword
	 * @return
	 */
	private String parseFormDataSourceId(String keyword)
	{
		// Takes the same prefix as parseFormId and keeps what follows the first '_': "F01_DS2&M7"
		// gives "DS2", while "F01&M7" has no '_' and gives "".
		try
		{
			String tmp=null;
			if(keyword.contains("&"))
			{
				tmp = keyword.substring(0, keyword.indexOf('&'));//排除menuItemId
			}else
			{
				tmp = keyword.substring(0, keyword.indexOf('.'));//排除设置类保存名称
			}
			int index = tmp.indexOf('_');
			// Returning "" instead of null keeps the DAO argument non-null; it is the same empty
			// string the DataSet methods pass.
			if(index==-1)
				return "";
			else
				return tmp.substring(index+1);
		}catch(Exception e)
		{
			throw new ERPException(ERPExceptionType.WARN,"解析formDataSourceId出错，key="+keyword);
		}

	}
	/**
	 * 从formId查询关键字中,解析出menuItemId
	 * 查询关键字格式为[formId]+"_"+[formDataSourceId]+"&"或"."+[menuItemId]
	 * @param keyword
	 * @return
	 */
	private String parseMenuItemId(String keyword)
	{
		// Returns everything after the first '&', or otherwise after the first '.': "F01_DS2&M7"
		// gives "M7". With neither separator, indexOf returns -1 and substring(0) returns the
		// whole keyword without throwing; only a null keyword reaches the catch here.
		try
		{
			if(keyword.contains("&"))
			{
				return keyword.substring(keyword.indexOf('&')+1);
			}else
			{
				return keyword.substring(keyword.indexOf('.')+1);
			}
		}catch(Exception e)
		{
			throw new ERPException(ERPExceptionType.WARN,"解析menuItemId出错，key="+keyword);
		}
	}

	/**
	 * @return the userSetFormDao
	 */
	private UserSetFormDAO getUserSetFormDAO() {
		// The lookup happens on first use rather than at construction, so ObjectContainer must be
		// able to supply UserSetFormDAO by the time the first service method runs.
		if(userSetFormDao==null)
			userSetFormDao = ObjectContainer.getInstance(UserSetFormDAO.class);
		return userSetFormDao;
	}

	//formDesign相关类实现
	/* (非 Javadoc)
	 * <p>标题: getAllFormDesigns</p>
	 * <p>描述: 获取指定formId和menuItemId的所有设置名称</p>
	 * @param queryKeyword
	 * @return
	 * @see dravedor.erp.gotmodel.services.UserSettingService#getAllFormDesigns(java.lang.String)
	 */
	@Override
	public List<String> getAllFormDesigns(String queryKeyword) {

		// Java evaluates the DAO target first and then the arguments left to right, so a malformed
		// keyword fails in parseFormId before the DAO method is entered. The list is the DAO
		// result for all users, since no userId is passed.
		return getUserSetFormDAO().getAllUserSet(Type.designType,parseFormId(queryKeyword), parseFormDataSourceId(queryKeyword), parseMenuItemId(queryKeyword));
	}

	@Override
	public List<String> getUserFormDesignsWithDefault(String queryKeyword, String userId) {
		// Same key parts as getAllFormDesigns plus the userId, sent to the DAO's WithDefault
		// listing; which entries that adds is decided by the DAO.
		return getUserSetFormDAO().getAllUserSetWithDefault(Type.designType,parseFormId(queryKeyword), parseFormDataSourceId(queryKeyword), parseMenuItemId(queryKeyword), userId);
	}
	/* (非 Javadoc)
	 * <p>标题: getUserFormDesigns</p>
	 * <p>描述: 获取指定formId和menuItemId中,指定用户的所有设置名称</p>
	 * @param queryKeyword
	 * @param userId
	 * @return
	 * @see dravedor.erp.gotmodel.services.UserSettingService#getUserFormDesigns(java.lang.String, java.lang.String)
	 */
	@Override
	public List<String> getUserFormDesigns(String queryKeyword,String userId) {

		// Unlike getAllFormDesigns, restricts the DAO listing to one userId.
		return getUserSetFormDAO().getUserSet(Type.designType,parseFormId(queryKeyword), parseFormDataSourceId(queryKeyword), parseMenuItemId(queryKeyword), userId);
	}
	/* (非 Javadoc)
	 * <p>标题: setUserDefaultFormDesign</p>
	 * <p>描述: 设置默认的格式设置</p>
	 * @param queryKeyword
	 * @param userId
	 * @param ownerId
	 * @param designName
	 * @return
	 * @see dravedor.erp.gotmodel.services.UserSettingService#setUserDefaultFormDesign(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public String setUserDefaultFormDesign(String queryKeyword, String userId,String ownerId, String designName) {

		// Both userId and ownerId are forwarded, in that order, with the setting name; the
		// returned String is the DAO's result, passed back unchanged.
		return getUserSetFormDAO().setDefaultUserSet(Type.designType,parseFormId(queryKeyword), parseFormDataSourceId(queryKeyword), parseMenuItemId(queryKeyword),
				userId, ownerId, designName);
	}
	/* (非 Javadoc)
	 * <p>标题: unsetUserDefaultFormDesign</p>
	 * <p>描述: 取消默认的格式设置</p>
	 * @param queryKeyword
	 * @param userId
	 * @see dravedor.erp.gotmodel.services.UserSettingService#unsetUserDefaultFormDesign(java.lang.String, java.lang.String)
	 */
	@Override
	public void unsetUserDefaultFormDesign(String queryKeyword, String userId){

		// Takes no setting name; the DAO is told only the category, key parts and userId whose
		// default to clear.
		getUserSetFormDAO().unsetDefaultUserSet(Type.designType, parseFormId(queryKeyword), parseFormDataSourceId(queryKeyword), parseMenuItemId(queryKeyword), userId);
	}
	/* (非 Javadoc)
	 * <p>标题: saveUserFormDesign</p>
	 * <p>描述: 保存用户设置于指定的formId/menuItemId</p>
	 * @param queryKeyword
	 * @param userId
	 * @param formDesignName
	 * @param formDesignContent
	 * @param setDefault
	 * @return
	 * @see dravedor.erp.gotmodel.services.UserSettingService#saveUserFormDesign(java.lang.String, java.lang.String, java.lang.String, java.lang.String, boolean)
	 */
	@Override
	public boolean saveUserFormDesign(String queryKeyword,String userId,String formDesignName, String formDesignContent,boolean setDefault) {

		// setDefault is forwarded as-is; saving does not call setUserDefaultFormDesign, so any
		// default marking on save happens inside the DAO.
		return getUserSetFormDAO().saveUserSet(Type.designType, parseFormId(queryKeyword), parseFormDataSourceId(queryKeyword), parseMenuItemId(queryKeyword),
				userId, formDesignName, formDesignContent, setDefault);

	}

	/* (非 Javadoc)
	 * <p>标题: loadUserFormDesign</p>
	 * <p>描述: 加载指定设置名称的某用户的设置参数</p>
	 * @param queryKeyword
	 * @param userId
	 * @param formDesignName
	 * @return
	 * @see dravedor.erp.gotmodel.services.UserSettingService#loadUserFormDesign(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public String loadUserFormDesign(String queryKeyword, String userId,String formDesignName) {

		// Returns the stored content string for one named setting as the DAO gives it.
		return getUserSetFormDAO().loadUserSet(Type.designType, parseFormId(queryKeyword), parseFormDataSourceId(queryKeyword), parseMenuItemId(queryKeyword),
				userId, formDesignName);
	}

	/* (非 Javadoc)
	 * <p>标题: loadUserDefaultFormDesign</p>
	 * <p>描述: 加载某用户的默认设置参数</p>
	 * @param queryKeyword
	 * @param userId
	 * @return
	 * @see dravedor.erp.gotmodel.services.UserSettingService#loadUserDefaultFormDesign(java.lang.String, java.lang.String)
	 */
	@Override
	public String loadUserDefaultFormDesign(String queryKeyword, String userId) {

		// No setting name is passed; which saved entry counts as the default is resolved by the
		// DAO from the category, key parts and userId.
		return getUserSetFormDAO().loadUserSetDefault(Type.designType, parseFormId(queryKeyword), parseFormDataSourceId(queryKeyword), parseMenuItemId(queryKeyword), userId);

	}
	/* (非 Javadoc)
	 * <p>标题: deleteUserFormDesign</p>
	 * <p>描述: 删除指定设置名称的某用户的设置参数</p>
	 * @param queryKeyword
	 * @param userId
	 * @param formDesignName
	 * @see dravedor.erp.gotmodel.services.UserSettingService#deleteUserFormDesign(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void deleteUserFormDesign(String queryKeyword, String userId,String formDesignName) {
		// Removes one named setting of this user under the parsed key parts.
		getUserSetFormDAO().deleteUserSet(Type.designType, parseFormId(queryKeyword), parseFormDataSourceId(queryKeyword), parseMenuItemId(queryKeyword), userId, formDesignName);
	}
	/**
	 * 保存用户的查询设置
	 * @param formQueryName 查询设置名称
	 * @param formQueryParam xml序列化的查询设置对象参数
	 * @return 成功保存返回ture
	 */
	@Override
	public boolean saveUserFormQuery(String queryKeyword,String userId,String formQueryName, String formQueryParam,boolean setDefault) {
		// The Query methods mirror the Design ones call for call, with Type.queryType in place of
		// Type.designType; keyword parsing and its errors are identical.
		return getUserSetFormDAO().saveUserSet(Type.queryType, parseFormId(queryKeyword), parseFormDataSourceId(queryKeyword), parseMenuItemId(queryKeyword),
				userId, formQueryName, formQueryParam, setDefault);
	}
	
	/**
	 * 加载用户默认查询设置
	 * @param queryKeyword
	 * @param userId 用户ID
	 * @return xml序列化的查询设置对象参数
	 */
	@Override
	public String loadUserDefaultFormQuery(String queryKeyword, String userId) {
		// Default lookup for queries, same DAO path as loadUserDefaultFormDesign.
		return getUserSetFormDAO().loadUserSetDefault(Type.queryType, parseFormId(queryKeyword), parseFormDataSourceId(queryKeyword), parseMenuItemId(queryKeyword), userId);
	}
	/**
	 * 指定userId获取所有保存的formQueryName列表
	 * @param queryKeyword
	 * @param userId
	 * @return
	 */
	@Override
	public List<String> getUserFormQueriesWithDefault(String queryKeyword, String userId) {

		// WithDefault listing for queries, scoped by userId like the Design version.
		return getUserSetFormDAO().getAllUserSetWithDefault(Type.queryType,parseFormId(queryKeyword), parseFormDataSourceId(queryKeyword), parseMenuItemId(queryKeyword), userId);
	}
	@Override
	public List<String> getAllFormQueries(String queryKeyword) {
		// Lists every user's saved queries for the keyword, with no userId filter.
		return getUserSetFormDAO().getAllUserSet(Type.queryType, parseFormId(queryKeyword), parseFormDataSourceId(queryKeyword), parseMenuItemId(queryKeyword));
	}
	/* (非 Javadoc)
	 * <p>标题: getUserFormQueries</p>
	 * <p>描述: </p>
	 * @param queryKeyword
	 * @param userId
	 * @return
	 * @see dravedor.erp.gotmodel.services.UserSettingService#getUserFormQueries(java.lang.String, java.lang.String)
	 */
	@Override
	public List<String> getUserFormQueries(String queryKeyword, String userId) {
		// Lists only this user's saved queries.
		return getUserSetFormDAO().getUserSet(Type.queryType, parseFormId(queryKeyword), parseFormDataSourceId(queryKeyword), parseMenuItemId(queryKeyword), userId);
	}
	/* (非 Javadoc)
	 * <p>标题: setUserDefaultFormQuery</p>
	 * <p>描述: </p>
	 * @param queryKeyword
	 * @param userId
	 * @param ownerId
	 * @param formObjectName
	 * @return
	 * @see dravedor.erp.gotmodel.services.UserSettingService#setUserDefaultFormQuery(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public String setUserDefaultFormQuery(String queryKeyword, String userId,String ownerId, String formObjectName) {
		// Same forwarding of userId, ownerId and name as setUserDefaultFormDesign, under the query
		// category.
		return getUserSetFormDAO().setDefaultUserSet(Type.queryType, parseFormId(queryKeyword), parseFormDataSourceId(queryKeyword), parseMenuItemId(queryKeyword), userId, ownerId, formObjectName);
	}
	/* (非 Javadoc)
	 * <p>标题: unsetUserDefaultFormQuery</p>
	 * <p>描述: </p>
	 * @param queryKeyword
	 * @param userId
	 * @see dravedor.erp.gotmodel.services.UserSettingService#unsetUserDefaultFormQuery(java.lang.String, java.lang.String)
	 */
	@Override
	public void unsetUserDefaultFormQuery(String queryKeyword, String userId) {
		// Clears the query default for this user and key.
		getUserSetFormDAO().unsetDefaultUserSet(Type.queryType, parseFormId(queryKeyword), parseFormDataSourceId(queryKeyword), parseMenuItemId(queryKeyword), userId);
	}
	/**
	 * 加载用户的查询设置
	 * @param formQueryName 查询设置名称
	 * @return xml序列化的查询设置对象参数
	 */
	@Override
	public String loadUserFormQuery(String queryKeyword, String userId,
			String formQueryName) {
		// Returns the serialized query content for the named setting.
		return getUserSetFormDAO().loadUserSet(Type.queryType, parseFormId(queryKeyword), parseFormDataSourceId(queryKeyword), parseMenuItemId(queryKeyword), userId, formQueryName);

	}
	/**
	 * 删除指定的用户查询条件设置对象
	 * @param formQueryName 查询条件对象名称
	 */
	@Override
	public void deleteUserFormQuery(String queryKeyword,String userId,String formQueryName) {
		// Deletes one named query setting.
		getUserSetFormDAO().deleteUserSet(Type.queryType, parseFormId(queryKeyword), parseFormDataSourceId(queryKeyword), parseMenuItemId(queryKeyword), userId, formQueryName);
	}
	
	//formExport相关类实现
	@Override
	public List<String> getAllFormExports(String queryKeyword) {
		// The Export methods repeat the same pattern with Type.exportType.
		return getUserSetFormDAO().getAllUserSet(Type.exportType,parseFormId(queryKeyword), parseFormDataSourceId(queryKeyword), parseMenuItemId(queryKeyword));

	}

	@Override
	public List<String> getUserFormExportsWithDefault(String queryKeyword,String userId) {
		// WithDefault listing for exports, scoped by userId.
		return getUserSetFormDAO().getAllUserSetWithDefault(Type.exportType,parseFormId(queryKeyword), parseFormDataSourceId(queryKeyword), parseMenuItemId(queryKeyword), userId);
	}

	@Override
	public List<String> getUserFormExports(String queryKeyword,
			String formExportUserId) {
		// formExportUserId is passed in the userId position of getUserSet.
		return getUserSetFormDAO().getUserSet(Type.exportType,parseFormId(queryKeyword), parseFormDataSourceId(queryKeyword), parseMenuItemId(queryKeyword), formExportUserId);

	}

	@Override
	public String setUserDefaultFormExport(String queryKeyword, String userId,String ownerId,
			String formObjectName) {
		// Sets the export default with userId, ownerId and name.
		return getUserSetFormDAO().setDefaultUserSet(Type.exportType,parseFormId(queryKeyword), parseFormDataSourceId(queryKeyword), parseMenuItemId(queryKeyword),
				userId, ownerId, formObjectName);
	}

	@Override
	public void unsetUserDefaultFormExport(String queryKeyword, String userId) {
		// Clears the export default for this user and key.
		getUserSetFormDAO().unsetDefaultUserSet(Type.exportType, parseFormId(queryKeyword), parseFormDataSourceId(queryKeyword), parseMenuItemId(queryKeyword), userId);

	}

	@Override
	public boolean saveUserFormExport(String queryKeyword,String userId,
			String formObjectName, String formObject,boolean setDefault) {
		// Saves export content, with setDefault passed through to the DAO.
		return getUserSetFormDAO().saveUserSet(Type.exportType,parseFormId(queryKeyword), parseFormDataSourceId(queryKeyword), parseMenuItemId(queryKeyword),
				userId, formObjectName, formObject, setDefault);

	}

	@Override
	public String loadUserFormExport(String queryKeyword, String userId,String formObjectName) {

		// Loads one named export setting.
		return getUserSetFormDAO().loadUserSet(Type.exportType,parseFormId(queryKeyword), parseFormDataSourceId(queryKeyword), parseMenuItemId(queryKeyword), userId, formObjectName);
	}

	@Override
	public String loadUserDefaultFormExport(String queryKeyword, String userId) {

		// Loads the export default for this user.
		return getUserSetFormDAO().loadUserSetDefault(Type.exportType, parseFormId(queryKeyword), parseFormDataSourceId(queryKeyword), parseMenuItemId(queryKeyword), userId);

	}

	@Override
	public void deleteUserFormExport(String queryKeyword, String userId,String formObjectName) {

		// Deletes one named export setting.
		getUserSetFormDAO().deleteUserSet(Type.exportType, parseFormId(queryKeyword), parseFormDataSourceId(queryKeyword), parseMenuItemId(queryKeyword), userId, formObjectName);
	}

	//formAnalysis
		@Override
		public List<String> getAllFormAnalysises(String queryKeyword) {
			// The Analysis methods repeat the pattern with Type.analysisType.
			return getUserSetFormDAO().getAllUserSet(Type.analysisType,parseFormId(queryKeyword), parseFormDataSourceId(queryKeyword), parseMenuItemId(queryKeyword));

		}
		@Override
		public List<String> getUserFormAnalysisesWithDefault(String queryKeyword,
				String userId) {
			// WithDefault listing for analyses.
			return getUserSetFormDAO().getAllUserSetWithDefault(Type.analysisType,parseFormId(queryKeyword), parseFormDataSourceId(queryKeyword), parseMenuItemId(queryKeyword), userId);
		}

		@Override
		public List<String> getUserFormAnalysises(String queryKeyword,String formAnalysisUserId) {
			// formAnalysisUserId is passed in the userId position of getUserSet.
			return getUserSetFormDAO().getUserSet(Type.analysisType,parseFormId(queryKeyword), parseFormDataSourceId(queryKeyword), parseMenuItemId(queryKeyword), formAnalysisUserId);
		}

		@Override
		public String setUserDefaultFormAnalysis(String queryKeyword,String userId,String ownerId, String formObjectName) {
			// Sets the analysis default with userId, ownerId and name.
			return getUserSetFormDAO().setDefaultUserSet(Type.analysisType,parseFormId(queryKeyword), parseFormDataSourceId(queryKeyword), parseMenuItemId(queryKeyword),
					userId, ownerId, formObjectName);
		}

		@Override
		public void unsetUserDefaultFormAnalysis(String queryKeyword, String userId) {
			// Clears the analysis default for this user.
			getUserSetFormDAO().unsetDefaultUserSet(Type.analysisType, parseFormId(queryKeyword), parseFormDataSourceId(queryKeyword), parseMenuItemId(queryKeyword), userId);
		}

		@Override
		public boolean saveUserFormAnalysis(String queryKeyword, String userId,
				String formObjectName, String formObject,boolean setDefault) {
			// Saves analysis content with setDefault forwarded.
			return getUserSetFormDAO().saveUserSet(Type.analysisType,parseFormId(queryKeyword), parseFormDataSourceId(queryKeyword), parseMenuItemId(queryKeyword),
					userId, formObjectName, formObject, setDefault);
		}

		@Override
		public String loadUserFormAnalysis(String queryKeyword,String userId, String formObjectName) {
			// Loads one named analysis setting.
			return getUserSetFormDAO().loadUserSet(Type.analysisType,parseFormId(queryKeyword), parseFormDataSourceId(queryKeyword), parseMenuItemId(queryKeyword), userId, formObjectName);
		}

		@Override
		public String loadUserDefaultFormAnalysis(String queryKeyword, String userId) {
			// Loads the analysis default for this user.
			return getUserSetFormDAO().loadUserSetDefault(Type.analysisType, parseFormId(queryKeyword), parseFormDataSourceId(queryKeyword), parseMenuItemId(queryKeyword), userId);
		}

		@Override
		public void deleteUserFormAnalysis(String queryKeyword, String userId,String formObjectName) {
			// Deletes one named analysis setting.
			getUserSetFormDAO().deleteUserSet(Type.analysisType, parseFormId(queryKeyword), parseFormDataSourceId(queryKeyword), parseMenuItemId(queryKeyword), userId, formObjectName);

		}

		//user DataSet相关实现
		@Override
		public boolean saveUserDateSet(String userId, String dataSetId, String dataSet) {
			// Data sets are not tied to a form: all three key parts are "", dataSetId is the
			// setting name, and setDefault is always false.
			return getUserSetFormDAO().saveUserSet(Type.dataSetType, "", "", "", userId, dataSetId, dataSet, false);
		}
		/* (非 Javadoc)
		 * <p>标题: loadUserDataSet2</p>
		 * <p>描述: </p>
		 * @param userId
		 * @param dataSetId
		 * @return
		 * @see dravedor.erp.gotmodel.services.UserSettingService#loadUserDataSet2(java.lang.String, java.lang.String)
		 */
		@Override
		public String loadUserDataSet2(String userId, String dataSetId) {
			// Uses a separate DAO method that takes only userId and dataSetId, unlike
			// loadUserDataSet below, which goes through the generic loadUserSet with the category
			// and empty keys.
			return getUserSetFormDAO().loadUserDataSet(userId, dataSetId);
		}
		@Override
		public String loadUserDataSet(String userId, String dataSetId) {
			// Generic load with the DataSet category and empty key parts, matching how
			// saveUserDateSet stores entries.
			return getUserSetFormDAO().loadUserSet(Type.dataSetType, "", "", "", userId, dataSetId);
		}
		@Override
		public List<String> getUserDataSet(String userId) {
			// Lists this user's data sets through the same WithDefault DAO call the form families
			// use, with empty key parts.
			return getUserSetFormDAO().getAllUserSetWithDefault(Type.dataSetType, "", "", "", userId);
		}

		@Override
		public void deleteUserDataSet(String userId, String dataSetId) {
			// Deletes by dataSetId under the DataSet category and empty keys.
			getUserSetFormDAO().deleteUserSet(Type.dataSetType, "", "", "", userId, dataSetId);
		}

		//加载用户的dataSetSetting设置
		@Override
		public String loadUserDataSetSetting() {
			// Unlike the other methods here, it takes the user from the current UserSession
			// instead of a parameter, so a current session must exist when it is called.
			String userId = UserSession.current().getUserId();
			return getUserSetFormDAO().loadUserDataSetSetting(userId);
		}
}
