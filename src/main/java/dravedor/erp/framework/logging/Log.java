/*
 * Records framework and client activity as database log rows. Each public method first checks
 * isLogEnable and returns early when logging is off. Otherwise it wraps the work in a Runnable
 * that fills one log bean from its final parameters, calls insert(), and hands that Runnable to
 * SingleThreadExecutorUtils.submitTask. Time formatting, form metadata lookups through GOTManager,
 * and the insert all happen when the executor runs the task, not while the method builds it. Each
 * task catches its own failures (Throwable in most, Exception in two) and only writes them to the
 * debug log, so a bad argument or a failed insert drops that single row. The enable flag is read
 * once per call, before submission, and not again when the task runs.
 */
package dravedor.erp.framework.logging;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.bean.Log_ClientBehavior;
import dravedor.erp.framework.logging.bean.Log_ClientException;
import dravedor.erp.framework.logging.bean.Log_ClientNetworkError;
import dravedor.erp.framework.logging.bean.Log_ClientNetworkRequest;
import dravedor.erp.framework.logging.bean.Log_ClientOverTimeFrame;
import dravedor.erp.framework.logging.bean.Log_DravedorForm;
import dravedor.erp.framework.logging.bean.Log_PerformanceMemory;
import dravedor.erp.framework.logging.bean.Log_PerformanceTiming;
import dravedor.erp.framework.logging.bean.Log_PerformanceXmlHttpRequest;
import dravedor.erp.framework.logging.bean.Log_ServerStart;
import dravedor.erp.framework.logging.bean.Log_ServiceDispatcher;
import dravedor.erp.framework.logging.bean.Log_UserLogin;
import dravedor.erp.framework.logging.bean.Log_Web;
import dravedor.erp.framework.logging.utils.DateTimeUtils;
import dravedor.erp.framework.logging.utils.OperationUtils;
import dravedor.erp.framework.logging.utils.ReflectionUtils;
import dravedor.erp.framework.logging.utils.SingleThreadExecutorUtils;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceField;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem_ButtonBase;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem_Editor;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableField;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

/**
 * A static-only class that keeps no per-call state. Apart from the shared logger below, concurrent
 * callers share only whatever lies behind SingleThreadExecutorUtils.
 */
public final class Log {

	/**
	 * Class-wide logger, used only to report failed writes at debug level. The tasks refer to it
	 * as Log.log because each run() declares a local bean named log that hides this field.
	 */
	private static Logger log = Logger.getLogger(Log.class);

	/**
	 * Delegates to the executor utility, so the enable switch lives there. Every log method
	 * returns at once when this is false, before it builds any task.
	 */
	public static boolean isLogEnable() {
		return SingleThreadExecutorUtils.isLogEnable();
	}

	/**
	 * 记录服务方法调用日志
	 * 
	 * @param serverStartId
	 * @param dataArea
	 * @param userId
	 * @param userName
	 * @param clientSessionId
	 * @param requestUUID
	 * @param startTime
	 * @param duration
	 * @param invokeMethod
	 * @param remark
	 */
	public static void logServiceDispatcher(final String serverStartId, final String dataArea, final String userId,
			final String userName, final String clientSessionId, final String requestUUID, final Date startTime,
			final long duration, final Method invokeMethod, final Object obj, final String remark) {
		// Returns before capturing anything, so when logging is off no task is created and
		// startTime, invokeMethod and obj are never read.
		if (!isLogEnable())
			return;
		// The anonymous Runnable captures the final parameters. The bean is created and filled
		// only when the executor runs the task.
		Runnable task = new Runnable() {

			@Override
			public void run() {
				try {
					Log_ServiceDispatcher log = new Log_ServiceDispatcher();
					log.setServerStartId(serverStartId);
					log.setDataArea(dataArea);
					log.setUserId(userId);
					// A blank userName (null, empty or whitespace only) falls back to userId, so
					// the name column is filled from the id when no name was given.
					log.setUserName(StringUtils.isBlank(userName) ? userId : userName);
					log.setClientSessionId(clientSessionId);
					log.setRequestUUID(requestUUID);

					// Stores the start three ways: as millisecond-precision text, and as separate
					// date and time values that SysDateHelper and SysTimeHelper parse back from
					// formatted strings.
					log.setStartDateTime(DateTimeUtils.formatToMillisecond(startTime));
					log.setStartDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(startTime)));
					log.setStartTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(startTime)));

					// End is start plus duration in milliseconds, because Date.getTime() returns
					// epoch milliseconds. For example, a start of 10:00:00.000 with duration 1500
					// gives 10:00:01.500. A null startTime makes the task throw here at the
					// latest, and the catch below drops the row.
					Date endDateTime = new Date(startTime.getTime() + duration);
					log.setEndDateTime(DateTimeUtils.formatToMillisecond(endDateTime));
					log.setEndDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(endDateTime)));
					log.setEndTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(endDateTime)));

					// Duration is kept as the raw millisecond count, converted exactly to
					// BigDecimal.
					log.setDuration(BigDecimal.valueOf(duration));

					// Prefers the runtime class of the target object, which can be a subclass of
					// the method's declaring class. Only a null obj falls back to invokeMethod's
					// declaring class.
					log.setClassQualifieldName(obj == null
							? invokeMethod.getDeclaringClass().getName() : obj.getClass().getName());
					// The stored signature text comes from ReflectionUtils, so its format is
					// defined there.
					log.setMethodSignature(ReflectionUtils.getMethodSign(invokeMethod));
					log.setRemark(remark);
					// The insert runs inside the try, so a database failure is caught here and
					// only debug-logged.
					log.insert();
				} catch (Throwable e) {
					// Catches Throwable, Errors included, so nothing thrown while building or
					// inserting the row leaves run().
					Log.log.debug("写入ServiceDispatcher日志错误", e);
				}
			}

		};
		// Hands the task to the executor utility. The row is written whenever that utility runs
		// the task.
		SingleThreadExecutorUtils.submitTask(task);
	}

	/**
	 * 记录Form日志
	 * 
	 * @param serverStartId
	 * @param dataArea
	 * @param userId
	 * @param userName
	 * @param clientSessionId
	 * @param requestUUID
	 * @param dateTime
	 * @param operationId
	 * @param formId
	 * @param formDataSourceName
	 * @param formDataSourceFieldName
	 * @param formItemName
	 * @param remark
	 */
	public static void logDravedorForm(final String serverStartId, final String dataArea, final String userId,
			final String userName, final String clientSessionId, final String requestUUID, final Date dateTime,
			final String operationId, final String formId, final String formDataSourceName,
			final String formDataSourceFieldName, final String formItemName, final String remark) {
		// Same early return as the other methods, so no form metadata is resolved when logging is
		// off.
		if (!isLogEnable())
			return;
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					Log_DravedorForm log = new Log_DravedorForm();
					log.setServerStartId(serverStartId);
					log.setDataArea(dataArea);
					log.setUserId(userId);
					// Unlike logServiceDispatcher, a blank userName is stored as is, with no
					// fallback to userId.
					log.setUserName(userName);
					log.setClientSessionId(clientSessionId);
					log.setRequestUUID(requestUUID);

					log.setOperationId(operationId);
					String operationName = OperationUtils.getOperationName(operationId);
					// The choice depends on formItemName, not operationId. When formItemName is
					// blank, the raw operationId is stored; otherwise the name from OperationUtils
					// is stored. For example, operationId "op1" with no item name stores "op1".
					log.setOperationName(StringUtils.isBlank(formItemName) ? operationId : operationName);
					log.setOperationDateTime(DateTimeUtils.formatToMillisecond(dateTime));
					log.setOperationDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(dateTime)));
					log.setOperationTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(dateTime)));

					log.setFormId(formId);
					// Resolves the form definition from the GOTManager held by ObjectContainer. An
					// unknown formId makes requireNonNull throw a NullPointerException carrying
					// the form id; the catch turns this into a debug message and no row is
					// written.
					GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
					Objects.requireNonNull(form, String.format("无效的Form【%s】", formId));

					log.setFormName(form.getName());
					log.setFormLabel(form.getFormTitle());

					// Data source and field details are filled only when a data source name is
					// given. A missing data source aborts the whole row, the same way a missing
					// form does.
					if (StringUtils.isNotBlank(formDataSourceName)) {
						FormDataSource formDataSource = form.getFormDataSourceByName(formDataSourceName);
						Objects.requireNonNull(formDataSource,
								String.format("无效的FormDataSource【%s %s】", formId, formDataSourceName));

						log.setFormDataSourceName(formDataSourceName);
						// Table id, name and label come from the table the data source refers to,
						// not from the data source itself.
						GOT_Table dataSourceRefTable = formDataSource.getRefTable();
						log.setTableId(dataSourceRefTable.getId());
						log.setTableName(dataSourceRefTable.getName());
						log.setTableLabel(dataSourceRefTable.getLabel());

						// Field resolution tries up to three lookups and stops at the first hit:
						// by data source field name, then by table field name mapped through its
						// id, then by the part after the last dot.
						if (StringUtils.isNotBlank(formDataSourceFieldName)) {
							FormDataSourceField formDataSourceField = formDataSource
									.getDataSourceFieldByName(formDataSourceFieldName);

							// Second try: treat the name as a table field name and find the data
							// source field bound to that table field's id.
							if (formDataSourceField == null) {
								TableField tableField = dataSourceRefTable.getTableFieldByName(formDataSourceFieldName);
								if (tableField != null) {
									formDataSourceField = formDataSource
											.getDataSourceFieldByTableFieldId(tableField.getId());
								}

								// Third try, for qualified names only. "Customer.Code" is cut to
								// "Code" via lastIndexOf('.') + 1. If even that table field is
								// unknown, requireNonNull aborts the row.
								if (formDataSourceField == null && formDataSourceFieldName.contains(".")) {
									tableField = dataSourceRefTable.getTableFieldByName(
											formDataSourceFieldName.substring(formDataSourceFieldName.lastIndexOf('.') + 1));
									Objects.requireNonNull(tableField,
											String.format("无效FormDataSourceField【%s %s %s】", formId,
													formDataSourceName, formDataSourceFieldName));

									formDataSourceField = formDataSource
											.getDataSourceFieldByTableFieldId(tableField.getId());
								}
							}

							// Catches what the earlier steps let through: a table field that was
							// found but has no bound data source field, or a dotless name that
							// matched nothing.
							Objects.requireNonNull(formDataSourceField,
									String.format("无效FormDataSourceField【%s %s %s】", formId, formDataSourceName,
											formDataSourceFieldName));

							// Id and name come from the bound table field, but the stored label is
							// the data source field's label, not the table field's.
							TableField tableField = formDataSourceField.getRefTableField();
							log.setTableFieldId(tableField.getId());
							log.setTableFieldName(tableField.getName());
							log.setTableFieldLabel(formDataSourceField.getLabel());
							// The component flag is true only when the field's data type is
							// DravedorDataType.TypeComponent.
							log.setTableFieldComponent(tableField.getDravedorDataType() == DravedorDataType.TypeComponent);
						}
					}

					log.setFormItemName(formItemName);
					// The item lookup runs even when formItemName is blank. Only editors and
					// button-based items yield a label, so any other item type, or no match at
					// all, stores an empty label.
					FormItem formItem = form.getFormDesign().getFormItemByName(formItemName);
					String formItemLabel = "";
					if (formItem instanceof FormItem_Editor) {
						formItemLabel = ((FormItem_Editor) formItem).getLabel();
					} else if (formItem instanceof FormItem_ButtonBase) {
						formItemLabel = ((FormItem_ButtonBase) formItem).getLabel();
					}
					log.setFormItemLabel(formItemLabel);

					log.setRemark(remark);

					log.insert();
				} catch (Throwable e) {
					// The message repeats the identifying arguments so that a dropped row can be
					// traced from the debug log.
					Log.log.debug(String.format(
							"写入GongqiForm日志错误【clientSessionId=%s, operationId=%s, formId=%s, formDataSourceName=%s, formDataSourceFieldName=%s, formItemName=%s】",
							clientSessionId, operationId, formId, formDataSourceName, formDataSourceFieldName,
							formItemName), e);
				}
			}
		};
		SingleThreadExecutorUtils.submitTask(task);
	}

	/**
	 * 记录客户端超时执行帧
	 */
	public static void logClientOverTimeFrame(final String serverStartId, final String dataArea, final String userId,
			final String userName, final String clientSessionId, final Date startDateTime, final long duration,
			final String remark) {
		// Records only a start and a duration for a client frame. No end time is derived here,
		// unlike in the request-style logs.
		if (!isLogEnable())
			return;

		Runnable task = new Runnable() {

			@Override
			public void run() {
				try {
					Log_ClientOverTimeFrame log = new Log_ClientOverTimeFrame();

					log.setServerStartId(serverStartId);
					log.setDataArea(dataArea);

					log.setUserId(userId);
					// userName is stored unchanged, with no fallback to userId.
					log.setUserName(userName);
					log.setClientSessionId(clientSessionId);

					log.setStartDateTime(DateTimeUtils.formatToMillisecond(startDateTime));
					log.setStartDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(startDateTime)));
					log.setStartTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(startDateTime)));

					// The millisecond count is stored as given. No check limits it to positive
					// values.
					log.setDuration(BigDecimal.valueOf(duration));

					log.setRemark(remark);

					log.insert();
				} catch (Throwable e) {
					Log.log.debug("写入客户端超时执行帧日志错误", e);
				}
			}
		};

		SingleThreadExecutorUtils.submitTask(task);
	}

	/**
	 * 记录客户端网络请求日志
	 * 
	 * @param serverStartId
	 * @param dataArea
	 * @param userId
	 * @param userName
	 * @param clientSessionId
	 * @param requestUUID
	 * @param startDateTime
	 * @param duration
	 * @param type
	 * @param className
	 * @param methodSignature
	 * @param remark
	 */

	public static void logClientNetworkRequest(final String serverStartId, final String dataArea, final String userId,
			final String userName, final String clientSessionId, final String requestUUID, final Date startDateTime,
			final long duration, final String type, final String className, final String methodSignature,
			final String remark) {
		// Same shape as logServiceDispatcher, but the class name and method signature arrive as
		// caller-supplied text instead of a reflected Method.
		if (!isLogEnable())
			return;

		Runnable task = new Runnable() {

			@Override
			public void run() {
				try {
					Log_ClientNetworkRequest log = new Log_ClientNetworkRequest();
					log.setServerStartId(serverStartId);
					log.setDataArea(dataArea);
					log.setUserId(userId);
					// Same blank-name fallback to userId as in logServiceDispatcher.
					log.setUserName(StringUtils.isBlank(userName) ? userId : userName);
					log.setClientSessionId(clientSessionId);
					log.setRequestUUID(requestUUID);

					log.setStartDateTime(DateTimeUtils.formatToMillisecond(startDateTime));
					log.setStartDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(startDateTime)));
					log.setStartTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(startDateTime)));

					// Derived end time, for example 23:59:59.800 plus 400 ms gives 00:00:00.200 of
					// the next day. The end date can therefore differ from the start date.
					Date endDateTime = new Date(startDateTime.getTime() + duration);
					log.setEndDateTime(DateTimeUtils.formatToMillisecond(endDateTime));
					log.setEndDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(endDateTime)));
					log.setEndTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(endDateTime)));

					log.setDuration(BigDecimal.valueOf(duration));

					// type, className and methodSignature are stored exactly as passed, without
					// validation.
					log.setType(type);
					log.setClassName(className);
					log.setMethodSignature(methodSignature);

					log.setRemark(remark);

					log.insert();
				}

				catch (Throwable e) {
					Log.log.debug("记录客户端网络请求日志错误", e);
				}
			}
		};
		SingleThreadExecutorUtils.submitTask(task);
	}

	/**
	 * 记录客户端网络异常
	 * 
	 * @param serverStartId
	 * @param dataArea
	 * @param userId
	 * @param userName
	 * @param clientSessionId
	 * @param requestUUID
	 * @param startDateTime
	 * @param duration
	 * @param type
	 * @param className
	 * @param methodSignature
	 * @param readyState
	 * @param httpStatus
	 * @param statusText
	 * @param state
	 * @param remark
	 */
	public static void logClientNetworkError(final String serverStartId, final String dataArea, final String userId,
			final String userName, final String clientSessionId, final String requestUUID, final Date startDateTime,
			final long duration, final String type, final String className, final String methodSignature,
			final String readyState, final String httpStatus, final String statusText, final String state,
			final String remark) {
		// Extends the network request record with the request's readyState, HTTP status, status
		// text and state, all kept as strings.
		if (!isLogEnable())
			return;

		Runnable task = new Runnable() {

			@Override
			public void run() {
				try {
					Log_ClientNetworkError log = new Log_ClientNetworkError();
					log.setServerStartId(serverStartId);
					log.setDataArea(dataArea);
					log.setUserId(userId);

					// Blank names fall back to userId here too.
					log.setUserName(StringUtils.isBlank(userName) ? userId : userName);
					log.setClientSessionId(clientSessionId);
					log.setRequestUUID(requestUUID);

					log.setStartDateTime(DateTimeUtils.formatToMillisecond(startDateTime));
					log.setStartDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(startDateTime)));
					log.setStartTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(startDateTime)));

					Date endDateTime = new Date(startDateTime.getTime() + duration);
					log.setEndDateTime(DateTimeUtils.formatToMillisecond(endDateTime));
					log.setEndDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(endDateTime)));
					log.setEndTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(endDateTime)));

					log.setDuration(BigDecimal.valueOf(duration));

					log.setType(type);
					log.setClassName(className);
					log.setMethodSignature(methodSignature);

					// These four values are copied as given. httpStatus is not parsed into a
					// number.
					log.setReadyState(readyState);
					log.setHttpStatus(httpStatus);
					log.setStatusText(statusText);
					log.setState(state);

					log.setRemark(remark);

					log.insert();
				}

				catch (Throwable e) {
					Log.log.debug("记录客户端网络请求日志错误", e);
				}
			}
		};
		SingleThreadExecutorUtils.submitTask(task);
	}

	/**
	 * 记录客户端发生异常
	 */
	public static void logClientException(final String serverStartId, final String dataArea, final String userId,
			final String userName, final String clientSessionId, final Date dateTime, final String stackInfo,
			final String remark) {
		// Records a client-side exception with its stack text. Only a start time is stored: no end
		// and no duration.
		if (!isLogEnable())
			return;
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					Log_ClientException log = new Log_ClientException();

					log.setServerStartId(serverStartId);
					log.setDataArea(dataArea);
					log.setUserId(userId);
					log.setUserName(userName);
					log.setClientSessionId(clientSessionId);
					log.setStartDateTime(DateTimeUtils.formatToMillisecond(dateTime));
					log.setStartDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(dateTime)));
					log.setStartTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(dateTime)));
					// A null stackInfo leaves the field unset instead of failing.
					if (stackInfo != null) {
						// Texts longer than 20000 characters are cut to their first 19995. For
						// example, 25000 characters become 19995, while exactly 20000 are kept
						// whole.
						log.setStackInfo(stackInfo.length() > 20000 ? stackInfo.substring(0, 19995) : stackInfo);
					}

					log.setRemark(remark);
					log.insert();
				} catch (Throwable e) {
					Log.log.debug("写入客户端异常日志错误", e);
				}
			}
		};
		SingleThreadExecutorUtils.submitTask(task);
	}

	/**
	 * 记录客户端行为操作日志
	 * 
	 * @param serverStartId
	 * @param dataArea
	 * @param userId
	 * @param userName
	 * @param clientSessionId
	 * @param operationId
	 * @param dateTime
	 * @param formId
	 * @param formDataSourceName
	 * @param formDataSourceFieldName
	 * @param formItemName
	 * @param remark
	 */

	public static void logClientBehavior(final String serverStartId, final String dataArea, final String userId,
			final String userName, final String clientSessionId, final Date dateTime, final String operationId,
			final String formId, final String formDataSourceName, final String formDataSourceFieldName,
			final String formItemName, final String remark) {
		// Like logDravedorForm, but the form details are optional and are resolved only for a
		// non-null, non-empty formId.
		if (!isLogEnable())
			return;

		Runnable task = new Runnable() {

			@Override
			public void run() {
				try {
					Log_ClientBehavior log = new Log_ClientBehavior();
					log.setServerStartId(serverStartId);
					log.setDataArea(dataArea);
					log.setUserId(userId);
					log.setUserName(userName);
					log.setClientSessionId(clientSessionId);
					log.setOperationId(operationId);
					// Here the looked-up operation name is stored unconditionally, whereas
					// logDravedorForm stores operationId when no item name is given.
					String operationName = OperationUtils.getOperationName(operationId);
					log.setOperationName(operationName);

					log.setOperationDateTime(DateTimeUtils.formatToMillisecond(dateTime));
					log.setOperationDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(dateTime)));
					log.setOperationTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(dateTime)));
					// Only null and "" skip this block. A whitespace-only formId is still looked
					// up in GOTManager.
					if (formId != null && !"".equals(formId)) {
						log.setFormId(formId);
						GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
						GOT_Form formEntity = gotManager.getForm(formId);
						Objects.requireNonNull(formEntity, String.format("无效的Form【%s】", formId));
						log.setFormName(formEntity.getName());
						log.setFormLabel(formEntity.getFormTitle());
						if (StringUtils.isNotBlank(formDataSourceName)) {
							FormDataSource formDataSourceNode = formEntity.getFormDataSourceByName(formDataSourceName);

							Objects.requireNonNull(formDataSourceNode,
									String.format("无效的FormDataSource【%s %s】", formId, formDataSourceName));

							log.setFormDataSourceName(formDataSourceName);
							GOT_Table tableEntity = formDataSourceNode.getRefTable();
							log.setTableId(tableEntity.getId());
							log.setTableName(tableEntity.getName());
							log.setTableLabel(tableEntity.getLabel());
							if (StringUtils.isNotBlank(formDataSourceFieldName)) {
								FormDataSourceField dataSourceFieldNode = formDataSourceNode
										.getDataSourceFieldByName(formDataSourceFieldName);

								if (dataSourceFieldNode == null) {
									// The second try scans every table field by exact name. The
									// loop has no break, so a later match overwrites an earlier
									// result, even when the later lookup returns null.
									List<TableField> tableFields = tableEntity.getTableFields();
									for (TableField tableField : tableFields) {
										if (tableField.getName().equals(formDataSourceFieldName)) {
											dataSourceFieldNode = formDataSourceNode
													.getDataSourceFieldByTableFieldId(tableField.getId());
										}
									}

									// Qualified names fall back to the part after the last dot, as
									// in logDravedorForm.
									if (dataSourceFieldNode == null && formDataSourceFieldName.contains(".")) {
										TableField tableField = tableEntity.getTableFieldByName(
												formDataSourceFieldName.substring(formDataSourceFieldName.lastIndexOf('.') + 1));
										Objects.requireNonNull(tableField,
												String.format("无效FormDataSourceField【%s %s %s】", formId,
														formDataSourceName, formDataSourceFieldName));

										dataSourceFieldNode = formDataSourceNode
												.getDataSourceFieldByTableFieldId(tableField.getId());
									}
								}

								Objects.requireNonNull(dataSourceFieldNode,
										String.format("无效FormDataSourceField【%s %s %s】", formId, formDataSourceName,
												formDataSourceFieldName));

								// Unlike logDravedorForm, the id, name and label here all come
								// from the table field.
								TableField tableField = dataSourceFieldNode.getRefTableField();
								log.setTableFieldId(tableField.getId());
								log.setTableFieldName(tableField.getName());
								log.setTableFieldLabel(tableField.getLabel());
								log.setTableFieldComponent(tableField.getDravedorDataType() == DravedorDataType.TypeComponent);
							}
						}

						// The item name is stored even when no item matches it.
						log.setFormItemName(formItemName);
						FormItem formItem = formEntity.getFormDesign().getFormItemByName(formItemName);
						// Stores the matched item's getName() value, or an empty string when the
						// name matches no item. Unlike logDravedorForm, the item type plays no
						// part here.
						log.setFormItemLabel(formItem != null ? formItem.getName() : "");
					}
					log.setRemark(remark);

					log.insert();
				} catch (Throwable e) {
					Log.log.debug(String.format(
							"写入客户端行为日志错误【clientSessionId=%s, userId=%s, operationId=%s, formId=%s, formDataSourceName=%s, formDataSourceFieldName=%s, formItemName=%s】",
							clientSessionId, userId, operationId, formId, formDataSourceName, formDataSourceFieldName,
							formItemName), e);
				}
			}
		};

		SingleThreadExecutorUtils.submitTask(task);
	}

	/**
	 * 用户登录日志
	 */
	public static void logUserLogin(final String serverStartId, final String dataArea, final String userId,
			final String userName, final String clientType, final String clientSessionId, final Date loginDate,
			final String ipAddress, final String hostName, final long port, final String browser,
			final String remark) {
		// Login records keep the client type and network origin. The port is a long and is stored
		// as given.
		if (!isLogEnable())
			return;
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					Log_UserLogin log = new Log_UserLogin();

					log.setServerStartId(serverStartId);
					log.setDataArea(dataArea);

					log.setUserId(userId);
					log.setUserName(userName);

					log.setClientType(clientType);
					log.setClientSessionId(clientSessionId);

					log.setLoginDateTime(DateTimeUtils.formatToMillisecond(loginDate));
					// Date and time are built from loginDate's epoch milliseconds via simpleDate
					// and simpleTime, rather than by parsing formatted strings as the other
					// methods do.
					log.setLoginDate(SysDateHelper.simpleDate(loginDate.getTime()));
					log.setLoginTime(SysTimeHelper.simpleTime(loginDate.getTime()));

					log.setiPAddress(ipAddress);
					log.setHostName(hostName);
					log.setPort(port);

					log.setBrowser(browser);

					log.setRemark(remark);

					log.insert();
				} catch (Exception e) {
					// This task, like the one in logServerStart, catches Exception rather than
					// Throwable, so an Error thrown while building or inserting the row leaves
					// run().
					Log.log.debug("写入用户登录日志异常", e);
				}
			}
		};
		SingleThreadExecutorUtils.submitTask(task);
	}

	/**
	 * 服务端启动日志
	 */
	public static void logServerStart(final String serverStartId, final String frameworkVersion, final boolean isDebug,
			final boolean isWebDynamic, final Date dateTime, final String iPAddress, final String hostName,
			final String operationSystem, final String remark) {
		// Server start rows carry no user, session or data area. They tie a serverStartId to the
		// framework version, the two mode flags, the host and the operating system.
		if (!isLogEnable())
			return;
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					Log_ServerStart log = new Log_ServerStart();

					log.setServerStartId(serverStartId);
					log.setFrameworkVersion(frameworkVersion);

					// Both flags are stored as the booleans passed in.
					log.setIsDebug(isDebug);
					log.setIsWebDynamic(isWebDynamic);

					log.setStartDateTime(DateTimeUtils.formatToMillisecond(dateTime));
					log.setStartDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(dateTime)));
					log.setStartTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(dateTime)));

					log.setiPAddress(iPAddress);
					log.setHostName(hostName);

					log.setOperationSystem(operationSystem);
					log.setRemark(remark);

					log.insert();
				} catch (Exception e) {
					Log.log.debug("写入服务启动日志异常", e);
				}
			}
		};
		SingleThreadExecutorUtils.submitTask(task);

	}

	/**
	 * 记录Web处理日志
	 * 
	 * @param serverStartId
	 * @param requestUUID
	 * @param path
	 * @param dataArea
	 * @param userId
	 * @param userName
	 * @param clientSessionId
	 * @param startTime
	 * @param duration
	 * @param invokeMethod
	 * @param remark
	 */
	public static void logWeb(final String serverStartId, final String requestUUID, final String dataArea,
			final String path, final String userId, final String userName, final String clientSessionId,
			final Date startTime, final long duration, final Method invokeMethod, final String remark) {
		// Per-request web record with the same timing fields as logServiceDispatcher, plus the
		// request path.
		if (!isLogEnable())
			return;
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					Log_Web log = new Log_Web();
					log.setServerStartId(serverStartId);
					log.setRequestUUID(requestUUID);
					log.setDataArea(dataArea);
					log.setPath(path);
					log.setUserId(userId);
					// Blank names fall back to userId, as in the other request logs.
					log.setUserName(StringUtils.isBlank(userName) ? userId : userName);
					log.setClientSessionId(clientSessionId);

					log.setStartDateTime(DateTimeUtils.formatToMillisecond(startTime));
					log.setStartDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(startTime)));
					log.setStartTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(startTime)));

					Date endDateTime = new Date(startTime.getTime() + duration);
					log.setEndDateTime(DateTimeUtils.formatToMillisecond(endDateTime));
					log.setEndDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(endDateTime)));
					log.setEndTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(endDateTime)));

					log.setDuration(BigDecimal.valueOf(duration));

					// Always uses the method's declaring class here, since there is no target
					// object parameter. A null invokeMethod throws, and the row is dropped.
					log.setClassQualifieldName(invokeMethod.getDeclaringClass().getName());
					log.setMethodSignature(ReflectionUtils.getMethodSign(invokeMethod));
					log.setRemark(remark);
					log.insert();
				} catch (Throwable e) {
					Log.log.debug("写入Web日志错误", e);
				}
			}
		};
		SingleThreadExecutorUtils.submitTask(task);
	}

	/**
	 * 记录客户端PerformanceTiming日志
	 * 
	 * @param clientSessionId
	 * @param userId
	 * @param connectStart
	 * @param connectEnd
	 * @param domComplete
	 * @param domInteractive
	 * @param domContentLoadedEventStart
	 * @param domContentLoadedEventEnd
	 * @param domainLookupStart
	 * @param domainLookupEnd
	 * @param navigationStart
	 * @param requestStart
	 * @param responseStart
	 * @param responseEnd
	 * @param secureConnectionStart
	 * @param staticResources
	 */
	public static void log_PerformanceTiming(final String formId, final String startDateTime,
			final String clientSessionId, final String userId, final BigDecimal connectStart,
			final BigDecimal connectEnd, final BigDecimal domComplete, final BigDecimal domInteractive,
			final BigDecimal domContentLoadedEventStart, final BigDecimal domContentLoadedEventEnd,
			final BigDecimal domainLookupStart, final BigDecimal domainLookupEnd, final BigDecimal navigationStart,
			final BigDecimal requestStart, final BigDecimal responseStart, final BigDecimal responseEnd,
			final BigDecimal secureConnectionStart, final String staticResources) {
		// Navigation timing: every value, including startDateTime, arrives already computed by the
		// caller and is stored without conversion or null checks.
		if (!isLogEnable())
			return;
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					Log_PerformanceTiming log = new Log_PerformanceTiming();
					log.setFormId(formId);
					// startDateTime is a string here and is stored as is. No date or time columns
					// are derived from it.
					log.setStartDateTime(startDateTime);
					log.setClientSessionId(clientSessionId);
					log.setUserId(userId);
					log.setConnectStart(connectStart);
					log.setConnectEnd(connectEnd);
					log.setDomComplete(domComplete);
					log.setDomInteractive(domInteractive);
					log.setDomContentLoadedEventStart(domContentLoadedEventStart);
					log.setDomContentLoadedEventEnd(domContentLoadedEventEnd);
					log.setDomainLookupStart(domainLookupStart);
					log.setDomainLookupEnd(domainLookupEnd);

					log.setNavigationStart(navigationStart);
					log.setRequestStart(requestStart);
					log.setResponseStart(responseStart);
					log.setResponseEnd(responseEnd);
					log.setSecureConnectionStart(secureConnectionStart);
					// staticResources is stored as one text value, without parsing.
					log.setStaticResources(staticResources);
					log.insert();
				} catch (Throwable e) {
					Log.log.debug("写入Log_PerformanceTiming日志错误", e);
				}
			}
		};
		SingleThreadExecutorUtils.submitTask(task);

	}

	/**
	 * 记录Log_PerformanceMemory日志
	 * 
	 * @param clientSessionId
	 * @param userId
	 * @param jisHeapSizeLimit
	 * @param totalJSHeapSize
	 * @param usedJSHeapSize
	 */
	public static void log_PerformanceMemory(final String formId, final String clientSessionId, final String userId,
			final String startDateTime, final BigDecimal jisHeapSizeLimit, final BigDecimal totalJSHeapSize,
			final BigDecimal usedJSHeapSize) {
		// Stores three heap figures for a form and session. The parameter jisHeapSizeLimit feeds
		// the setJsHeapSizeLimit column.
		if (!isLogEnable())
			return;
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					Log_PerformanceMemory log = new Log_PerformanceMemory();
					log.setFormId(formId);
					log.setStartDateTime(startDateTime);
					log.setClientSessionId(clientSessionId);
					log.setUserId(userId);
					// The three heap values are copied unchanged. No ratio or difference between
					// them is computed here.
					log.setJsHeapSizeLimit(jisHeapSizeLimit);
					log.setTotalJSHeapSize(totalJSHeapSize);
					log.setUsedJSHeapSize(usedJSHeapSize);
					log.insert();

				} catch (Throwable e) {
					Log.log.debug("写入Log_PerformanceMemory日志错误", e);
				}

			}
		};
		SingleThreadExecutorUtils.submitTask(task);
	}

	/**
	 * 记录Log_PerformanceXmlHttpRequest日志
	 * 
	 * @param clientSessionId
	 * @param userId
	 * @param startDateTime
	 * @param reqeustName
	 * @param connectStart
	 * @param connectEnd
	 * @param domainLookupStart
	 * @param domainLookupEnd
	 * @param requestStart
	 * @param responseStart
	 * @param responseEnd
	 * @param secureConnectionStart
	 */
	public static void log_PerformanceXmlHttpRequest(final String formId, final String clientSessionId,
			final String userId, final String startDateTime, final String url, final String reqeustName,
			final BigDecimal connectStart, final BigDecimal connectEnd, final BigDecimal domainLookupStart,
			final BigDecimal domainLookupEnd, final BigDecimal requestStart, final BigDecimal responseStart,
			final BigDecimal responseEnd, final BigDecimal decodedBodySize, final BigDecimal secureConnectionStart) {
		// Per-request resource timing. url and reqeustName identify the request, and the
		// BigDecimal timings plus decodedBodySize are passed straight through.
		if (!isLogEnable())
			return;
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					Log_PerformanceXmlHttpRequest log = new Log_PerformanceXmlHttpRequest();
					log.setFormId(formId);
					log.setClientSessionId(clientSessionId);
					log.setUserId(userId);
					log.setStartDateTime(startDateTime);
					log.setUrl(url);
					// reqeustName is the parameter as declared; it fills the requestName column.
					log.setRequestName(reqeustName);
					log.setConnectStart(connectStart);
					log.setConnectEnd(connectEnd);
					log.setDomainLookupStart(domainLookupStart);
					log.setDomainLookupEnd(domainLookupEnd);
					log.setRequestStart(requestStart);
					log.setResponseStart(responseStart);
					log.setResponseEnd(responseEnd);
					log.setDecodedBodySize(decodedBodySize);
					log.setSecureConnectionStart(secureConnectionStart);
					log.insert();
				} catch (Throwable e) {
					Log.log.debug("写入Log_PerformanceXmlHttpRequest日志错误", e);
				}

			}
		};
		SingleThreadExecutorUtils.submitTask(task);

	}
}
