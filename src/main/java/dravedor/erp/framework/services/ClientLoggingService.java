package dravedor.erp.framework.services;

import com.alibaba.fastjson.JSONArray;

/**
 * 客户端日志记录服务
 */
public interface ClientLoggingService {

	/**
	 * 客户端用户行为日志
	 */
	void clientBehavior(JSONArray behaviorLogs);

	/**
	 * 客户端异常日志
	 */
	void clientException(JSONArray exceptionLogs);

	/**
	 * 客户端网络通信日志
	 */
	void clientNetworkRequest(JSONArray networkRequestLogs);

	/**
	 * 客户端页面加载性能日志
	 */
	void clientPerformanceTiming(JSONArray performanceTimingLogs);

	/**
	 * 客户端内存使用日志
	 */
	void clientPerformanceMemory(JSONArray performanceMemoryLogs);

	/**
	 * 客户端XHR请求性能日志
	 */
	void clientPerformanceXmlHttpRequest(JSONArray performanceXmlHttpRequestLogs);
}
