/*
 * Builds form lookup results and restores single records for form data-source groups. doLookup can
 * merge a wildcard filter into the query table built from the query object, turns that table into
 * HQL, reads the column aliases from the HQL text and fills the result by running the query.
 * doRecordRestore reloads one record by its id from the posted map, or falls back to that map with
 * a version marker.
 */
package dravedor.erp.gotmodel.form.formlookup;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupArg;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupResult;
import dravedor.erp.gotmodel.query.QueryBuilder;
import dravedor.erp.gotmodel.query.QueryHqlObject;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.query.QueryWhereAndOr;
import dravedor.erp.gotmodel.query.QueryWhereItem;
import dravedor.erp.gotmodel.query.QueryWhereLeftBracket;
import dravedor.erp.gotmodel.query.QueryWhereRightBracket;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DravedorFormLookupHelper {
	/**
	 * Takes the text between the first "SELECT" and the first "FROM", splits it on commas and
	 * trims each part; "SELECT a, b FROM t" gives [a, b]. Returns null if either keyword is
	 * absent.
	 */
	private static ArrayList<String> parseSelectFields(String sql) {
		int from = sql.indexOf("SELECT");
		int to = sql.indexOf("FROM");
		if (from == -1 || to == -1)
			return null;
		sql = sql.substring(from + 6, to);
		String[] ds = sql.split(",");
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < ds.length; i++) {
			list.add(ds[i].trim());
		}
		return list;
	}

	public static FormDataSourceGroupResult doLookup(String fieldName, String filterFieldName, String baseFilter, Object queryObject,
			boolean dataPaging, int startIndex, int pageSize, boolean fromFirst) {
		QueryTable qt = QueryBuilder.getQueryTableFromObject(queryObject);
		FormDataSourceGroupResult result = new FormDataSourceGroupResult();
		// The filter is merged only when it contains "*"; otherwise the query table is used as it
		// is.
		if (qt != null && fieldName != null && baseFilter != null && baseFilter.indexOf("*") != -1) {
			boolean hasShortcut = false;
			if (qt.queryWhere != null) {
				for (QueryWhereItem qwi : qt.queryWhere) {
					if (!"shortcut".equals(qwi.tag))
						continue;
					qwi.fieldValue = baseFilter;
					qwi.leftBracket = QueryWhereLeftBracket.Bracket1;
					hasShortcut = true;
					break;
				}
			}
			if (!hasShortcut) {
				// With no shortcut item, a plain item on the lookup field is added and tagged
				// "filter".
				QueryWhereItem item = qt.createWhereItem(fieldName);
				item.fieldValue = baseFilter;
				item.tag = "filter";
			} else {
				QueryWhereItem item = qt.createWhereItem(fieldName);
				item.fieldValue = baseFilter;
				item.andOr = QueryWhereAndOr.Or;
				item.rightBracket = QueryWhereRightBracket.Bracket1;
				item.tag = "filter";
			}
		}
		QueryHqlObject qho = QueryBuilder.createQueryHqlObject(qt);
		if (qho != null) {
			String hql = qho.hql;
			result.groupAlias = qt.aliasName;
			result.aliasList = parseSelectFields(hql);
			result.fillResultByExecuteQuery(qho, dataPaging, startIndex, pageSize, fromFirst, false);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public static final FormDataSourceGroupResult doRecordRestore(FormDataSourceGroupArg arg) {
		Object result = null;
		Map<String, Object> map = (Map<String, Object>) arg.arg;
		if (map == null) {
			result = null;
		} else {
			// The record's values sit under key "0" of the argument map.
			map = (Map<String, Object>) map.get("0");
			if (map == null) {
				result = null;
			} else {
				String recId = map.get("recId").toString();
				// quotes are doubled so the id cannot break out of the HQL literal
				String sql = String.format("from %s t where t.RecId='%s'", MappingUtils.getMappingEntityName(arg.groupAlias), recId.replace("'", "''"));
				List<DravedorRecord> records = DAOHelper.getRecordList(DravedorRecord.class, sql);
				DravedorRecord record = records.isEmpty() ? null : records.get(0);
				result = toResultObject(record);
			}
		}
		// When no record is found, the posted map is returned instead; a recVersion of "-1" is
		// kept and any other value becomes "-2".
		if (result == null && map != null) {
			String recVersion = map.get("recVersion").toString();
			if (recVersion.equals("-1"))
				result = map;
			else {
				map.put("recVersion", "-2");
				result = map;
			}
		}
		FormDataSourceGroupResult gr = new FormDataSourceGroupResult();
		gr.aliasList = new ArrayList<String>();
		gr.aliasList.add(arg.groupAlias);
		gr.groupAlias = arg.groupAlias;
		// The count is 1 even when dataResult is null.
		gr.recordCounts = 1;
		gr.dataResult = result;
		return gr;
	}

	private static Object toResultObject(DravedorRecord record) {
		if (record == null)
			return null;
		// In debug mode the record is returned as a map, and a null map raises a WARN-type
		// exception.
		if (FrameworkEnvironment.isDebug()) {
			Map map = record.castToMap();
			if (map == null)
				throw new ERPException(ERPExceptionType.WARN, "castToMap null");
			return map;
		} else {
			return record;
		}
	}
}
