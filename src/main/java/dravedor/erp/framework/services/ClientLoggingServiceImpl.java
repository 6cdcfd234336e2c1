/*
 * Receives batches of client-side log entries as JSON arrays, one public method per kind: user
 * behavior, exceptions, network requests, page timing, memory and XHR timing. Each entry becomes
 * one pipe-separated text line plus one call into the static Log helpers. Every public method
 * follows the same path: return on a null or empty array; then, for each entry, build a line that
 * starts with the server stat id, write it to a named logger category, and call the matching
 * private save method. Behavior entries are also enriched with form, table and form item metadata
 * looked up through GOTManager. Each entry runs in its own try block, so a failing entry is
 * reported at debug level and the loop moves on to the next one.
 */
package dravedor.erp.framework.services;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServerStat;
import dravedor.erp.framework.logging.Log;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.logging.utils.DateTimeUtils;
import dravedor.erp.framework.logging.utils.OperationUtils;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

/**
 * The public methods are independent of one another and only read their JSON input, and the class
 * keeps no state besides the static logger, so they can be called in any order.
 */
public class ClientLoggingServiceImpl implements ClientLoggingService {

	/**
	 * Logger for this class itself, used only to report entries that fail; the client log lines go
	 * to separate category names obtained inside each method.
	 */
	private static Logger log = Logger.getLogger(ClientLoggingServiceImpl.class);

	/**
	 * 客户端用户行为日志，记录用户在客户端界面上触发的行为日志。
	 */
	@Override
	public void clientBehavior(JSONArray behaviorLogs) {
		// A null or empty batch is a no-op, so callers may pass whatever the client sent without
		// checking it first.
		if (behaviorLogs == null || behaviorLogs.isEmpty()) {
			return;
		}
		for (int i = 0; i < behaviorLogs.size(); i++) {
			// The try sits inside the loop, so one entry that throws (an unknown form or an
			// unparsable time, for example) is dropped while later entries are still processed.
			try {
				JSONObject behaviorLog = (JSONObject) behaviorLogs.getJSONObject(i);
				StringBuilder logMessageBuilder = new StringBuilder();
				// Fields are joined with "|", and null values come out as the text "null" because
				// StringBuilder appends a null object that way; this keeps the column count stable
				// for a given entry shape.
				String separator = "|";
				// The line opens with the server stat id, then data area, user id, user name and
				// client session id, the same leading values that saveClientBehavior passes to
				// Log.
				logMessageBuilder.append(ServerStat.getStat().getServerStatId()).append(separator)
						.append(behaviorLog.get("dataArea")).append(separator)
						.append(behaviorLog.get("userId")).append(separator)
						.append(behaviorLog.get("userName")).append(separator)
						.append(behaviorLog.get("clientSessionId")).append(separator);

				String formId = behaviorLog.getString("formId");
				// The form is resolved first because its name, title, data sources and design are
				// all needed below. If the lookup yields null, requireNonNull throws a
				// NullPointerException naming the form id, the catch turns it into a debug entry,
				// and nothing is logged or saved for this behavior.
				GOT_Form g_form = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
				Objects.requireNonNull(g_form, String.format("无效的Form【%s】", formId));

				logMessageBuilder.append(formId).append(separator);
				logMessageBuilder.append(g_form.getName()).append(separator);
				logMessageBuilder.append(g_form.getFormTitle()).append(separator);

				String operationId = behaviorLog.getString("operationId");

				// The operation id is written next to the name OperationUtils derives from it. The
				// timestamp arrives as a string of epoch milliseconds and is parsed with
				// Long.parseLong, so a missing or non-numeric value throws NumberFormatException
				// here and the entry is dropped before any line is written.
				logMessageBuilder.append(operationId).append(separator)
						.append(OperationUtils.getOperationName(operationId)).append(separator)
						.append(DateTimeUtils.formatToMillisecond(new Date(Long.parseLong(behaviorLog.getString("dateTime"))))).append(separator);

				// The data source name is written even when absent, in which case it appears as
				// "null"; only a non-blank name triggers the table lookup below.
				String formDataSourceName = behaviorLog.getString("formDataSourceName");
				String formDataSourceFieldName = "";
				logMessageBuilder.append(formDataSourceName).append(separator);

				// These six values start as null and are appended in the same positions whether or
				// not they get resolved. A behavior with no data source therefore still yields the
				// same number of columns, with "null" in each table and field slot.
				String tableId = null;
				String tableName = null;
				String tableLabel = null;
				String tableFieldId = null;
				String tableFieldName = null;
				String tableFieldLabel = null;
				if (StringUtils.isNotBlank(formDataSourceName)) {
					// A non-blank data source name that the form does not know aborts the whole
					// entry through requireNonNull. A known one gives the referenced table, whose
					// id, name and label fill the three table columns.
					GOT_Form.FormDataSource g_formDataSource = g_form.getFormDataSourceByName(formDataSourceName);
					Objects.requireNonNull(g_formDataSource, String.format("无效的FormDataSource【%s %s】", formId, formDataSourceName));
					GOT_Table g_table = g_formDataSource.getRefTable();
					tableId = g_table.getId();
					tableName = g_table.getName();
					tableLabel = g_table.getLabel();
					if (StringUtils.isNotBlank(formDataSourceFieldName)) {
						GOT_Form.FormDataSource.FormDataSourceField g_dataSourceField = g_formDataSource.getDataSourceFieldByName(formDataSourceFieldName);
						if (g_dataSourceField == null) {
							List<GOT_Table.TableField> fields = g_table.getTableFields();
							for (GOT_Table.TableField f : fields) {
								if (f.getName().equals(formDataSourceFieldName)) {
									g_dataSourceField = g_formDataSource.getDataSourceFieldByTableFieldId(f.getId());
								}
							}
							// 字段名称带前缀时，按最后一个 '.' 之后的部分查找表字段
							if (g_dataSourceField == null && formDataSourceFieldName.contains(".")) {
								GOT_Table.TableField g_tableField = g_table.getTableFieldByName(formDataSourceFieldName.substring(formDataSourceFieldName.lastIndexOf('.') + 1));
								Objects.requireNonNull(g_tableField, String.format("无效FormDataSourceField【%s %s %s】", formId, formDataSourceName, formDataSourceFieldName));
								g_dataSourceField = g_formDataSource.getDataSourceFieldByTableFieldId(g_tableField.getId());

							}
						}
						Objects.requireNonNull(g_dataSourceField, String.format("无效FormDataSourceField【%s %s %s】", formId, formDataSourceName, formDataSourceFieldName));
						GOT_Table.TableField g_tableField = g_dataSourceField.getRefTableField();
						tableFieldId = g_tableField.getId();
						tableFieldName = g_tableField.getName();
						tableFieldLabel = g_tableField.getLabel();
					}
				}
				logMessageBuilder.append(tableId).append(separator).append(tableName).append(separator).append(tableLabel).append(separator);

				logMessageBuilder.append(tableFieldId).append(separator).append(tableFieldName).append(separator).append(tableFieldLabel).append(separator);

				String formItemName = behaviorLog.getString("formItemName");
				logMessageBuilder.append(formItemName).append(separator);
				// The item is looked up by name in the form design. Only editor and button items
				// carry a label, so any other item type, or a null result, leaves the label column
				// as an empty string rather than "null".
				GOT_Form.FormDesign.FormItem formItem = g_form.getFormDesign().getFormItemByName(formItemName);
				String formItemLabel = "";
				if (formItem instanceof GOT_Form.FormDesign.FormItem_Editor) {
					formItemLabel = ((GOT_Form.FormDesign.FormItem_Editor) formItem).getLabel();
				} else if (formItem instanceof GOT_Form.FormDesign.FormItem_ButtonBase) {
					formItemLabel = ((GOT_Form.FormDesign.FormItem_ButtonBase) formItem).getLabel();
				}
				logMessageBuilder.append(formItemLabel).append(separator);
				// The remark is the last column and gets no trailing separator.
				logMessageBuilder.append(behaviorLog.getString("remark"));
				// The line goes to a logger fetched by a fixed category name for behavior entries,
				// distinct from this class's own logger.
				Logger.getLogger("dravedor.erp.framework.logging.ClientBehavior").info(logMessageBuilder.toString());

				// Saving runs only after the text line is written. If saving throws, the line
				// stays logged and the failure still reaches the debug entry below; if building
				// the line throws, nothing is saved.
				saveClientBehavior(behaviorLog);

			} catch (Exception e) {
				// Failures are reported only at debug level and are not rethrown, so the caller is
				// never told that an entry was dropped.
				log.debug("ClientBehavior日志记录错误", e);
			}
		}
	}

	/**
	 * Forwards the behavior's raw fields to Log.logClientBehavior. Unlike the text line, it sends
	 * the form, data source and item names exactly as given, without the names, titles and labels
	 * looked up above.
	 */
	private void saveClientBehavior(JSONObject behaviorLog) {
		String dataArea = behaviorLog.getString("dataArea");
		String userId = behaviorLog.getString("userId");
		String userName = behaviorLog.getString("userName");
		String clientSessionId = behaviorLog.getString("clientSessionId");
		// Parses the epoch-millisecond string again; when reached from clientBehavior the same
		// string has already parsed once, so this step cannot fail on that path.
		Date dateTime = new Date(Long.valueOf(behaviorLog.getString("dateTime")));
		String operationId = behaviorLog.getString("operationId");
		String formId = behaviorLog.getString("formId");
		// A null form id skips the Log call without raising an error, so such an entry ends with
		// only its text line.
		if (formId == null) {
			return;
		}
		String formDataSourceName = behaviorLog.getString("formDataSourceName");
		String formDataSourceFieldName = null;
		String formItemName = behaviorLog.getString("formItemName");
		String remark = behaviorLog.getString("remark");

		// The server stat id is read again here rather than passed in, and the arguments must
		// follow the parameter order of Log.logClientBehavior.
		Log.logClientBehavior(ServerStat.getStat().getServerStatId(), dataArea, userId, userName, clientSessionId, dateTime, operationId, formId, formDataSourceName,
				formDataSourceFieldName, formItemName, remark);
	}

	/**
	 * 客户端异常处理，记录客户端程序中产生的Exception异常信息
	 */
	@Override
	public void clientException(JSONArray exceptionLogs) {
		// Uses the same null-or-empty guard and the same per-entry try block as the behavior
		// method.
		if (exceptionLogs == null || exceptionLogs.isEmpty()) {
			return;
		}
		for (int i = 0; i < exceptionLogs.size(); i++) {
			try {
				JSONObject exceptionLog = (JSONObject) exceptionLogs.getJSONObject(i);
				StringBuilder logMessageBuilder = new StringBuilder();
				String separator = "|";
				// The exception line holds server stat id, data area, user id, user name, session
				// id and the formatted time, followed by the stack text and the remark.
				logMessageBuilder.append(ServerStat.getStat().getServerStatId()).append(separator)
						.append(exceptionLog.get("dataArea")).append(separator)
						.append(exceptionLog.get("userId")).append(separator)
						.append(exceptionLog.get("userName")).append(separator)
						.append(exceptionLog.get("clientSessionId")).append(separator)
						.append(DateTimeUtils.formatToMillisecond(new Date(Long.parseLong(exceptionLog.getString("dateTime"))))).append(separator)
						.append(exceptionLog.get("stackInfo"))
						.append(exceptionLog.get("remark"));
				// Written under the category name for client exceptions; saving follows only if
				// the line was built, so an unparsable time skips both steps.
				Logger.getLogger("dravedor.erp.framework.logging.ClientException").info(logMessageBuilder.toString());
				saveClientException(exceptionLog);
			} catch (Exception e) {
				log.debug("ClientException日志记录错误", e);
			}
		}
	}

	/**
	 * Passes the exception fields to Log.logClientException with the time converted to a Date; the
	 * stack text and remark go through unchanged as strings.
	 */
	private void saveClientException(JSONObject exceptionLog) {
		String dataArea = exceptionLog.getString("dataArea");
		String userId = exceptionLog.getString("userId");
		String userName = exceptionLog.getString("userName");
		String clientSessionId = exceptionLog.getString("clientSessionId");
		Date dateTime = new Date(Long.valueOf(exceptionLog.getString("dateTime")));
		String stackInfo = exceptionLog.getString("stackInfo");
		String remark = exceptionLog.getString("remark");

		Log.logClientException(ServerStat.getStat().getServerStatId(), dataArea, userId, userName, clientSessionId, dateTime, stackInfo, remark);

	}

	/**
	 * 客户端网络通信日志，记录客户端的网络请求信息。
	 */
	@Override
	public void clientNetworkRequest(JSONArray networkRequestLogs) {
		// Uses the same null-or-empty guard as the other batch methods.
		if (networkRequestLogs == null || networkRequestLogs.isEmpty()) {
			return;
		}
		for (int i = 0; i < networkRequestLogs.size(); i++) {
			try {
				JSONObject networkRequestLog = (JSONObject) networkRequestLogs.getJSONObject(i);
				StringBuilder logMessageBuilder = new StringBuilder();
				String separator = "|";

				// Start time is in epoch milliseconds and duration in milliseconds, both sent as
				// strings. The end time is derived by adding them: a start of 1000 and a duration
				// of 250 give an end of 1250 milliseconds after the epoch.
				Date startDateTime = new Date(Long.parseLong(networkRequestLog.getString("startDateTime")));
				long duration = Long.valueOf(networkRequestLog.getString("duration"));
				Date endDateTime = new Date(startDateTime.getTime() + duration);
				// Here the session id comes before the data area, an order that differs from the
				// behavior and exception lines. The duration column prints the plain long value,
				// so 250 appears as "250". Ready state, HTTP status, status text and state appear
				// only in this text line, because the save method does not pass them on.
				logMessageBuilder.append(ServerStat.getStat().getServerStatId()).append(separator)
						.append(networkRequestLog.get("clientSessionId")).append(separator)
						.append(networkRequestLog.get("dataArea")).append(separator)
						.append(networkRequestLog.get("userId")).append(separator)
						.append(networkRequestLog.get("userName")).append(separator)
						.append(networkRequestLog.get("requestId")).append(separator)
						.append(DateTimeUtils.formatToMillisecond(startDateTime)).append(separator)
						.append(DateTimeUtils.formatToMillisecond(endDateTime)).append(separator)
						.append(BigDecimal.valueOf(duration)).append(separator)
						.append(networkRequestLog.get("classType")).append(separator)
						.append(networkRequestLog.get("className")).append(separator)
						.append(networkRequestLog.get("methodName")).append(separator)
						.append(networkRequestLog.get("readyState")).append(separator)
						.append(networkRequestLog.get("httpStatus")).append(separator)
						.append(networkRequestLog.get("statusText")).append(separator)
						.append(networkRequestLog.get("state")).append(separator)
						.append(networkRequestLog.get("remark"));
				Logger.getLogger("dravedor.erp.framework.logging.ClientNetworkRequest").info(logMessageBuilder.toString());

				// Both numeric strings are parsed again in the save method; on this path they have
				// already parsed successfully above.
				saveClientNetworkRequest(networkRequestLog);

			} catch (Exception e) {
				log.debug("ClientException日志记录错误", e);
			}
		}
	}

	/**
	 * Sends the request fields with the start time as a Date and the duration as a long; the
	 * derived end time is not passed, so it exists only in the text line.
	 */
	private void saveClientNetworkRequest(JSONObject networkRequestLog) {
		String dataArea = networkRequestLog.getString("dataArea");
		String userId = networkRequestLog.getString("userId");
		String userName = networkRequestLog.getString("userName");
		String clientSessionId = networkRequestLog.getString("clientSessionId");
		String requestUUID = networkRequestLog.getString("requestId");
		Date startDateTime = new Date(Long.valueOf(networkRequestLog.getString("startDateTime")));
		long duration = Long.valueOf(networkRequestLog.getString("duration"));
		String classType = networkRequestLog.getString("classType");
		String className = networkRequestLog.getString("className");
		String methodName = networkRequestLog.getString("methodName");
		String remark = networkRequestLog.getString("remark");

		Log.logClientNetworkRequest(ServerStat.getStat().getServerStatId(), dataArea, userId, userName, clientSessionId, requestUUID, startDateTime, duration, classType,
				className, methodName, remark);

	}

	/**
	 * 客户端页面加载性能日志。
	 */
	@Override
	public void clientPerformanceTiming(JSONArray performanceTimingLogs) {
		// Uses the same guard as the other batch methods; every timing entry is handled on its
		// own.
		if (performanceTimingLogs == null || performanceTimingLogs.isEmpty()) {
			return;
		}
		for (int i = 0; i < performanceTimingLogs.size(); i++) {
			try {
				JSONObject performanceTimingLog = (JSONObject) performanceTimingLogs.getJSONObject(i);
				StringBuilder logMessageBuilder = new StringBuilder();
				String separator = "|";
				// Timing values are appended exactly as the client sent them, without parsing, so
				// malformed numbers still produce a text line. This line ends with a separator
				// after the static resources column.
				logMessageBuilder.append(ServerStat.getStat().getServerStatId()).append(separator)
				.append(performanceTimingLog.get("formId")).append(separator)
				.append(performanceTimingLog.get("startDateTime")).append(separator)
				.append(performanceTimingLog.get("clientSessionId")).append(separator)
				
				.append(performanceTimingLog.get("userId")).append(separator)//用户Id

				.append(performanceTimingLog.get("connectStart")).append(separator)//连接开始.
				.append(performanceTimingLog.get("connectEnd")).append(separator)//连接结束
				
				.append(performanceTimingLog.get("domComplete")).append(separator)//domComplete解析完毕.
				.append(performanceTimingLog.get("domInteractive")).append(separator)//domInteractive解析完毕 标签功能状态.
				.append(performanceTimingLog.get("domContentLoadedEventStart")).append(separator)//DCL解析开始.
				.append(performanceTimingLog.get("domContentLoadedEventEnd")).append(separator)//DCL解析结束
				
				.append(performanceTimingLog.get("domainLookupStart")).append(separator)//域名解析开始.
				.append(performanceTimingLog.get("domainLookupEnd")).append(separator)//域名解析结束
				
				.append(performanceTimingLog.get("navigationStart")).append(separator)//浏览器请求页面开始.
				.append(performanceTimingLog.get("requestStart")).append(separator)//request请求服务器请求开始
				.append(performanceTimingLog.get("responseStart")).append(separator)//请求服务器成功
				.append(performanceTimingLog.get("responseEnd")).append(separator)//部件加载完毕，请求结束
				.append(performanceTimingLog.get("secureConnectionStart")).append(separator)//安全连接建立时.
				.append(performanceTimingLog.get("staticResources")).append(separator);//静态资源
				
				
	
				Logger.getLogger("dravedor.erp.framework.logging.PerformanceTiming").info(logMessageBuilder.toString());

				// savePerformanceTiming parses the timing values with new BigDecimal, so a missing
				// or non-numeric value throws there after the text line has already been written,
				// and the catch records the failure.
				savePerformanceTiming(performanceTimingLog);

			} catch (Exception e) {
				log.debug("PerformanceTiming日志记录错误", e);
			}
		}
	}

	/**
	 * Passes form id, start time, session id and user id as strings, then thirteen timing values
	 * as BigDecimal, then static resources as a string. The start time stays a string here, unlike
	 * the behavior and network saves, which convert theirs to a Date.
	 */
	private void savePerformanceTiming(JSONObject performanceTimingLog) {
		Log.log_PerformanceTiming(performanceTimingLog.getString("formId") //界面Id（GOTName）
				,performanceTimingLog.getString("startDateTime")//startDateTime
				,performanceTimingLog.getString("clientSessionId")//ClientSessionId
				,performanceTimingLog.getString("userId")//用户Id
				
				,new BigDecimal(performanceTimingLog.getString("connectStart"))  //连接开始.
				,new BigDecimal(performanceTimingLog.getString("connectEnd")) //连接结束.
				,new BigDecimal(performanceTimingLog.getString("domComplete")) //domComplete解析完毕.
				,new BigDecimal(performanceTimingLog.getString("domInteractive")) //domInteractive解析完毕 标签功能状态.
				,new BigDecimal(performanceTimingLog.getString("domContentLoadedEventStart")) //DCL解析开始.
				,new BigDecimal(performanceTimingLog.getString("domContentLoadedEventEnd")) //DCL解析结束.
				,new BigDecimal(performanceTimingLog.getString("domainLookupStart"))  //域名解析开始.
				,new BigDecimal(performanceTimingLog.getString("domainLookupEnd")) //域名解析结束.
				,new BigDecimal(performanceTimingLog.getString("navigationStart")) //浏览器请求页面开始.
				,new BigDecimal(performanceTimingLog.getString("requestStart")) //request请求服务器请求开始.
				,new BigDecimal(performanceTimingLog.getString("responseStart")) //请求服务器成功.
				,new BigDecimal(performanceTimingLog.getString("responseEnd"))   //部件加载完毕，请求结束.
				,new BigDecimal(performanceTimingLog.getString("secureConnectionStart")) //安全连接建立时.
				,performanceTimingLog.getString("staticResources")  //静态资源
		
				);
	}

	/**
	 * 客户端内存使用日志，记录客户端内存使用情况。
	 */
	@Override
	public void clientPerformanceMemory(JSONArray performanceMemoryLogs) {
		// Uses the same guard and per-entry try as the other batch methods.
		if (performanceMemoryLogs == null || performanceMemoryLogs.isEmpty()) {
			return;
		}
		for (int i = 0; i < performanceMemoryLogs.size(); i++) {
			try {
				JSONObject performanceMemoryLog = (JSONObject) performanceMemoryLogs.getJSONObject(i);
				StringBuilder logMessageBuilder = new StringBuilder();
				String separator = "|";
				// Column order is server stat id, session, user, form, start time, then the three
				// heap sizes, with no trailing separator; the save method passes the form id first
				// instead.
				logMessageBuilder.append(ServerStat.getStat().getServerStatId()).append(separator)
				.append(performanceMemoryLog.get("clientSessionId")).append(separator)
				.append(performanceMemoryLog.get("userId")).append(separator)
				.append(performanceMemoryLog.get("formId")).append(separator)
				.append(performanceMemoryLog.get("startDateTime")).append(separator)
				.append(performanceMemoryLog.get("jsHeapSizeLimit")).append(separator)
				.append(performanceMemoryLog.get("totalJSHeapSize")).append(separator)
				.append(performanceMemoryLog.get("usedJSHeapSize"));
				
				Logger.getLogger("dravedor.erp.framework.logging.PerformanceMemory").info(logMessageBuilder.toString());

				// Saving parses the heap sizes, so a value that was printable in the text line can
				// still fail here.
				savePerformanceMemory(performanceMemoryLog);
			} catch (Exception e) {
				log.debug("PerformanceMemory日志记录错误", e);
			}
		}
	}

	/**
	 * Each heap size must be a numeric string, because new BigDecimal throws NullPointerException
	 * on null and NumberFormatException on other text; the start time is passed through as a
	 * string.
	 */
	private void savePerformanceMemory(JSONObject performanceMemoryLog) {
		Log.log_PerformanceMemory(performanceMemoryLog.getString("formId")
				,performanceMemoryLog.getString("clientSessionId") 
				,performanceMemoryLog.getString("userId")
				,performanceMemoryLog.getString("startDateTime") 				
				,new BigDecimal(performanceMemoryLog.getString("jsHeapSizeLimit"))
				,new BigDecimal(performanceMemoryLog.getString("totalJSHeapSize")) 
				,new BigDecimal(performanceMemoryLog.getString("usedJSHeapSize"))
		);
	}

	/**
	 * 客户端XHR请求性能日志。
	 */
	@Override
	public void clientPerformanceXmlHttpRequest(JSONArray performanceXmlHttpRequestLogs) {
		// Uses the same guard and per-entry try as the other batch methods.
		if (performanceXmlHttpRequestLogs == null || performanceXmlHttpRequestLogs.isEmpty()) {
			return;
		}
		for (int i = 0; i < performanceXmlHttpRequestLogs.size(); i++) {
			try {
				JSONObject performanceXmlHttpRequestLog = (JSONObject) performanceXmlHttpRequestLogs.getJSONObject(i);
				StringBuilder logMessageBuilder = new StringBuilder();
				String separator = "|";
				// After the start time come the URL and request name, then the connection, lookup,
				// request and response timings, the decoded body size and the secure connection
				// start, with no trailing separator.
				logMessageBuilder.append(ServerStat.getStat().getServerStatId()).append(separator)
				.append(performanceXmlHttpRequestLog.get("formId")).append(separator)
				.append(performanceXmlHttpRequestLog.get("clientSessionId")).append(separator)
				.append(performanceXmlHttpRequestLog.get("userId")).append(separator)
				.append(performanceXmlHttpRequestLog.get("startDateTime")).append(separator)
				.append(performanceXmlHttpRequestLog.get("url")).append(separator)
				.append(performanceXmlHttpRequestLog.get("requestName")).append(separator)
				.append(performanceXmlHttpRequestLog.get("connectStart")).append(separator)
				.append(performanceXmlHttpRequestLog.get("connectEnd")).append(separator)
				.append(performanceXmlHttpRequestLog.get("domainLookupStart")).append(separator)
				.append(performanceXmlHttpRequestLog.get("domainLookupEnd")).append(separator)
				.append(performanceXmlHttpRequestLog.get("requestStart")).append(separator)
				.append(performanceXmlHttpRequestLog.get("responseStart")).append(separator)
				.append(performanceXmlHttpRequestLog.get("responseEnd")).append(separator)
				.append(performanceXmlHttpRequestLog.get("decodedBodySize")).append(separator)
				.append(performanceXmlHttpRequestLog.get("secureConnectionStart"));
				
				Logger.getLogger("dravedor.erp.framework.logging.PerformanceXmlHttpRequest").info(logMessageBuilder.toString());
				// Called only after the text line is written, so a parse failure inside it still
				// leaves that line in the log.
				savePerformanceXmlHttpRequest(performanceXmlHttpRequestLog);
				
			} catch (Exception e) {
				log.debug("PerformanceXmlHttpRequest日志记录错误", e);
			}
		}
	}

	/**
	 * Passes six string fields (form id, session, user, start time, URL, request name) followed by
	 * nine BigDecimal values. Any of those nine that is missing or non-numeric throws, which the
	 * caller's catch reports.
	 */
	private void savePerformanceXmlHttpRequest( JSONObject performanceXmlHttpRequestLog) {
		Log.log_PerformanceXmlHttpRequest(performanceXmlHttpRequestLog.getString("formId")//GOTName
				, performanceXmlHttpRequestLog.getString("clientSessionId")//ClientSessionId
				, performanceXmlHttpRequestLog.getString("userId")//用户Id
				, performanceXmlHttpRequestLog.getString("startDateTime")  //StartDateTime
				, performanceXmlHttpRequestLog.getString("url")//当前请求URl
				, performanceXmlHttpRequestLog.getString("requestName") //请求名称
				, new BigDecimal(performanceXmlHttpRequestLog.getString("connectStart")) //连接开始.
				, new BigDecimal(performanceXmlHttpRequestLog.getString("connectEnd")) //连接结束.
				, new BigDecimal(performanceXmlHttpRequestLog.getString("domainLookupStart")) //域名解析开始.
				, new BigDecimal(performanceXmlHttpRequestLog.getString("domainLookupEnd")) //域名解析结束.
				, new BigDecimal(performanceXmlHttpRequestLog.getString("requestStart")) //request请求服务器请求开始.
				, new BigDecimal(performanceXmlHttpRequestLog.getString("responseStart")) //请求服务器成功.
				, new BigDecimal(performanceXmlHttpRequestLog.getString("responseEnd")) //部件加载完毕，请求结束.
				, new BigDecimal(performanceXmlHttpRequestLog.getString("decodedBodySize")) //大小
				, new BigDecimal(performanceXmlHttpRequestLog.getString("secureConnectionStart")) //安全连接建立时.
				);
	}

}
