/*
 * Holds the context of one field group for a form command: the form, the group alias, the current
 * row, the selected rows and all rows. It turns their raw maps into typed records or into
 * normalized maps. Each row is a Map keyed by group alias, and its value is that group's field
 * map, so each row accessor first picks out that inner map. Selected-row accessors fall back to
 * the single current row when nothing usable is selected, while all-row accessors return empty
 * lists instead. The Orig variants fetch each row again by its recId through DAOHelper.
 */
package dravedor.erp.gotmodel.form.remote;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DataTypeHelper;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.datasource.FormDataSource;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.erp.gotmodel.table.DravedorRecordHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 命令执行 时的参数部分。字段 组，相关的信息
 */
public class CommandArgGroupInfo {
    public String formId;//formId (GUID)
    public String groupAlias;
    /**
     * Cache filled on the first getTableClass call; later changes to mainSourceTableName are not
     * picked up once it is set.
     */
    private Class tableClass;

    public String mainSourceTableName;//主数据源表名
    public String currentDataField;
    /**
     * Expected to be a Map whose entry under groupAlias is the group's field map; a non-Map value
     * makes the casts below throw ClassCastException.
     */
    public Object currentRecord;
    public List<?> selectedRecords;//绕过mock 这些数据实际是Map<String, Object>
    public List<?> allRecords;//绕过mock 这些数据实际是Map<String, Object>

    public QueryTable currentQuery;//当前组件的query
    public QueryTable formQuery;//form级别的query

    public boolean hasColumnAsSysSelectRecords;//是否在union中使用了别名为_sys_selectRecords_的列（即该列是否存在）


    /**
     * Returns null when there is no current row or the row has no entry for groupAlias; otherwise
     * wraps the field map as an instance of the resolved table class.
     */
    public DravedorRecord getCurrentRecord() {
        if (currentRecord == null)
            return null;
        Map tmp = (Map) currentRecord;
        if (tmp == null)
            return null;
        Object obj = tmp.get(groupAlias);
        if (obj == null)
            return null;
        return DravedorRecordHelper.castRecord((Map)obj,getTableClass());
    }

    /**
     * Same lookup as getCurrentRecord, but the result is a map with capitalized keys and
     * type-coerced values rather than a record.
     */
    public Map<String, Object> getCurrentMap() {
        if (currentRecord == null)
            return null;
        Map tmp = (Map) currentRecord;
        if (tmp == null)
            return null;
        Object obj = tmp.get(groupAlias);
        if (obj == null)
            return null;
        return convertToMap(obj);
    }
    /**
     * Ignores the field values sent with the command and returns whatever DAOHelper finds for the
     * row's recId, or null if nothing is found.
     */
    public DravedorRecord getCurrentRecordOrig() {
        if (currentRecord == null)
            return null;
        Map tmp = (Map) currentRecord;
        if (tmp == null)
            return null;
        Object obj = tmp.get(groupAlias);
        if (obj == null)
            return null;
        Map mapRecord = (Map) obj;
        // The field map must hold a non-null "recId" whose text parses as a long; otherwise
        // toString or parseLong throws.
        long recId = Long.parseLong(mapRecord.get("recId").toString());
        DravedorRecord origRecord = DAOHelper.findByRecId(getTableClass(), recId, false);
        return origRecord;
    }

    /**
     * Wraps the current record as a list of zero or one element, used as the fallback for
     * getSelectedRecords.
     */
    private List<? extends DravedorRecord> getCurrentRecords() {
        if(hasColumnAsSysSelectRecords){ //如果union中做了别名为 _sys_selectRecords_这样的操作，那么，通过API获取的 选择记录为空（改在获取到之后，在各自的函数中处理，避免潜在性能消耗）
            List<DravedorRecord> list = new ArrayList<>();
            return list;
        }
        DravedorRecord record = getCurrentRecord();
        if (record == null) {
            List<DravedorRecord> list = new ArrayList<>();
            return list;
        } else {
            List<DravedorRecord> list = new ArrayList<>();
            list.add(record);
            return list;
        }
    }
    /**
     * Map counterpart of getCurrentRecords, used as the fallback for getSelectedMaps.
     */
    private List<Map<String, Object>> getCurrentMaps() {
        if(hasColumnAsSysSelectRecords){ //如果union中做了别名为 _sys_selectRecords_这样的操作，那么，通过API获取的 选择记录为空（改在获取到之后，在各自的函数中处理，避免潜在性能消耗）
            List<Map<String, Object>> list = new ArrayList<>();
            return list;
        }
        Map record = getCurrentMap();
        if (record == null) {
            List<Map<String, Object>> list = new ArrayList<>();
            return list;
        } else {
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(record);
            return list;
        }
    }
    /**
     * Fallback for getSelectedRecordsOrig: zero or one record fetched again by recId.
     */
    private List<? extends DravedorRecord> getCurrentOrigRecords() {
        if(hasColumnAsSysSelectRecords){ //如果union中做了别名为 _sys_selectRecords_这样的操作，那么，通过API获取的 选择记录为空（改在获取到之后，在各自的函数中处理，避免潜在性能消耗）
            List<DravedorRecord> list = new ArrayList<>();
            return list;
        }
        DravedorRecord record = getCurrentRecordOrig();
        if (record == null) {
            List<DravedorRecord> list = new ArrayList<>();
            return list;
        } else {
            List<DravedorRecord> list = new ArrayList<>();
            list.add(record);
            return list;
        }
    }

    /**
     * Returns the selected rows as table records. It falls back to the current row when the list
     * is null or empty, when no table class resolves, or when no element yields a record.
     */
    public List<? extends DravedorRecord> getSelectedRecords() {
        if (selectedRecords == null) {
            return getCurrentRecords();
        }
        Class tableClass = getTableClass();
        if (tableClass == null) {
            return getCurrentRecords();
        }
        int length = selectedRecords.size();
        if (length == 0) {
            return getCurrentRecords();
        }

        List<DravedorRecord> list = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            Object record = selectedRecords.get(i);
            if (record != null) {
                Map tmp = null;
                // Elements that are not Maps throw ClassCastException here, which is caught so
                // that the element is skipped instead of failing the whole call.
                try {tmp = (Map)record;}
                catch (Throwable e) {tmp = null;}
                if (tmp != null) {
                    Object obj = tmp.get(groupAlias);
                    list.add(DravedorRecordHelper.castRecord((Map)obj,tableClass));
                }
            }
        }
        // Example: two selected elements that are both non-Map values leave the list empty, so the
        // result becomes the current record (if any).
        if (list.size() == 0) {
            return getCurrentRecords();
        } else {
            return list;
        }
    }

    /**
     * Unlike getSelectedRecords, a missing table class gives an empty list here rather than the
     * current-row fallback.
     */
    public List<Map<String, Object>> getSelectedMaps() {
        if (selectedRecords == null) {
            return getCurrentMaps();
        }
        Class tableClass = getTableClass();
        if (tableClass == null) {
            return new ArrayList<>();
        }
        int length = selectedRecords.size();
        if (length == 0) {
            return getCurrentMaps();
        }

        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            Object record = selectedRecords.get(i);
            if (record != null) {
                Map tmp = null;
                try {tmp = (Map)record;}
                catch (Throwable e) {tmp = null;}
                if (tmp != null) {
                    Object obj = tmp.get(groupAlias);
                    // Rows without an entry for this group are skipped, so the result can be
                    // shorter than selectedRecords.
                    if (obj != null)
                        list.add(convertToMap(obj));
                }
            }
        }
        if (list.size() == 0) {
            return getCurrentMaps();
        } else {
            return list;
        }
    }

    /**
     * Selected rows fetched again by recId; a row whose recId finds nothing is dropped, and if all
     * are dropped the current row's fetched record is used.
     */
    public List<? extends DravedorRecord> getSelectedRecordsOrig() {
        if (selectedRecords == null) {
            return getCurrentOrigRecords();
        }
        Class tableClass = getTableClass();
        if (tableClass == null) {
            return getCurrentOrigRecords();
        }
        int length = selectedRecords.size();
        if (length == 0) {
            return getCurrentOrigRecords();
        }

        List<DravedorRecord> list = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            Object record = selectedRecords.get(i);
            if (record != null) {
                Map tmp = null;
                try {tmp = (Map)record;}
                catch (Throwable e) {tmp = null;}
                // Only rows that carry this group's map are looked up; each one still needs a
                // parsable "recId", or parseLong throws.
                if (tmp != null && tmp.get(groupAlias) != null) {
                    Object obj = tmp.get(groupAlias);
                    Map mapRecord = (Map) obj;
                    long recId = Long.parseLong(mapRecord.get("recId").toString());
                    DravedorRecord origRecord = DAOHelper.findByRecId(getTableClass(), recId, false);
                    if (origRecord != null) {
                        list.add(origRecord);
                    }
                }
            }
        }
        if (list.size() == 0) {
            return getCurrentOrigRecords();
        } else {
            return list;
        }
    }

    /**
     * All rows as table records, with no current-row fallback: a null list, empty list, unresolved
     * table class or no convertible element all give an empty list.
     */
    public List<? extends DravedorRecord> getAllRecords() {
        if (allRecords == null) {
            return new ArrayList<>();
        }
        Class tableClass = getTableClass();
        if (tableClass == null) {
            return new ArrayList<>();
        }

        int length = allRecords.size();
        if (length == 0) {
            return new ArrayList<>();
        }

        List<DravedorRecord> list = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            Object record = allRecords.get(i);
            if (record != null) {
                Map tmp = null;
                try {tmp = (Map)record;}
                catch (Throwable e) {tmp = null;}
                if (tmp != null) {
                    Object obj = tmp.get(groupAlias);
                    list.add(DravedorRecordHelper.castRecord((Map)obj,tableClass));
                }
            }
        }
        if (list.size() == 0) {
            return new ArrayList<>();
        } else {
            return list;
        }
    }

    /**
     * All rows as converted maps; rows lacking this group's entry are skipped, and empty cases
     * return an empty list.
     */
    public List<Map<String, Object>> getAllMaps() {
        if (allRecords == null) {
            return new ArrayList<>();
        }
        Class tableClass = getTableClass();
        if (tableClass == null) {
            return new ArrayList<>();
        }

        int length = allRecords.size();
        if (length == 0) {
            return new ArrayList<>();
        }

        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            Object record = allRecords.get(i);
            if (record != null) {
                Map tmp = null;
                try {tmp = (Map)record;}
                catch (Throwable e) {tmp = null;}
                if (tmp != null) {
                    Object obj = tmp.get(groupAlias);
                    if (obj != null)
                        list.add(convertToMap(obj));
                }
            }
        }
        if (list.size() == 0) {
            return new ArrayList<>();
        } else {
            return list;
        }
    }


    public QueryTable getCurrentQuery()
    {
        return this.currentQuery;
    }
    public QueryTable getFormQuery()
    {
        return this.formQuery;
    }



    /**
     * Resolves the record class for the main source table through LayerClassLocator on first use
     * and caches it in tableClass.
     */
    private Class<? extends DravedorRecord> getTableClass()
    {
        if (tableClass == null)
            tableClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(LayerClassType.Table, mainSourceTableName);
        return tableClass;
    }

    // 按数据源字段类型转换值，键名首字母大写
    private Map<String, Object> convertToMap(Object obj) {

        // Requires formId and groupAlias to be set, because the field types come from the form's
        // data source for this group.
        DravedorForm form = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getFormById(formId);
        FormDataSource fds = form.formDataSource(this.groupAlias);


        Map map2 = (Map)obj;



        Map map = new HashMap<>();
        for (Object oe : map2.keySet()) {
            String key = (String) oe;


            // Field types are looked up by the capitalized key; for example, the key "qty" is
            // looked up as "Qty".
            DravedorDataType dravedorDataType = fds.getFieldType(StringHelper.upperFirst(key));


            Object value = map2.get(key);
            // A null value becomes an empty string, so a field with no type or with the string
            // type comes out as "" rather than null.
            if(value==null){
                value="";
            }

            // Boolean fields that already hold a Boolean and all string-typed fields keep their
            // value unchanged.
            if(!( DravedorDataType.TypeBoolean.equals(dravedorDataType) && value.getClass().equals(Boolean.class)  )){
                if(!( DravedorDataType.TypeString.equals(dravedorDataType) ) ){
                    // Long fields that do not already hold a Long are converted: "" becomes 0L and
                    // "12" becomes 12L; text that is not a number makes Long.valueOf throw
                    // NumberFormatException.
                    if(( DravedorDataType.TypeLong.equals(dravedorDataType) ) && !(   value.getClass().equals(Long.class)     )){
                        if("".equals(value)){
                            value= 0L;
                        }else {
                            value = Long.valueOf(value.toString());
                        }
                    }else {
                        // Other typed fields that still hold a String, such as a boolean field
                        // holding "true", are parsed by DataTypeHelper.cast; values of fields with
                        // no known type stay as they are.
                        if (value.getClass().equals(String.class) && dravedorDataType != null) {
                            value = DataTypeHelper.cast(fds.getFieldType(StringHelper.upperFirst(key)), (String) map2.get(key), false, true);
                        }
                    }
                }
            }




            // The output map uses capitalized keys, so a caller reads "Qty" rather than the
            // incoming "qty".
            map.put(StringHelper.upperFirst(key), value);
        }
        return map;
    }
}
