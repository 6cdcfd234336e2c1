package dravedor.erp.gotmodel.query;

import dravedor.erp.gotmodel.sqlquery.QueryConditionMethodManager;

/**
 * 管理自定义条件方法（容器中注册为QueryWhereMethod的实现类），按方法名调用并返回条件值。
 * 扫描与调用由sqlquery.QueryConditionMethodManager完成
 */
public class QueryWhereMethodManager {

	private static QueryWhereMethodManager instance;

	private final QueryConditionMethodManager methodManager;

	private QueryWhereMethodManager() {
		methodManager = new QueryConditionMethodManager(QueryWhereMethod.class);
	}

	/**获取QueryWhereMethodManager管理对象*/
	public synchronized static QueryWhereMethodManager getInstance() {
		if (instance == null) {
			instance = new QueryWhereMethodManager();
		}
		return instance;
	}

	/**调用指定的条件方法，并返回条件值**/
	public String invoke(String methodName, String[] methodParams) {
		return methodManager.invokeConditionMethod(methodName, methodParams);
	}
}
