package dravedor.erp.gotmodel.services;

import dravedor.erp.gotmodel.core.Relation1N;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupArg;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupResult;
import dravedor.erp.gotmodel.form.load.FormWholeObject;
import dravedor.erp.gotmodel.form.remote.CommandArg;

import java.util.List;
import java.util.Map;

/**
 * GOT模型服务：模型元数据、Form装载、lookup与报表调用
 */
public interface GOTService {

	byte[] getGOT();

	byte[] reInitGOT(boolean resetHibernate);

	List<String> getInitSolutions();

	void reInitSolution(String solutionName);

	boolean reInitForm(String formId);

	List<Relation1N> getAllRelations();

	String getClientDevConfigure();

	String getFormByName(String formName);

	FormWholeObject loadFormWhole(String menuItemId, String formId, String userId, String md5Standard, String md5PrefetchCommandResult, String md5UserSet, Map<String, String> mapMd5Authority);

	dravedor.erp.gotmodel.form.load.dataset.FormWholeObject loadDataSetFormWhole(String dataSetName, String userId, String md5Standard, String md5PrefetchCommandResult);

	FormDataSourceGroupResult doLookup(String fieldName, String filterFieldName, String baseFilter, Object queryObject, boolean dataPaging, int startIndex, int pageSize, boolean fromFirst);

	String callReport(String strCondition, CommandArg arg);

	FormDataSourceGroupResult doLookupRecordRestore(FormDataSourceGroupArg arg);

	String getMainMenu(String solutionName);

	Map<String, Object> loadSolutionWhole(String solutionName);
}
