package dravedor.erp.gotmodel.services;

import dravedor.erp.gotmodel.userset.global.UserGlobalSetEntity;

import java.util.List;

/**
 * 用户设置服务接口，5个设置类型分别为：Design、Query、Export、Analysis、DataSet
 */
public interface UserSettingService {

	boolean saveUserProperties(String userId, UserGlobalSetEntity properties);

	UserGlobalSetEntity loadUserProperties(String userId);

	List<String> getAllFormDesigns(String queryKeyword);

	List<String> getUserFormDesignsWithDefault(String queryKeyword, String userId);

	List<String> getUserFormDesigns(String queryKeyword,String userId);

	String setUserDefaultFormDesign(String queryKeyword, String userId,String ownerId, String designName);

	void unsetUserDefaultFormDesign(String queryKeyword, String userId);

	boolean saveUserFormDesign(String queryKeyword,String userId,String formDesignName, String formDesignContent,boolean setDefault);

	String loadUserFormDesign(String queryKeyword, String userId,String formDesignName);

	String loadUserDefaultFormDesign(String queryKeyword, String userId);

	void deleteUserFormDesign(String queryKeyword, String userId,String formDesignName);

	boolean saveUserFormQuery(String queryKeyword,String userId,String formQueryName, String formQueryParam,boolean setDefault);

	String loadUserDefaultFormQuery(String queryKeyword, String userId);

	List<String> getUserFormQueriesWithDefault(String queryKeyword, String userId);

	List<String> getAllFormQueries(String queryKeyword);

	List<String> getUserFormQueries(String queryKeyword, String userId);

	String setUserDefaultFormQuery(String queryKeyword, String userId,String ownerId, String formObjectName);

	void unsetUserDefaultFormQuery(String queryKeyword, String userId);

	String loadUserFormQuery(String queryKeyword, String userId, String formQueryName);

	void deleteUserFormQuery(String queryKeyword,String userId,String formQueryName);

	List<String> getAllFormExports(String queryKeyword);

	List<String> getUserFormExportsWithDefault(String queryKeyword,String userId);

	List<String> getUserFormExports(String queryKeyword, String formExportUserId);

	String setUserDefaultFormExport(String queryKeyword, String userId,String ownerId, String formObjectName);

	void unsetUserDefaultFormExport(String queryKeyword, String userId);

	boolean saveUserFormExport(String queryKeyword,String userId, String formObjectName, String formObject,boolean setDefault);

	String loadUserFormExport(String queryKeyword, String userId,String formObjectName);

	String loadUserDefaultFormExport(String queryKeyword, String userId);

	void deleteUserFormExport(String queryKeyword, String userId,String formObjectName);

	List<String> getAllFormAnalysises(String queryKeyword);

	List<String> getUserFormAnalysisesWithDefault(String queryKeyword, String userId);

	List<String> getUserFormAnalysises(String queryKeyword,String formAnalysisUserId);

	String setUserDefaultFormAnalysis(String queryKeyword,String userId,String ownerId, String formObjectName);

	void unsetUserDefaultFormAnalysis(String queryKeyword, String userId);

	boolean saveUserFormAnalysis(String queryKeyword, String userId, String formObjectName, String formObject,boolean setDefault);

	String loadUserFormAnalysis(String queryKeyword,String userId, String formObjectName);

	String loadUserDefaultFormAnalysis(String queryKeyword, String userId);

	void deleteUserFormAnalysis(String queryKeyword, String userId,String formObjectName);

	boolean saveUserDateSet(String userId, String dataSetId, String dataSet);

	String loadUserDataSet2(String userId, String dataSetId);

	String loadUserDataSet(String userId, String dataSetId);

	List<String> getUserDataSet(String userId);

	void deleteUserDataSet(String userId, String dataSetId);

	String loadUserDataSetSetting();
}
