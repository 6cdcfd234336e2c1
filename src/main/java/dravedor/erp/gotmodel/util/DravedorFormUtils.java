/*
 * Static helpers for form runtime code. They build a radio-button SET_DATA refresh argument from
 * an enum's items, and they append, query and remove rows of temporary data that
 * TemporaryDataManager keeps for a form data source. They also push a callFormCmd JSON message
 * over WebSocket to one user session. Each temporary-data method first resolves the form and data
 * source through getFormDataSourceRoot, so a missing form or a non-root data source fails before
 * any data is read or changed.
 */
package dravedor.erp.gotmodel.util;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.WebSocketManager;
import dravedor.erp.framework.core.WebSocketModel;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.form.datasource.TemporaryDataManager;
import dravedor.erp.gotmodel.form.plugins.radio.RadioLayout;
import dravedor.erp.gotmodel.form.plugins.radio.RadioRefreshArg;
import dravedor.erp.gotmodel.form.plugins.radio.RadioSetDataArg;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Enum;
import dravedor.erp.gotmodel.gotnode.GOT_Enum.GOT_EnumItem;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSourceRoot;
import dravedor.erp.gotmodel.query.QueryTable;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

public class DravedorFormUtils {

	/**
	 * Items are added in the enum's own order, so the extra "00000" entry added when allItem is
	 * true always comes last.
	 */
	public static RadioRefreshArg buildRadioRefreshArg(GOT_Enum enumEntity, boolean allItem) {
		List<GOT_EnumItem> enumItems = enumEntity.getEnumItems();
		RadioRefreshArg radioRefreshArg = new RadioRefreshArg();
		RadioSetDataArg radioSetDataArg = new RadioSetDataArg();
		radioSetDataArg.setLayout(RadioLayout.horizontal);
		for (GOT_EnumItem enumItem : enumItems) {
			radioSetDataArg.addItem(enumItem.getId(), enumItem.getLabel());
		}
		if (allItem)
			radioSetDataArg.addItem("00000", "全部");
		radioRefreshArg.opr = "SET_DATA";
		radioRefreshArg.arg = radioSetDataArg;

		return radioRefreshArg;
	}

	public static void putTemporaryDSData(String formId, String formDataSourceName,
			List<Map<String, Object>> dataList) {
		// Rows are appended, not replaced; call cleanTemporaryDSData first if the old rows should
		// be dropped.
		FormDataSourceRoot formDataSource = getFormDataSourceRoot(formId, formDataSourceName);
		ObjectContainer.getInstance(TemporaryDataManager.class).appendData(formDataSource, dataList);
	}

	/**
	 * Shared lookup for every temporary-data method. A missing form or data source name throws
	 * NullPointerException with the formatted message. A source that exists but is not a
	 * FormDataSourceRoot throws ERPException, so callers may only target the root of a data source
	 * group.
	 */
	private static FormDataSourceRoot getFormDataSourceRoot(String formId, String formDataSourceName) {
		GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
		Objects.requireNonNull(formEntity, String.format("运行时GOT模型中不存在指定编号的Form实体：%s", formId));
		FormDataSource formDataSource = formEntity.getFormDataSourceByName(formDataSourceName);
		Objects.requireNonNull(formDataSource, String.format("运行时GOT模型Form实体【%s %s】中不存在指定名称的数据源：%s", formEntity.getId(),
				formEntity.getName(), formDataSourceName));
		if (!(formDataSource instanceof FormDataSourceRoot)) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("运行时GOT模型Form实体【%s %s】数据源【%s %s】非数据源组根节点",
					formEntity.getId(), formEntity.getName(), formDataSource.getId(), formDataSource.getName()));
		}
		FormDataSourceRoot fds = (FormDataSourceRoot) formDataSource;
		return fds;
	}

	public static void removeTemporaryDSData(String formId, String formDataSourceName,
			Predicate<Map<String, Object>> wherePredicate) {
		FormDataSourceRoot formDataSource = getFormDataSourceRoot(formId, formDataSourceName);
		ObjectContainer.getInstance(TemporaryDataManager.class).cleanData(formDataSource, wherePredicate);
	}

	public static void removeTemporaryDSData(String formId, String formDataSourceName, long recId) {
		FormDataSourceRoot formDataSource = getFormDataSourceRoot(formId, formDataSourceName);
		// The key is built from "RecId" with StringHelper.lowerFirst. Rows with no value under it,
		// or a value that is not a Long, are kept. A matching row is removed only when the unboxed
		// Long equals recId.
		ObjectContainer.getInstance(TemporaryDataManager.class).cleanData(formDataSource, dataMap -> {
			String recIdKey = StringHelper.lowerFirst("RecId");
			Object v = dataMap.get(recIdKey);
			if (v == null || !(v instanceof Long))
				return false;
			return (Long) v == recId;
		});
	}

	/**
	 * 清除指定数据源的所有数据
	 */
	public static void cleanTemporaryDSData(String formId, String formDataSourceName) {
		// A predicate that always returns true removes every row of the data source.
		removeTemporaryDSData(formId, formDataSourceName, o -> true);
	}

	public static Map<String, Object> getTemporaryDSData(String formId, String formDataSourceName, long recId) {
		// Uses the same key derived from "RecId". Rows that lack the key never match.
		List<Map<String, Object>> queryData = getTemporaryDSData(formId, formDataSourceName, dataMap -> {
			String recIdKey = StringHelper.lowerFirst("RecId");
			if (dataMap.containsKey(recIdKey)) {
				return recId == (long) dataMap.get(recIdKey);
			}
			return false;
		});
		// Returns the first matching row in the order queryData gives, or null when nothing
		// matches, so callers must check for null.
		return queryData.isEmpty() ? null : queryData.get(0);
	}

	public static List<Map<String, Object>> getTemporaryDSData(String formId, String formDataSourceName,
			QueryTable queryTable) {
		FormDataSourceRoot formDataSource = getFormDataSourceRoot(formId, formDataSourceName);
		// Filtering is done by TemporaryDataManager with the given QueryTable. The overload below
		// filters with a plain Java predicate instead.
		return ObjectContainer.getInstance(TemporaryDataManager.class).queryData(formDataSource, queryTable);
	}

	public static List<Map<String, Object>> getTemporaryDSData(String formId, String formDataSourceName,
			Predicate<Map<String, Object>> wherePredicate) {
		FormDataSourceRoot formDataSource = getFormDataSourceRoot(formId, formDataSourceName);
		return ObjectContainer.getInstance(TemporaryDataManager.class).queryData(formDataSource, wherePredicate);
	}

	public static void callFormCmd(String userSessionId, String menuItemId, String callerKey, String methodName,
			String argObject) {
		// The JSON message is built before userSessionId is checked, so a blank id still throws
		// after the message is built and nothing is sent.
		JSONObject messageJson = new JSONObject();
		messageJson.put("messageType", "callFormCmd");
		messageJson.put("menuItemId", menuItemId);
		messageJson.put("methodName", methodName);
		messageJson.put("callerKey", callerKey);
		messageJson.put("argObject", argObject);
		String message = messageJson.toJSONString();

		if (StringUtils.isBlank(userSessionId)) {
			throw new ERPException(ERPExceptionType.WARN, "UserSessionId不允许为空");
		}

		WebSocketManager webSocketManager = DataAreaHelper.getInstance(WebSocketManager.class);
		Set<WebSocketModel> webSocketSet = webSocketManager.getWebSocketSet();
		// Every open socket is scanned. Sockets with a null session id are skipped, and each
		// socket whose id matches gets the same message, so a user with several connections
		// receives it several times. If no socket matches, the method returns without error.
		for (Iterator<WebSocketModel> iterator = webSocketSet.iterator(); iterator.hasNext();) {
			WebSocketModel webSocket = iterator.next();
			String who = webSocket.getUserSessionId();
			if (who != null) {
				if (who.equals(userSessionId)) {
					webSocket.sendMessage(message);
				}
			}
		}
	}

}
