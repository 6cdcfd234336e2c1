package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.security.UserSession;
import dravedor.erp.gotmodel.gotnode.GOT_Property_RecordCM;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

import java.sql.Date;
import java.sql.Time;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 记录辅助方法：按表的记录变更模式（RecordCM）填写创建/修改信息，记录列表转换为Map列表
 */
public class RecordUtil {

	private RecordUtil() {
	}

	/**
	 * 新增前填写创建及修改信息
	 */
	public static void prepareDoInsert(DravedorRecord record) {
		GOT_Table tableEntity = record.findTableEntity();
		GOT_Property_RecordCM recordCM = tableEntity.getRecordCM();
		UserSession userSession = UserSession.current();
		Date today = Date.valueOf(LocalDate.now());
		Time now = Time.valueOf(LocalTime.now().withNano(0));

		if (recordCM == GOT_Property_RecordCM.DateTimeBy || recordCM == GOT_Property_RecordCM.DateTimeBySession) {
			String userId = userSession == null ? "" : userSession.getUserId();
			record.setCreatedBy(userId);
			record.setCreatedDate(today);
			record.setCreatedTime(now);
			record.setModifiedBy(userId);
			record.setModifiedDate(today);
			record.setModifiedTime(now);
		}
		if (recordCM == GOT_Property_RecordCM.DateTimeBySession || recordCM == GOT_Property_RecordCM.Session) {
			String sessionId = userSession == null ? "" : userSession.getUserSessionId();
			record.setCreatedSessionId(sessionId);
			record.setModifiedSessionId(sessionId);
		}
	}

	/**
	 * 更新前填写修改信息
	 */
	public static void prepareDoUpdate(DravedorRecord record) {
		GOT_Table tableEntity = record.findTableEntity();
		GOT_Property_RecordCM recordCM = tableEntity.getRecordCM();
		UserSession userSession = UserSession.current();

		if (recordCM == GOT_Property_RecordCM.DateTimeBy || recordCM == GOT_Property_RecordCM.DateTimeBySession) {
			record.setModifiedBy(userSession == null ? "" : userSession.getUserId());
			record.setModifiedDate(Date.valueOf(LocalDate.now()));
			record.setModifiedTime(Time.valueOf(LocalTime.now().withNano(0)));
		}
		if (recordCM == GOT_Property_RecordCM.DateTimeBySession || recordCM == GOT_Property_RecordCM.Session) {
			record.setModifiedSessionId(userSession == null ? "" : userSession.getUserSessionId());
		}
	}

	/**
	 * 将查询结果转换为Map列表：<br>
	 * 记录 -> Map；多个别名的行（Object[]）中的记录 -> Map；按名称返回的聚合行 -> 名称为键的Map；已是Map的行保持不变
	 * 
	 * @param list 查询结果
	 * @param aliasList 查询的别名列表
	 * @param names 聚合查询的列名称，非聚合查询时为null
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static List convertRecordListToMapList(List<DravedorRecord> list, List<String> aliasList, List<String> names) {
		if (list == null) {
			return null;
		}
		List result = new ArrayList(list.size());
		for (Object row : (List) list) {
			if (row instanceof DravedorRecord) {
				result.add(((DravedorRecord) row).castToMap());
			} else if (row instanceof Map) {
				result.add(row);
			} else if (names != null && names.size() > 0) {
				Object[] values = row instanceof Object[] ? (Object[]) row : new Object[] { row };
				Map<String, Object> map = new HashMap<>();
				for (int i = 0; i < names.size() && i < values.length; i++) {
					map.put(names.get(i), values[i]);
				}
				result.add(map);
			} else if (row instanceof Object[]) {
				Object[] values = (Object[]) row;
				Object[] items = new Object[values.length];
				for (int i = 0; i < values.length; i++) {
					items[i] = values[i] instanceof DravedorRecord ? ((DravedorRecord) values[i]).castToMap() : values[i];
				}
				result.add(items);
			} else {
				result.add(row);
			}
		}
		return result;
	}
}
