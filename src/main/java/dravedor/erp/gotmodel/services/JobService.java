package dravedor.erp.gotmodel.services;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * Job服务：列出、说明、执行层与方案的Job，执行动态Job代码
 * </p>
 */
public interface JobService {

	/**
	 * Job列表（按名称排序）：jobName、jobDescription
	 */
	List<Map<String, String>> jobs();

	/**
	 * Job说明：jobDescription、paramDescription、returnDescription、paramClipboard、paramType、returnType
	 */
	Map<String, Object> jobDeclaration(String jobName);

	/**
	 * 执行Job
	 */
	Object execute(String jobName, String argType, Object argValue);

	/**
	 * 编译并执行动态Job代码的无参execute()
	 */
	Object executeDynamicJob(String jobCode);
}
