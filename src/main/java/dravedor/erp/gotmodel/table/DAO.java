/*
 * Declares the data access contract used for DravedorRecord objects and for ad hoc query results;
 * no implementation is given here, so every behaviour rests on the implementing class. Query
 * methods come in families of overloads that differ in how bind values are passed (none, a
 * positional Object array, or a Map keyed by String), whether a firstResult/maxResults window is
 * supplied, and whether a trailing boolean flag is given. Results come back as lists, Object
 * arrays, String-keyed maps, iterators, counts or single objects. Writes go through update
 * statements or through record insert, update and delete methods that also take lists.
 */
package dravedor.erp.gotmodel.table;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Any implementing class must supply every overload below, deprecated ones included, because Java
 * interface methods declared this way have no default body.
 */
public interface DAO {

    /**
     * Takes no arguments and is separate from the maxResults argument that the paged overloads
     * receive on each call; nothing in the declarations ties the two together.
     */
    public int getMaxListSize();

    /**
     * Returns List<?>, so callers must cast the elements; the overloads that follow return a raw
     * List instead.
     */
    public List<?> getList(String sql);

    /**
     * Deprecated like most raw-List getList forms, so any use draws a compiler deprecation
     * warning.
     */
    @Deprecated
    public List getList(String sql, Object[] params);

    /**
     * The Map form without paging is also deprecated; among the getList overloads that take bind
     * values, only the paged Map version stays undeprecated.
     */
    @Deprecated
    public List getList(String sql, Map<String, Object> params);

    /**
     * The two ints are a window start and a maximum count; the declaration does not say whether
     * firstResult counts from zero or what a non-positive maxResults means.
     */
    @Deprecated
    public List getList(String sql, int firstResult, int maxResults);

    @Deprecated
    public List getList(String sql, Object[] params, int firstResult, int maxResults);

    /**
     * Passing named values together with a window through this overload avoids the deprecated
     * getList forms.
     */
    public List getList(String sql, Map<String, Object> params, int firstResult, int maxResults);

    /**
     * The Class argument fixes T, bounded by DravedorRecord, so results arrive typed without
     * casts. The twelve overloads are the three bind styles times an optional window times an
     * optional trailing boolean, for example sql plus Object array plus window plus flag.
     */
    public <T extends DravedorRecord> List<T> getRecordList(Class<T> clazz, String sql);

    /**
     * Each getRecordList shape has a twin ending in boolean hasDeleted; the form without the flag
     * leaves its value to the implementation.
     */
    public <T extends DravedorRecord> List<T> getRecordList(Class<T> clazz, String sql, boolean hasDeleted);

    public <T extends DravedorRecord> List<T> getRecordList(Class<T> clazz, String sql, Object[] params);

    public <T extends DravedorRecord> List<T> getRecordList(Class<T> clazz, String sql, Object[] params, boolean hasDeleted);

    public <T extends DravedorRecord> List<T> getRecordList(Class<T> clazz, String sql, Map<String, Object> params);

    public <T extends DravedorRecord> List<T> getRecordList(Class<T> clazz, String sql, Map<String, Object> params, boolean hasDeleted);

    public <T extends DravedorRecord> List<T> getRecordList(Class<T> clazz, String sql, int firstResult, int maxResults);

    public <T extends DravedorRecord> List<T> getRecordList(Class<T> clazz, String sql, int firstResult, int maxResults, boolean hasDeleted);

    public <T extends DravedorRecord> List<T> getRecordList(Class<T> clazz, String sql, Object[] params, int firstResult, int maxResults);

    public <T extends DravedorRecord> List<T> getRecordList(Class<T> clazz, String sql, Object[] params, int firstResult, int maxResults, boolean hasDeleted);

    public <T extends DravedorRecord> List<T> getRecordList(Class<T> clazz, String sql, Map<String, Object> params, int firstResult, int maxResults);

    public <T extends DravedorRecord> List<T> getRecordList(Class<T> clazz, String sql, Map<String, Object> params, int firstResult, int maxResults, boolean hasDeleted);

    /**
     * Elements are typed as Object[] rather than as records, and unlike getRecordList there is no
     * boolean overload.
     */
    public List<Object[]> getRecordsList(String sql);

    public List<Object[]> getRecordsList(String sql, Object[] params);

    public List<Object[]> getRecordsList(String sql, Map<String, Object> params);

    public List<Object[]> getRecordsList(String sql, int firstResult, int maxResults);

    public List<Object[]> getRecordsList(String sql, Object[] params, int firstResult, int maxResults);

    public List<Object[]> getRecordsList(String sql, Map<String, Object> params, int firstResult, int maxResults);

    /**
     * Same six parameter shapes as getRecordsList, but the element type is left open as List<?>.
     */
    public List<?> getPropertiesList(String sql);

    public List<?> getPropertiesList(String sql, Object[] params);

    public List<?> getPropertiesList(String sql, Map<String, Object> params);

    public List<?> getPropertiesList(String sql, int firstResult, int maxResults);

    public List<?> getPropertiesList(String sql, Object[] params, int firstResult, int maxResults);

    public List<?> getPropertiesList(String sql, Map<String, Object> params, int firstResult, int maxResults);

    /**
     * Each element is a Map from String to Object; the six overloads mirror getPropertiesList one
     * for one.
     */
    public List<Map<String, Object>> getPropertiesListAliasMap(String sql);

    public List<Map<String, Object>> getPropertiesListAliasMap(String sql, Object[] params);

    public List<Map<String, Object>> getPropertiesListAliasMap(String sql, Map<String, Object> params);

    public List<Map<String, Object>> getPropertiesListAliasMap(String sql, int firstResult, int maxResults);

    public List<Map<String, Object>> getPropertiesListAliasMap(String sql, Object[] params, int firstResult, int maxResults);

    public List<Map<String, Object>> getPropertiesListAliasMap(String sql, Map<String, Object> params, int firstResult, int maxResults);

    /**
     * Returns an int, and no overload takes a window, so the count is not limited by firstResult
     * or maxResults.
     */
    public int getListCounts(String sql);

    public int getListCounts(String sql, Object[] params);

    public int getListCounts(String sql, Map<String, Object> params);

    /**
     * Returns a raw Iterator, so each element must be cast by the caller, unlike the typed
     * findIterator methods.
     */
    public Iterator getIterator(String sql);

    public Iterator getIterator(String sql, Object[] params);

    public Iterator getIterator(String sql, Map<String, Object> params);

    public Iterator getIterator(String sql, int firstResult, int maxResults);

    public Iterator getIterator(String sql, Object[] params, int firstResult, int maxResults);

    public Iterator getIterator(String sql, Map<String, Object> params, int firstResult, int maxResults);

    /**
     * Returns a plain Object; the three overloads cover only the bind styles, with no window and
     * no flag.
     */
    public Object getUniqueResult(String sql);

    public Object getUniqueResult(String sql, Object[] params);

    public Object getUniqueResult(String sql, Map<String, Object> params);

    /**
     * Typed single-record lookups: the Class argument sets the return type, so no cast is needed.
     */
    public <T extends DravedorRecord> T getUniqueRecord(Class<T> clazz, String sql);

    public <T extends DravedorRecord> T getUniqueRecord(Class<T> clazz, String sql, Object[] params);

    public <T extends DravedorRecord> T getUniqueRecord(Class<T> clazz, String sql, Map<String, Object> params);

    /**
     * Each bind style again has a twin with the trailing boolean.
     */
    public <T extends DravedorRecord> T getUniqueRecord(Class<T> clazz, String sql, boolean hasDeleted);

    public <T extends DravedorRecord> T getUniqueRecord(Class<T> clazz, String sql, Object[] params, boolean hasDeleted);

    public <T extends DravedorRecord> T getUniqueRecord(Class<T> clazz, String sql, Map<String, Object> params, boolean hasDeleted);

    /**
     * The deprecated untyped forms return the DravedorRecord base type, so a caller needing a
     * subclass must cast; the Class-taking overloads above avoid that.
     */
    @Deprecated
    public DravedorRecord getUniqueRecord(String sql);

    @Deprecated
    public DravedorRecord getUniqueRecord(String sql, Object[] params);

    @Deprecated
    public DravedorRecord getUniqueRecord(String sql, Map<String, Object> params);

    @Deprecated
    public DravedorRecord getUniqueRecord(String sql, boolean hasDeleted);

    @Deprecated
    public DravedorRecord getUniqueRecord(String sql, Object[] params, boolean hasDeleted);

    @Deprecated
    public DravedorRecord getUniqueRecord(String sql, Map<String, Object> params, boolean hasDeleted);

    /**
     * The id is a boxed Long, so null can be passed; the interface leaves the outcome of that to
     * the implementation.
     */
    public <T extends DravedorRecord> T findByRecId(Class<T> clazz, Long recId);

    public <T extends DravedorRecord> T findByRecId(Class<T> clazz, Long recId, boolean findHasDeleted);

    /**
     * Deprecated: identifies the target by a table name string instead of a Class, and returns the
     * base DravedorRecord type.
     */
    @Deprecated
    public DravedorRecord findByRecId(String tableName, Long recId);

    @Deprecated
    public DravedorRecord findByRecId(String tableName, Long recId, boolean findHasDeleted);

    /**
     * Same three parameter shapes as getUniqueResult, also returning a plain Object.
     */
    public Object getFirstResult(String sql);

    public Object getFirstResult(String sql, Object[] params);

    public Object getFirstResult(String sql, Map<String, Object> params);

    /**
     * Takes no query text; the lookup is expressed as one key and value, or below as a list of
     * FieldKeyValue.
     */
    public <T extends DravedorRecord> T findRecord(Class<T> clazz, String recordKey, Object recordValue);

    public <T extends DravedorRecord> T findRecord(Class<T> clazz, String recordKey, Object recordValue, boolean findHasDeleted);

    public <T extends DravedorRecord> T findRecord(Class<T> clazz, List<FieldKeyValue> recordKeyValueList);

    public <T extends DravedorRecord> T findRecord(Class<T> clazz, List<FieldKeyValue> recordKeyValueList, boolean findHasDeleted);

    /**
     * The list-returning counterparts of findRecord, with the same key forms and an optional
     * boolean.
     */
    public <T extends DravedorRecord> List<T> findList(Class<T> clazz, List<FieldKeyValue> recordKeyValueList);

    public <T extends DravedorRecord> List<T> findList(Class<T> clazz, List<FieldKeyValue> recordKeyValueList, boolean findHasDeleted);

    public <T extends DravedorRecord> List<T> findList(Class<T> clazz, String recordKey, Object recordValue);

    public <T extends DravedorRecord> List<T> findList(Class<T> clazz, String recordKey, Object recordValue, boolean findHasDeleted);

    /**
     * Windowed versions take firstResult and maxResults between the key arguments and the optional
     * flag.
     */
    public <T extends DravedorRecord> List<T> findList(Class<T> clazz, List<FieldKeyValue> recordKeyValueList, int firstResult, int maxResults);

    public <T extends DravedorRecord> List<T> findList(Class<T> clazz, List<FieldKeyValue> recordKeyValueList, int firstResult, int maxResults, boolean findHasDeleted);

    public <T extends DravedorRecord> List<T> findList(Class<T> clazz, String recordKey, Object recordValue, int firstResult, int maxResults);

    public <T extends DravedorRecord> List<T> findList(Class<T> clazz, String recordKey, Object recordValue, int firstResult, int maxResults, boolean findHasDeleted);

    /**
     * Returns Iterator<T> so elements are typed; no findIterator overload takes the boolean flag.
     */
    public <T extends DravedorRecord> Iterator<T> findIterator(Class<T> clazz, List<FieldKeyValue> recordKeyValueList);

    public <T extends DravedorRecord> Iterator<T> findIterator(Class<T> clazz, String recordKey, Object recordValue);

    public <T extends DravedorRecord> Iterator<T> findIterator(Class<T> clazz, List<FieldKeyValue> recordKeyValueList, int firstResult, int maxResults);

    public <T extends DravedorRecord> Iterator<T> findIterator(Class<T> clazz, String recordKey, Object recordValue, int firstResult, int maxResults);

    /**
     * Adds a list of FieldOrderBy after the key arguments, ahead of any window or flag.
     */
    public <T extends DravedorRecord> List<T> findList(Class<T> clazz, List<FieldKeyValue> recordKeyValueList, List<FieldOrderBy> recordOrderByList);

    public <T extends DravedorRecord> List<T> findList(Class<T> clazz, List<FieldKeyValue> recordKeyValueList, List<FieldOrderBy> recordOrderByList, boolean findHasDeleted);

    public <T extends DravedorRecord> List<T> findList(Class<T> clazz, String recordKey, Object recordValue, List<FieldOrderBy> recordOrderByList);

    public <T extends DravedorRecord> List<T> findList(Class<T> clazz, String recordKey, Object recordValue, List<FieldOrderBy> recordOrderByList, boolean findHasDeleted);

    public <T extends DravedorRecord> List<T> findList(Class<T> clazz, List<FieldKeyValue> recordKeyValueList, List<FieldOrderBy> recordOrderByList, int firstResult, int maxResults);

    public <T extends DravedorRecord> List<T> findList(Class<T> clazz, List<FieldKeyValue> recordKeyValueList, List<FieldOrderBy> recordOrderByList, int firstResult, int maxResults, boolean findHasDeleted);

    public <T extends DravedorRecord> List<T> findList(Class<T> clazz, String recordKey, Object recordValue, List<FieldOrderBy> recordOrderByList, int firstResult, int maxResults);

    public <T extends DravedorRecord> List<T> findList(Class<T> clazz, String recordKey, Object recordValue, List<FieldOrderBy> recordOrderByList, int firstResult, int maxResults, boolean findHasDeleted);

    /**
     * Ordered iterator forms, again with no boolean variant.
     */
    public <T extends DravedorRecord> Iterator<T> findIterator(Class<T> clazz, List<FieldKeyValue> recordKeyValueList, List<FieldOrderBy> recordOrderByList);

    public <T extends DravedorRecord> Iterator<T> findIterator(Class<T> clazz, String recordKey, Object recordValue, List<FieldOrderBy> recordOrderByList);

    public <T extends DravedorRecord> Iterator<T> findIterator(Class<T> clazz, List<FieldKeyValue> recordKeyValueList, List<FieldOrderBy> recordOrderByList, int firstResult, int maxResults);

    public <T extends DravedorRecord> Iterator<T> findIterator(Class<T> clazz, String recordKey, Object recordValue, List<FieldOrderBy> recordOrderByList, int firstResult, int maxResults);

    /**
     * Returns an int; both overloads require bind values, so there is no form taking query text
     * alone.
     */
    public int executeUpdate(String sql, Object[] params);

    public int executeUpdate(String sql, Map<String, Object> params);

    /**
     * Batch and single-record variants are paired; the batch forms take List<T> with T bounded by
     * DravedorRecord and return nothing.
     */
    public <T extends DravedorRecord> void batchInsertRecords(List<T> list);

    public void insertRecord(DravedorRecord record);

    /**
     * Update follows the same batch and single pairing as insert.
     */
    public <T extends DravedorRecord> void batchUpdateRecords(List<T> list);

    public void updateRecord(DravedorRecord record);

    /**
     * Delete follows the same pairing; none of these write methods report a count.
     */
    public <T extends DravedorRecord> void batchDeleteRecords(List<T> list);

    public void deleteRecord(DravedorRecord record);

    /**
     * Returns a plain Object for query text with no bind values, a Map, or an Object array.
     */
    public Object sqlQueryToUniqueResult(String sql);

    public Object sqlQueryToUniqueResult(String sql, Map<String, Object> params);

    public Object sqlQueryToUniqueResult(String sql, Object[] params);

    /**
     * Typed counterpart of sqlQueryToUniqueResult; the Class argument sets the return type.
     */
    public <T extends DravedorRecord> T sqlQueryToUniqueRecord(Class<T> clazz, String sql);

    public <T extends DravedorRecord> T sqlQueryToUniqueRecord(Class<T> clazz, String sql, Map<String, Object> params);

    public <T extends DravedorRecord> T sqlQueryToUniqueRecord(Class<T> clazz, String sql, Object[] params);

    /**
     * Unlike getList there is no overload taking a window without bind values, so paging needs a
     * Map or Object array as well.
     */
    public List<Object> sqlQueryToList(String sql);

    public List<Object> sqlQueryToList(String sql, Map<String, Object> params);

    public List<Object> sqlQueryToList(String sql, Object[] params);

    public List<Object> sqlQueryToList(String sql, Object[] params, int firstResult, int maxResults);

    public List<Object> sqlQueryToList(String sql, Map<String, Object> params, int firstResult, int maxResults);

    /**
     * Each element is a Map from String to Object; the five overloads match sqlQueryToList's
     * parameter shapes.
     */
    public List<Map<String, Object>> sqlQueryToListAliasMap(String sql);

    public List<Map<String, Object>> sqlQueryToListAliasMap(String sql, Object[] params);

    public List<Map<String, Object>> sqlQueryToListAliasMap(String sql, Map<String, Object> params);

    public List<Map<String, Object>> sqlQueryToListAliasMap(String sql, Object[] params, int firstResult, int maxResults);

    public List<Map<String, Object>> sqlQueryToListAliasMap(String sql, Map<String, Object> params, int firstResult, int maxResults);

    /**
     * Typed list counterpart with the same five shapes and no boolean flag.
     */
    public <T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> clazz, String sql);

    public <T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> clazz, String sql, Object[] params);

    public <T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> clazz, String sql, Map<String, Object> params);

    public <T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> clazz, String sql, Object[] params, int firstResult, int maxResults);

    public <T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> clazz, String sql, Map<String, Object> params, int firstResult, int maxResults);

    /**
     * Unlike executeUpdate, this family includes a form with no bind values; all three return an
     * int.
     */
    public int sqlExecuteUpdate(String sql);

    public int sqlExecuteUpdate(String sql, Map<String, Object> params);

    public int sqlExecuteUpdate(String sql, Object[] params);
}
