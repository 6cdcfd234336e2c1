/*
 * Static front for data access: each public method fetches the DAO bound to the current data area
 * through getDao, hands its arguments over unchanged and returns whatever that DAO returns. The
 * class keeps no state, so the DAO is looked up again on every call, and two calls in a row reach
 * the same instance only while the current data area stays the same. Overloads come in families
 * that differ only in how parameters are given (none, a positional Object[] or a named Map), in
 * optional offset/returnCount paging, and in an optional trailing isImpsForUpd flag that is passed
 * along as is.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.List;
import java.util.Map;

/**
 * Every member is static. If the DAO cannot be resolved, the ERPException from getDao is what
 * callers of any method here see, and it is thrown before any query argument reaches a DAO.
 */
public final class DAOHelper {

	/**
	 * Nothing is cached, so the value comes from whichever DAO the current data area holds at call
	 * time.
	 */
	public static int getMaxListSize() {
		return getDao().getMaxListSize();
	}
	
	/**
	 * The Class argument fixes the element type T of the returned list. A literal null as the
	 * third argument does not compile, because both the Object[] and the Map overloads accept it;
	 * cast it to the intended type.
	 */
	public static <T extends DravedorRecord> List<T> getRecordList(Class<T> clazz, String queryId) {
		return getDao().getRecordList(clazz, queryId);
	}
	
	public static <T extends DravedorRecord> List<T> getRecordList(Class<T> clazz, String queryId, Object[] paramValues) {
		return getDao().getRecordList(clazz, queryId, paramValues);
	}
	
	public static <T extends DravedorRecord> List<T> getRecordList(Class<T> clazz, String queryId, Map<String, Object> paramMap) {
		return getDao().getRecordList(clazz, queryId, paramMap);
	}
	
	/**
	 * offset and returnCount are forwarded untouched, so range checks and the meaning of zero or
	 * negative values are left to the DAO.
	 */
	public static <T extends DravedorRecord> List<T> getRecordList(Class<T> clazz, String queryId, int offset, int returnCount) {
		return getDao().getRecordList(clazz, queryId, offset, returnCount);
	}
	
	public static <T extends DravedorRecord> List<T> getRecordList(Class<T> clazz, String queryId, Object[] paramValues, int offset, int returnCount) {
		return getDao().getRecordList(clazz,queryId, paramValues, offset, returnCount);
	}
	
	public static <T extends DravedorRecord> List<T> getRecordList(Class<T> clazz, String queryId, Map<String, Object> paramMap, int offset, int returnCount) {
		return getDao().getRecordList(clazz, queryId, paramMap, offset, returnCount);
	}

	/**
	 * Rows come back as Object[] with no Class argument, so callers read columns by position and
	 * cast each value themselves.
	 */
	public static List<Object[]> getRecordsList(String queryId) {
		return getDao().getRecordsList(queryId);
	}
	
	public static List<Object[]> getRecordsList(String queryId, Object[] paramValues) {
		return getDao().getRecordsList(queryId, paramValues);
	}
	
	public static List<Object[]> getRecordsList(String queryId, Map<String, Object> paramMap) {
		return getDao().getRecordsList(queryId, paramMap);
	}
	
	/**
	 * A call such as (queryId, 0, 10) resolves here, not to the Object[] form, because int
	 * arguments cannot be converted to an array.
	 */
	public static List<Object[]>getRecordsList(String queryId, int offset, int returnCount) {
		return getDao().getRecordsList(queryId, offset, returnCount);
	}
	
	public static List<Object[]> getRecordsList(String queryId, Object[] paramValues, int offset, int returnCount) {
		return getDao().getRecordsList(queryId, paramValues, offset, returnCount);
	}
	
	public static List<Object[]> getRecordsList(String queryId, Map<String, Object> paramMap, int offset, int returnCount) {
		return getDao().getRecordsList(queryId, paramMap, offset, returnCount);
	}

	/**
	 * The result is a raw List, so assigning it to a typed list compiles only with an unchecked
	 * warning and nothing here checks the element types.
	 */
	public static List getPropertiesList(String queryId) {
		return getDao().getPropertiesList(queryId);
	}
	
	public static List getPropertiesList(String queryId, Object[] paramValues) {
		return getDao().getPropertiesList(queryId, paramValues);
	}
	
	public static List getPropertiesList(String queryId, Map<String, Object> paramMap) {
		return getDao().getPropertiesList(queryId, paramMap);
	}
	
	public static List getPropertiesList(String queryId, int offset, int returnCount) {
		return getDao().getPropertiesList(queryId, offset, returnCount);
	}
	
	public static List getPropertiesList(String queryId, Object[] paramValues, int offset, int returnCount) {
		return getDao().getPropertiesList(queryId, paramValues, offset, returnCount);
	}
	
	public static List getPropertiesList(String queryId, Map<String, Object> paramMap, int offset, int returnCount) {
		return getDao().getPropertiesList(queryId, paramMap, offset, returnCount);
	}
	
	/**
	 * Each row comes back as a String-keyed Map instead of an array; the same six argument shapes
	 * as the list families above are offered.
	 */
	public static List<Map<String, Object>> getPropertiesListAliasMap(String queryId) {
		return getDao().getPropertiesListAliasMap(queryId);
	}
	
	public static List<Map<String, Object>> getPropertiesListAliasMap(String queryId, Object[] paramValues) {
		return getDao().getPropertiesListAliasMap(queryId, paramValues);
	}
	
	public static List<Map<String, Object>> getPropertiesListAliasMap(String queryId, Map<String, Object> paramMap) {
		return getDao().getPropertiesListAliasMap(queryId, paramMap);
	}
	
	public static List<Map<String, Object>> getPropertiesListAliasMap(String queryId, int offset, int returnCount) {
		return getDao().getPropertiesListAliasMap(queryId, offset, returnCount);
	}
	
	public static List<Map<String, Object>> getPropertiesListAliasMap(String queryId, Object[] paramValues, int offset, int returnCount) {
		return getDao().getPropertiesListAliasMap(queryId, paramValues, offset, returnCount);
	}
	
	public static List<Map<String, Object>> getPropertiesListAliasMap(String queryId, Map<String, Object> paramMap, int offset, int returnCount) {
		return getDao().getPropertiesListAliasMap(queryId, paramMap, offset, returnCount);
	}
	
	/**
	 * The no-parameter, array and map forms mirror the list queries, so the queryId and parameters
	 * given to a paged fetch can be given here unchanged.
	 */
	public static int getListCounts(String queryId) {
		return getDao().getListCounts(queryId);
	}
	
	public static int getListCounts(String queryId, Object[] paramValues) {
		return getDao().getListCounts(queryId, paramValues);
	}
	
	public static int getListCounts(String queryId, Map<String, Object> paramMap) {
		return getDao().getListCounts(queryId, paramMap);
	}
	
	/**
	 * The result is a plain Object that the caller must cast; the literal-null ambiguity between
	 * the Object[] and Map forms applies here too.
	 */
	public static Object getUniqueResult(String queryId) {
		return getDao().getUniqueResult(queryId);
	}
	
	public static Object getUniqueResult(String queryId, Object[] paramValues) {
		return getDao().getUniqueResult(queryId, paramValues);
	}
	
	public static Object getUniqueResult(String queryId, Map<String, Object> paramMap){
		return getDao().getUniqueResult(queryId, paramMap);
	}
	
	/**
	 * The Class argument types the single result as T.
	 */
	public static <T extends DravedorRecord> T getUniqueRecord(Class<T> clazz, String queryId) {
		return getDao().getUniqueRecord(clazz, queryId);
	}
	
	public static <T extends DravedorRecord> T getUniqueRecord(Class<T> clazz, String queryId, Object[] paramValues) {
		return getDao().getUniqueRecord(clazz, queryId, paramValues);
	}
	
	public static <T extends DravedorRecord> T getUniqueRecord(Class<T> clazz, String queryId, Map<String, Object> paramMap) {
		return getDao().getUniqueRecord(clazz, queryId, paramMap);
	}
	
	/**
	 * With (Class, String, boolean) and (Class, String, Object[]) both present, a literal true or
	 * false always resolves to this overload.
	 */
	public static <T extends DravedorRecord> T getUniqueRecord(Class<T> clazz, String queryId, boolean isImpsForUpd) {
		return getDao().getUniqueRecord(clazz, queryId, isImpsForUpd);
	}
	
	public static <T extends DravedorRecord> T getUniqueRecord(Class<T> clazz, String queryId, Object[] paramValues, boolean isImpsForUpd) {
		return getDao().getUniqueRecord(clazz, queryId, paramValues, isImpsForUpd);
	}
	
	public static <T extends DravedorRecord> T getUniqueRecord(Class<T> clazz, String queryId, Map<String, Object> paramMap, boolean isImpsForUpd) {
		return getDao().getUniqueRecord(clazz, queryId, paramMap, isImpsForUpd);
	}
	
	/**
	 * recId is a boxed Long, and an int literal cannot be boxed to Long, so a call like
	 * findByRecId(X.class, 5) does not compile; pass a long literal or a Long.
	 */
	public static <T extends DravedorRecord> T findByRecId(Class<T> clazz, Long recId) {
		return getDao().findByRecId(clazz, recId);
	}
	
	public static <T extends DravedorRecord> T findByRecId(Class<T> clazz, Long recId, boolean isImpsForUpd) {
		return getDao().findByRecId(clazz, recId, isImpsForUpd);
	}
	
	/**
	 * Same three parameter shapes as getUniqueResult, again returning a plain Object for the
	 * caller to cast.
	 */
	public static Object getFirstResult(String queryId) {
		return getDao().getFirstResult(queryId);
	}
	
	public static Object getFirstResult(String queryId, Object[] paramValues) {
		return getDao().getFirstResult(queryId, paramValues);
	}
	
	public static Object getFirstResult(String queryId, Map<String, Object> paramMap) {
		return getDao().getFirstResult(queryId, paramMap);
	}
	
	/**
	 * Both forms require parameters, either as an array or as a map; the int from the DAO is
	 * returned as is.
	 */
	public static int executeUpdate(String queryId, Object[] paramValues) {
		return getDao().executeUpdate(queryId, paramValues);
	}
	
	public static int executeUpdate(String queryId, Map<String, Object> paramMap) {
		return getDao().executeUpdate(queryId, paramMap);
	}
	
	/**
	 * The caller's list object itself is handed to the DAO; nothing is returned, so failures can
	 * only come back as exceptions.
	 */
	public static <T extends DravedorRecord> void batchInsertRecords(List<T> records) {
		getDao().batchInsertRecords(records);
	}
	
	public static <T extends DravedorRecord> void batchUpdateRecords(List<T> records) {
		getDao().batchUpdateRecords(records);
	}
	
	public static <T extends DravedorRecord> void batchDeleteRecords(List<T> records) {
		getDao().batchDeleteRecords(records);
	}
	
	/**
	 * Matches on a single property name/value pair. The overloads just below take a
	 * List<FieldKeyValue> instead of one pair.
	 */
	public static <T extends DravedorRecord> T findRecord(Class<T> clazz, String propertyName, Object propertyValue) {
		return getDao().findRecord(clazz, propertyName, propertyValue);
	}
	
	public static <T extends DravedorRecord> T findRecord(Class<T> clazz, String propertyName, Object propertyValue, 
			boolean isImpsForUpd) {
		return getDao().findRecord(clazz, propertyName, propertyValue, isImpsForUpd);
	}
	
	public static <T extends DravedorRecord> T findRecord(Class<T> clazz, List<FieldKeyValue> fieldKeyValues) {
		return getDao().findRecord(clazz, fieldKeyValues);
	}
	
	public static <T extends DravedorRecord> T findRecord(Class<T> clazz, List<FieldKeyValue> fieldKeyValues, 
			boolean isImpsForUpd) {
		return getDao().findRecord(clazz, fieldKeyValues, isImpsForUpd);
	}
	
	/**
	 * Each findList overload is one combination of: criteria as a property pair or a FieldKeyValue
	 * list, an optional FieldOrderBy list, optional paging and, further down, an optional
	 * isImpsForUpd flag. Every overload forwards its arguments in the same order it receives them.
	 */
	public static <T extends DravedorRecord> List<T> findList(Class<T> clazz, List<FieldKeyValue> fieldKeyValues) {
		return getDao().findList(clazz, fieldKeyValues);
	}
	
	public static <T extends DravedorRecord> List<T> findList(Class<T> clazz, String propertyName, Object propertyValue) {
		return getDao().findList(clazz, propertyName, propertyValue);
	}
	
	public static <T extends DravedorRecord> List<T> findList(Class<T> clazz, List<FieldKeyValue> fieldKeyValues, int offset, int returnCount) {
		return getDao().findList(clazz, fieldKeyValues, offset, returnCount);
	}
	
	public static <T extends DravedorRecord> List<T> findList(Class<T> clazz, String propertyName, Object propertyValue, int offset, int returnCount) {
		return getDao().findList(clazz, propertyName, propertyValue, offset, returnCount);
	}
	
	public static <T extends DravedorRecord> List<T> findList(Class<T> clazz, List<FieldKeyValue> fieldKeyValues, List<FieldOrderBy> fieldOrderBys) {
		return getDao().findList(clazz, fieldKeyValues, fieldOrderBys);	
	}
	
	public static <T extends DravedorRecord> List<T> findList(Class<T> clazz, String propertyName, Object propertyValue, 
			List<FieldOrderBy> fieldOrderBys) {
		return getDao().findList(clazz, propertyName, propertyValue, fieldOrderBys);
	}
	
	public static <T extends DravedorRecord> List<T> findList(Class<T> clazz, List<FieldKeyValue> fieldKeyValues, List<FieldOrderBy> fieldOrderBys, 
			int offset, int returnCount) {
		return getDao().findList(clazz, fieldKeyValues, fieldOrderBys, offset, returnCount);
	}
	
	public static <T extends DravedorRecord> List<T> findList(Class<T> clazz, String propertyName, Object propertyValue, 
			List<FieldOrderBy> fieldOrderBys, int offset, int returnCount) {
		return getDao().findList(clazz, propertyName, propertyValue, fieldOrderBys, offset, returnCount);
	}
	
	/**
	 * These methods take SQL text rather than a queryId; the string is passed to the DAO
	 * unmodified, and values go in paramMap or paramValues.
	 */
	public static Object sqlQueryToUniqueResult(String sql) {
		return getDao().sqlQueryToUniqueResult(sql);
	}
	
	public static Object sqlQueryToUniqueResult(String sql, Map<String, Object> paramMap) {
		return getDao().sqlQueryToUniqueResult(sql, paramMap);
	}
	
	public static Object sqlQueryToUniqueResult(String sql, Object[]paramValues) {
		return getDao().sqlQueryToUniqueResult(sql, paramValues);
	}
	
	/**
	 * Typed counterpart of sqlQueryToUniqueResult: the Class argument sets the return type T.
	 */
	public static <T extends DravedorRecord> T sqlQueryToUniqueRecord(Class<T> clazz, String sql) {
		return getDao().sqlQueryToUniqueRecord(clazz, sql);
	}
	
	public static <T extends DravedorRecord> T sqlQueryToUniqueRecord(Class<T> clazz, String sql, Map<String, Object> paramMap) {
		return getDao().sqlQueryToUniqueRecord(clazz, sql, paramMap);
	}
	
	public static <T extends DravedorRecord> T sqlQueryToUniqueRecord(Class<T> clazz, String sql, Object[] paramValues) {
		return getDao().sqlQueryToUniqueRecord(clazz, sql, paramValues);
	}
	
	/**
	 * Returns List<Object>. Paging is offered only together with an array or a map of parameters.
	 */
	public static List<Object> sqlQueryToList(String sql) {
		return getDao().sqlQueryToList(sql);
	}
	
	public static List<Object> sqlQueryToList(String sql, Map<String, Object> paramMap) {
		return getDao().sqlQueryToList(sql, paramMap);
	}
	
	public static List<Object> sqlQueryToList(String sql, Object[] paramValues) {
		return getDao().sqlQueryToList(sql, paramValues);
	}
	
	public static List<Object> sqlQueryToList(String sql, Object[] paramValues, int offset, int returnCount) {
		return getDao().sqlQueryToList(sql, paramValues, offset, returnCount);
	}
	
	public static List<Object> sqlQueryToList(String sql, Map<String, Object> paramMap, int offset, int returnCount) {
		return getDao().sqlQueryToList(sql, paramMap, offset, returnCount);
	}
	
	public static List<Map<String, Object>> sqlQueryToListAliasMap(String sql) {
		return getDao().sqlQueryToListAliasMap(sql);
	}
	
	public static List<Map<String, Object>> sqlQueryToListAliasMap(String sql, Object[] paramValues) {
		return getDao().sqlQueryToListAliasMap(sql, paramValues);
	}
	
	public static List<Map<String, Object>> sqlQueryToListAliasMap(String sql, Map<String, Object> paramMap) {
		return getDao().sqlQueryToListAliasMap(sql, paramMap);
	}
	
	public static List<Map<String, Object>> sqlQueryToListAliasMap(String sql, Object[] paramValues, int offset, int returnCount) {
		return getDao().sqlQueryToListAliasMap(sql, paramValues, offset, returnCount);
	}
	
	public static List<Map<String, Object>> sqlQueryToListAliasMap(String sql, Map<String, Object> paramMap, int offset, int returnCount) {
		return getDao().sqlQueryToListAliasMap(sql, paramMap, offset, returnCount);
	}
	
	/**
	 * entityClass plays the same role as clazz in the other typed methods, fixing T.
	 */
	public static <T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> entityClass, String sql) {
		return getDao().sqlQueryToRecordList(entityClass, sql);
	}
	
	public static <T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> entityClass, String sql, Object[] paramValues) {
		return getDao().sqlQueryToRecordList(entityClass, sql, paramValues);
	}
	
	public static <T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> entityClass, String sql, Map<String, Object> paramMap) {
		return getDao().sqlQueryToRecordList(entityClass, sql, paramMap);
	}
	
	public static <T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> entityClass, String sql, Object[] paramValues, 
			int offset, int returnCount) {
		return getDao().sqlQueryToRecordList(entityClass, sql, paramValues, offset, returnCount);
	}
	
	public static <T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> entityClass, String sql, Map<String, Object> paramMap,
			int offset, int returnCount) {
		return getDao().sqlQueryToRecordList(entityClass, sql, paramMap, offset, returnCount);
	}
	
	/**
	 * Unlike executeUpdate, this form also accepts SQL with no parameters at all.
	 */
	public static int sqlExecuteUpdate(String sql) {
		return getDao().sqlExecuteUpdate(sql);
	}
	
	public static int sqlExecuteUpdate(String sql, Map<String, Object> paramMap) {
		return getDao().sqlExecuteUpdate(sql, paramMap);
	}
	
	public static int sqlExecuteUpdate(String sql, Object[] paramValues) {
		return getDao().sqlExecuteUpdate(sql, paramValues);
	}
	
	/**
	 * These repeat the earlier getRecordList overloads with isImpsForUpd last, so omitting the
	 * flag still reaches the earlier set.
	 */
	public static <T extends DravedorRecord> List<T> getRecordList(Class<T> clazz, String queryId, boolean isImpsForUpd) {
		return getDao().getRecordList(clazz, queryId, isImpsForUpd);
	}
	
	public static <T extends DravedorRecord> List<T> getRecordList(Class<T> clazz, String queryId, Object[] paramValues, boolean isImpsForUpd) {
		return getDao().getRecordList(clazz, queryId, paramValues, isImpsForUpd);
	}
	
	public static <T extends DravedorRecord> List<T> getRecordList(Class<T> clazz, String queryId, Map<String, Object> paramMap, boolean isImpsForUpd) {
		return getDao().getRecordList(clazz, queryId, paramMap, isImpsForUpd);
	}
	
	/**
	 * Argument order is offset, then returnCount, then the flag; swapping the two ints still
	 * compiles.
	 */
	public static <T extends DravedorRecord> List<T> getRecordList(Class<T> clazz, String queryId, int offset, int returnCount, boolean isImpsForUpd) {
		return getDao().getRecordList(clazz, queryId, offset, returnCount, isImpsForUpd);
	}
	
	public static <T extends DravedorRecord> List<T> getRecordList(Class<T> clazz, String queryId, Object[] paramValues, int offset, int returnCount, 
			boolean isImpsForUpd) {
		return getDao().getRecordList(clazz, queryId, paramValues, offset, returnCount, isImpsForUpd);
	}
	
	public static <T extends DravedorRecord> List<T> getRecordList(Class<T> clazz, String queryId, Map<String, Object> paramMap, 
			int offset, int returnCount, boolean isImpsForUpd) {
		return getDao().getRecordList(clazz, queryId, paramMap, offset, returnCount, isImpsForUpd);
	}
	
	/**
	 * Flagged counterparts of the findList overloads above, with the same argument order plus
	 * isImpsForUpd at the end.
	 */
	public static <T extends DravedorRecord> List<T> findList(Class<T> clazz, List<FieldKeyValue> fieldKeyValues, boolean isImpsForUpd) {
		return getDao().findList(clazz, fieldKeyValues, isImpsForUpd);
	}
	
	public static <T extends DravedorRecord> List<T> findList(Class<T> clazz, String propertyName, Object propertyValue, boolean isImpsForUpd) {
		return getDao().findList(clazz, propertyName, propertyValue, isImpsForUpd);
	}
	
	public static <T extends DravedorRecord> List<T> findList(Class<T> clazz, List<FieldKeyValue> fieldKeyValues, int offset, int returnCount, boolean isImpsForUpd) {
		return getDao().findList(clazz, fieldKeyValues, offset, returnCount, isImpsForUpd);
	}
	
	public static <T extends DravedorRecord> List<T> findList(Class<T> clazz, String propertyName, Object propertyValue, int offset, int returnCount, boolean isImpsForUpd) {
		return getDao().findList(clazz, propertyName, propertyValue, offset, returnCount, isImpsForUpd);
	}
	
	public static <T extends DravedorRecord> List<T> findList(Class<T> clazz, List<FieldKeyValue> fieldKeyValues, List<FieldOrderBy> fieldOrderBys, boolean isImpsForUpd) {
		return getDao().findList(clazz, fieldKeyValues, fieldOrderBys, isImpsForUpd);
	}
	
	public static <T extends DravedorRecord> List<T> findList(Class<T> clazz, String propertyName, Object propertyValue, List<FieldOrderBy> fieldOrderBys, 
																boolean isImpsForUpd) {
		return getDao().findList(clazz, propertyName, propertyValue, fieldOrderBys, isImpsForUpd);
	}
	
	public static <T extends DravedorRecord> List<T> findList(Class<T> clazz, List<FieldKeyValue> fieldKeyValues, List<FieldOrderBy> fieldOrderBys, 
																	int offset, int returnCount, boolean isImpsForUpd) {
		return getDao().findList(clazz, fieldKeyValues, fieldOrderBys, offset, returnCount, isImpsForUpd);
	}
	
	public static <T extends DravedorRecord> List<T> findList(Class<T> clazz, String propertyName, Object propertyValue, List<FieldOrderBy> fieldOrderBys, 
																	int offset, int returnCount, boolean isImpsForUpd) {
		return getDao().findList(clazz, propertyName, propertyValue, fieldOrderBys, offset, returnCount, isImpsForUpd);
	}
	
	/**
	 * Looks up the DAO for the current data area from DataAreaObjectContainer on each call and
	 * throws an ERPException of type WARN when none is bound, so no public method ever
	 * dereferences a null DAO.
	 */
	private static DAO getDao() {
		DAO dao = DataAreaObjectContainer.getCurrentDataAreaInstance(DAO.class);
		if(dao == null) {
			throw new ERPException(ERPExceptionType.WARN, "获取DAO失败");
		}
		return dao;
	}
	
}
