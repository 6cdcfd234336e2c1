/*
 * Static helpers for records of tables described in the GOT model, with metadata looked up through
 * ObjectContainer on every call and no shared state besides the logger. Maps are turned into
 * records or typed scalar values, and fields are read or written by name through reflection,
 * including "Component.Item" paths into component fields. Line numbers come from the highest
 * stored value plus one, and number sequences are delegated to NumSeqManager. The remaining
 * methods walk the data types for which a table is the main table: listRecordRef counts rows in
 * other tables that hold a record's key value, updateRecordRef rewrites them to a new value and
 * then updates the record itself, and checkRecordRef throws on the first one found.
 * validateRecordFieldRef runs the opposite check, confirming that each key value a record holds
 * exists in the table it refers to.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.util.ReflectUtils;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DataTypeHelper;
import dravedor.erp.gotmodel.datatype.DravedorComponent;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.event.table.DataAdjustEvent;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataType;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent.DataTypeArrayItem;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeString;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableField;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldBoolean;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldComponent;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldString;
import dravedor.erp.gotmodel.query.QueryHqlObject;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 记录助手.
 */
public class DravedorRecordHelper
{
    /**
     * Used only by updateRecordRef, which logs each referencing row that failed with a non-blank
     * ERPException message before collecting that message.
     */
    private static Logger log = Logger.getLogger(DravedorRecordHelper.class);

    /**
     * Returns null for a null map or class. Otherwise the map must hold a "recId" entry: a missing
     * entry fails on toString(), and non-numeric text fails in Long.parseLong. Neither failure is
     * caught here. An existing row is reloaded and then overwritten from the map. For example,
     * {"recId": "42", ...} with no stored row 42 yields a new instance with recId 42 and
     * recVersion -1, filled by cast.
     */
    public static DravedorRecord castRecord(Map<String, Object> map, Class<? extends DravedorRecord> tableClass)
    {
        if(map == null)
        {
            return null;
        }

        if(tableClass == null)
        {
            return null;
        }

        DravedorRecord record = null;

        try
        {
            long recId = Long.parseLong(map.get("recId").toString());
            record = DAOHelper.findByRecId(tableClass, recId);

            // findByRecId returned nothing, so the instance is built by reflection. This needs a
            // public no-argument constructor, otherwise newInstance throws one of the two
            // exceptions handled below.
            if( record == null )
            {
                record = tableClass.newInstance();
                record.setRecId(recId);
                record.setRecVersion(-1L);
            }

            // cast runs on both loaded and newly created records, so map values always replace
            // whatever the stored row held for the fields the map covers.
            record.cast(map);
        }
        catch (InstantiationException e)
        {
            throw new ERPException("InstantiationException", e);
        }
        catch (IllegalAccessException e)
        {
            throw new ERPException("IllegalAccessException", e);
        }

        return record;
    }

    /**
     * 强制转换记录，不触发数据格式过滤
     */
    public static DravedorRecord castRecordWithoutDoFieldFormat(Map<String, Object> map, Class<? extends DravedorRecord> tableClass)
    {
        if(map == null)
        {
            return null;
        }

        if(tableClass == null)
        {
            return null;
        }

        DravedorRecord record = null;
        try
        {
            long recId = Long.parseLong(map.get("recId").toString());
            record = DAOHelper.findByRecId(tableClass, recId);
            if( record == null )
            {
                record = tableClass.newInstance();
                record.setRecId(recId);
                record.setRecVersion(-1L);
            }

            // This must come before cast so that the copied values bypass field formatting.
            // Calling it afterwards would leave cast running with formatting still on, for both
            // reloaded and new records.
            record.doCloseFieldFormat();
            record.cast(map);
        }
        catch (InstantiationException e)
        {
            throw new ERPException("InstantiationException", e);
        }
        catch (IllegalAccessException e)
        {
            throw new ERPException("IllegalAccessException", e);
        }

        return record;
    }

    /**
     * Returns "" when the map is null, lacks the key, or maps it to null. Any other value is
     * passed as its toString() text to DataTypeHelper.cast. Unlike the sibling helpers, this one
     * passes false as the first flag.
     */
    public static String castString(Map<String, Object> map, String fieldName)
    {
        String returnValue = "";
        if( map != null && map.containsKey(fieldName) && map.get(fieldName) != null )
        {
            Object o = map.get(fieldName);
            returnValue = (String) DataTypeHelper.cast(DravedorDataType.TypeString, o.toString(), false, true);
        }
        return returnValue;
    }
    
    /**
     * The default is 0 for a null map, a missing key or a null value. Otherwise the value's text
     * form goes through DataTypeHelper.cast as TypeLong, and the result is unboxed from Long.
     */
    public static long castLong(Map<String, Object> map, String fieldName)
    {
        long returnValue = 0;
        if( map != null && map.containsKey(fieldName) && map.get(fieldName) != null )
        {
            Object o = map.get(fieldName);
            returnValue = (Long)DataTypeHelper.cast(DravedorDataType.TypeLong, o.toString(), true, true);
        }
        return returnValue;
    }

    /**
     * The default is a BigDecimal of zero with scale 0. Any present value is converted from its
     * toString() text with TypeDecimal, so a number or a numeric string both work.
     */
    public static BigDecimal castDecimal(Map<String, Object> map, String fieldName)
    {
        BigDecimal returnValue = new BigDecimal("0");
        if( map != null && map.containsKey(fieldName) && map.get(fieldName) != null )
        {
            Object o = map.get(fieldName);
            returnValue = (BigDecimal)DataTypeHelper.cast(DravedorDataType.TypeDecimal, o.toString(), true, true);
        }
        return returnValue;
    }
    /**
     * Starts from SysDateHelper.dateNull(). Casting is skipped when the stored value is the very
     * same object that dateNull() returns, so that instance comes back unchanged. Any other
     * non-null value is converted from its text with TypeDate.
     */
    public static Date castDate(Map<String, Object> map, String fieldName)
    {
        Date returnValue = SysDateHelper.dateNull();
        if( map != null && map.containsKey(fieldName) && map.get(fieldName) != null && map.get(fieldName) != SysDateHelper.dateNull() )
        {
            Object o = map.get(fieldName);
            returnValue = (Date)DataTypeHelper.cast(DravedorDataType.TypeDate, o.toString(), true, true);
        }
        return returnValue;
    }
    /**
     * Follows the same pattern as castDate, with SysTimeHelper.timeNull() as both the default and
     * the identity check, and TypeTime as the conversion.
     */
    public static Time castTime(Map<String, Object> map, String fieldName)
    {
        Time returnValue = SysTimeHelper.timeNull();
        if( map != null && map.containsKey(fieldName) && map.get(fieldName) != null && map.get(fieldName) != SysTimeHelper.timeNull() )
        {
            Object o = map.get(fieldName);
            returnValue = (Time)DataTypeHelper.cast(DravedorDataType.TypeTime, o.toString(), true, true);
        }
        return returnValue;
    }
    /**
     * Follows the same pattern as castDate, using SysDateTimeHelper.dateTimeNull() and
     * TypeDateTime, with the result returned as a java.sql.Timestamp.
     */
    public static Timestamp castDateTime(Map<String, Object> map, String fieldName)
    {
        Timestamp returnValue = SysDateTimeHelper.dateTimeNull();
        if( map != null && map.containsKey(fieldName) && map.get(fieldName) != null && map.get(fieldName) != SysDateTimeHelper.dateTimeNull() )
        {
            Object o = map.get(fieldName);
            returnValue = (Timestamp)DataTypeHelper.cast(DravedorDataType.TypeDateTime, o.toString(), true, true);
        }
        return returnValue;
    }

    /**
     * Returns false for a null map, a missing key or a null value. Otherwise the text form is
     * converted with TypeBoolean and unboxed, so the value is decided entirely by
     * DataTypeHelper.cast.
     */
    public static boolean castBoolean(Map<String, Object> map, String fieldName)
    {
        boolean returnValue = false;
        if( map != null && map.containsKey(fieldName) && map.get(fieldName) != null )
        {
            Object o = map.get(fieldName);
            returnValue = (Boolean) DataTypeHelper.cast(DravedorDataType.TypeBoolean, o.toString(), true, true);
        }
        return returnValue;
    }

    /**
     * Returns 0 when nothing is present. Otherwise the text form is converted with TypeEnum, and
     * the Integer result is unboxed to the enum's int value.
     */
    public static int castEnum(Map<String, Object> map, String fieldName)
    {
        int returnValue = 0;
        if( map != null && map.containsKey(fieldName) && map.get(fieldName) != null )
        {
            Object o = map.get(fieldName);
            returnValue = (Integer) DataTypeHelper.cast(DravedorDataType.TypeEnum, o.toString(), true, true);
        }
        return returnValue;
    }

    /**
     * Resolves the class to its entity name and then to the GOT_Table of that name. The result is
     * false when either no table is registered under the name or the table has no field named
     * sf_name.
     */
    public static boolean hasField(Class<? extends DravedorRecord> tableClass , String sf_name)
    {
        String tableEntityName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(tableClass);

        GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableEntityName);

        return table != null && table.getTableFieldByName(sf_name) != null;
    }

    /**
     * Returns null for a null record or a blank name, and throws when the record's class has no
     * table entity. A plain field name is read through the getter that ReflectUtils finds. A
     * dotted name "Comp.Item" first reads the component through get<Comp> and then reads get<Item>
     * on it. Reflection failures are rethrown as ERPException, with a dedicated message for a
     * missing get method.
     */
    public static Object getFieldValue(DravedorRecord record, String sf_name)
    {
        if( record == null || StringUtils.isBlank(sf_name))
        {
            return null;
        }
        GOT_Table tableEntity = record.findTableEntity();

        if( tableEntity == null )
        {
            throw new ERPException(ERPExceptionType.ERROR, String.format("GOT模型中不存在【%s】类对应的Table实体", record.getClass().getName()));
        }
        Object fieldValue;
        try
        {
            //1、判断字段是否直接属于GongqiRecord
            if(tableEntity.getTableFieldByName(sf_name) != null)
            {
                //获取main table字段的值
                Method getterMethod = ReflectUtils.getRecordGetterMethod(record, sf_name);
                // ReflectUtils reports a missing getter as null rather than throwing, so the
                // absence is turned into an error here instead of in the NoSuchMethodException
                // handler.
                if(getterMethod == null)
                {
                    throw new ERPException(ERPExceptionType.ERROR, String.format("【%s】表【%s】字段getter方法未找到", tableEntity.getName(), sf_name));
                }

                fieldValue = getterMethod.invoke(record);
            }
            else
            {
                //2、维度字段的判断
                if(sf_name.contains("."))
                {
                    // The part before the last dot must name a table field, while the component is
                    // taken from the part before the first dot. With a single dot both parts
                    // agree: "Inv.Site" checks field "Inv", reads component "Inv", and then looks
                    // up item "Site".
                    if(tableEntity.getTableFieldByName(sf_name.substring(0, sf_name.lastIndexOf("."))) == null)
                    {
                        throw new ERPException(ERPExceptionType.ERROR, String.format("%s表不存在%s字段", tableEntity.getName(), sf_name));
                    }

                    // The cast assumes that the field found is a component field. If it is not,
                    // the ClassCastException is caught by the generic handler below and rewrapped.
                    GOT_Table.TableFieldComponent tableField = (GOT_Table.TableFieldComponent) tableEntity.getTableFieldByName(sf_name.substring(0, sf_name.indexOf(".")));

                    //维度
                    DravedorComponent component = (DravedorComponent) record.getClass().getMethod("get" + tableField.getName()).invoke(record);

                    // The item is looked up by the text after the last dot among the component
                    // field's declared array items. An unknown item raises an error that names
                    // both the component and the item.
                    DataTypeArrayItem dataTypeArrayItem = tableField.getDataTypeArrayItem(sf_name.substring(sf_name.lastIndexOf(".") + 1));
                    if(dataTypeArrayItem == null)
                    {
                        throw new ERPException(ERPExceptionType.ERROR, String.format("%s表维度字段%s不存在维度项%s", tableEntity.getName(), sf_name.substring(0, sf_name.indexOf(".")), sf_name.substring(sf_name.lastIndexOf(".") + 1)));
                    }

                    // The item getter is looked up on the class that LayerClassLocator returns for
                    // the component's runtime class name, and it is then invoked on the component
                    // object itself. This only succeeds when the component is an instance of that
                    // class.
                    Class dimClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(component.getClass().getName());
                    fieldValue = dimClass.getMethod("get" + dataTypeArrayItem.getName()).invoke(component);
                }
                else
                {
                    throw new ERPException(ERPExceptionType.ERROR, String.format("%s表不存在%s字段", tableEntity.getName(), sf_name));
                }
            }
        }
        catch (NoSuchMethodException e)
        {
            throw new ERPException(ERPExceptionType.ERROR, String.format("%s表%s字段对应get方法不存在", tableEntity.getName(), sf_name), e);
        }
        catch (Exception e)
        {
            throw new ERPException(ERPExceptionType.ERROR, String.format("获取字段值出错：%s, %s", record.getClass().getName(), sf_name), e);
        }

        return fieldValue;
    }

    /**
     * Does nothing for a null record, and throws when the class has no table entity. Plain fields
     * go through the setter that ReflectUtils finds. A dotted "Comp.Item" name reads the component
     * through get<Comp> and calls set<Item> on it. Unlike getFieldValue, a name that matches
     * neither form returns silently without changing anything.
     */
    public static void setFieldValue(DravedorRecord record, String sf_name, Object pv_value)
    {
        if(record == null)
        {
            return;
        }
        GOT_Table tableEntity = record.findTableEntity();

        if( tableEntity == null )
        {
            throw new ERPException(ERPExceptionType.ERROR, String.format("GOT模型中不存在【%s】类对应的Table实体", record.getClass().getName()));
        }
        try
        {
            TableField tableField = tableEntity.getTableFieldByName(sf_name);
            if(tableField != null)
            {
                // A setter that ReflectUtils cannot find is reported as null and turned into an
                // error here. Every failure inside this try, including exceptions thrown by the
                // setter itself, ends up as a WARN ERPException.
                Method setterMethod = ReflectUtils.getRecordSetterMethod(record, sf_name);
                if(setterMethod == null)
                {
                    throw new ERPException(ERPExceptionType.ERROR, String.format("【%s】表【%s】字段setter方法未找到", tableEntity.getName(), sf_name));
                }
                setterMethod.invoke(record, pv_value);
            }
            else
            {
                // The dotted path is taken only when the part before the last dot is a table
                // field. Otherwise the method falls through and ends without an error.
                if(sf_name.contains(".") && tableEntity.getTableFieldByName(sf_name.substring(0, sf_name.lastIndexOf("."))) != null)
                {
                    // The regex "[.]" splits on a literal dot, so "Inv.Site" gives ["Inv",
                    // "Site"]. Only the first two parts are used below.
                    String[] fieldNames = sf_name.split("[.]");

                    // Methods are matched by name alone over getMethods(), and the first public
                    // method named get<Comp> wins. Class.getMethods returns methods in no
                    // particular order, so overloaded names have no fixed pick.
                    Method[] methods = record.getClass().getMethods();
                    for(int i = 0; i < methods.length; i++)
                    {
                        Method method = methods[i];
                        if(method.getName().equals("get" + fieldNames[0]))
                        {
                            DravedorComponent dim = (DravedorComponent) method.invoke(record);

                            // The setter is searched on the class located from the component's
                            // runtime class name, and it is then invoked on the component object.
                            Class dimClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(dim.getClass().getName());
                            Method[] methods2 = dimClass.getMethods();
                            for(int j = 0 ; j < methods2.length; j++)
                            {
                                Method method2 = methods2[j];
                                if(method2.getName().equals("set" + fieldNames[1]))
                                {
                                    method2.invoke(dim, pv_value);
                                    // The return after the first matching setter ensures that
                                    // exactly one set<Item> call is made. If no setter matches,
                                    // the loops finish and the value is silently left as it was.
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            throw new ERPException(ERPExceptionType.WARN, String.format("设置【%s】表【%s】字段值【%s】出错", tableEntity != null ? tableEntity.getName() : record.getClass().getName(), sf_name, pv_value), e);
        }
    }


    /**
     * 取得记录的下一个行号.
     */
    public static BigDecimal getNextLineNum(DravedorRecord record, String pv_fieldName, String pv_typeFieldName)
    {
        // Although a blank line follows, the next return statement is the body of this if.
        if(record == null || pv_fieldName == null)

            return BigDecimal.ZERO;
        //如果表为临时表，则不产生编号
        GOT_Table tableEntity = record.findTableEntity();
        if(tableEntity.isTemporary())
        {
            return BigDecimal.ZERO;
        }

        return getNextLineNum(record.getClass(), pv_fieldName, pv_typeFieldName,
                pv_typeFieldName != null ? (String) record.getFieldValue(pv_typeFieldName) : null);
    }

    /**
     * 取得记录的下一个行号.
     */
    public static BigDecimal getNextLineNum(Class<? extends DravedorRecord> tableClass, String pv_fieldName, String pv_typeFieldName, String pv_fieldTypeValue)
    {
        try
        {
            if (tableClass == null || pv_fieldName == null)
            {
                return BigDecimal.ZERO;
            }

            //如果表为临时表，则不产生编号
            GOT_Table tableEntity = GOTHelper.getTableEntity(tableClass);
            if(tableEntity.isTemporary())
            {
                return BigDecimal.ZERO;
            }

            String hql = null;
            QueryHqlObject qho = new QueryHqlObject();
            // The field names are formatted directly into the HQL and only the type value is bound
            // as :autoFlag, so both names must be mapped property names. A null pv_fieldTypeValue
            // is still bound as a parameter.
            if (pv_typeFieldName != null)
            {
                hql = String.format("from %s t where t.%s=:autoFlag order by %s desc", MappingUtils.getMappingEntityName(tableEntity.getName()), pv_typeFieldName, pv_fieldName);
                qho.params = new HashMap<>();
                qho.params.put("autoFlag", pv_fieldTypeValue);
            }
            else
            {
                hql = String.format("from %s t order by %s desc", MappingUtils.getMappingEntityName(tableEntity.getName()), pv_fieldName);
            }

            // The select clause is prepended only after the from/where/order part exists. For
            // example, "from E t order by LineNum desc" becomes "select t.<column> from E t order
            // by LineNum desc", where the column name comes from DatabaseHelper.getFieldName.
            hql = "select t." + DatabaseHelper.getFieldName(pv_fieldName) + " " + hql;

            qho.hql = hql;

            return queryNextLineNum(qho);

        }
        catch(Exception e)
        {
            throw new ERPException("获得下一个行号出错", e);
        }
    }

    /**
     * Reads only the first row of the descending query, which is expected to be a BigDecimal. The
     * next number floors that value to an integer and adds one, so 7.5 gives 8, 3 gives 4 and -0.5
     * gives 0. The null case covers both an empty table and a null maximum.
     */
    private static BigDecimal queryNextLineNum(QueryHqlObject qho)
    {
        final BigDecimal last = (BigDecimal)DAOHelper.getFirstResult(qho.hql, qho.params);

        if (last == null)
        {
            //如果上一个为空则返回1
            return BigDecimal.ONE;
        }
        else
        {
            //上一行数据是否为整数，如果不是则只取整数部分
            BigDecimal last2 = last.setScale(0, RoundingMode.FLOOR);
            //返回行号下一个编号
            return last2.add(BigDecimal.ONE);
        }
    }

    /**
     * 获取字段类型
     */
    public static DravedorDataType getFieldType(Class<? extends DravedorRecord> tableClass, String fieldName)
    {
        if(tableClass == null)
        {
            return DravedorDataType.TypeString;
        }

        String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(tableClass);

        GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableName);

        if(fieldName.contains("."))
        {
            TableField tableField = table.getTableFieldByName(fieldName.substring(0, fieldName.indexOf(".")));
            if (tableField instanceof GOT_Table.TableFieldComponent)
            {
                return DravedorDataType.TypeString;
            }
            else
            {
                throw new ERPException(ERPExceptionType.WARN, String.format("表【%s】字段【%s】类型错误", tableName, fieldName));
            }
        }
        else
        {
            TableField tableField = table.getTableFieldByName(fieldName);
            if( tableField == null )
            {
                throw new ERPException(ERPExceptionType.ERROR, String.format("【%s】表不存在【%s】字段", table.getName(), fieldName));
            }
            return tableField.getDravedorDataType();
        }
    }

    /**
     * For each data type whose main field is named baseFieldName, this counts the rows in every
     * referencing field, across the data type and its sub data types, that hold the record's
     * value. It returns one message per field with a non-zero count. A null record, an unknown
     * table or no such data types gives Collections.EMPTY_LIST, which is immutable.
     */
    public static java.util.List<String> listRecordRef(DravedorRecord record, String baseFieldName)
    {
        if(record == null)
        {
            return Collections.EMPTY_LIST;
        }

        String tableEntityName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(record.getClass());

        GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableEntityName);
        //表实体不存在
        if( table == null )
        {
            return Collections.EMPTY_LIST;
        }

        java.util.List dataTypes = table.getDataTypesForMainTable();

        if(dataTypes.isEmpty())
        {
            return Collections.EMPTY_LIST;
        }

        java.util.List<String> result = new ArrayList<>();

        for(Object obj : dataTypes)
        {
            // The entries from getDataTypesForMainTable are cast to GOT_DataTypeString, so the
            // main-table list is expected to hold only string data types.
            GOT_DataTypeString dataType = (GOT_DataTypeString)obj;
            //获取DataType关联的主表字段
            GOT_Table.TableField mainTableField = dataType.getRefField();

            if(mainTableField.getName().equals(baseFieldName))
            {
                //获取DataType关联的过滤字段
                GOT_Table.TableField dataTypeFilterField = dataType.getRefFilterField();
                // The main field value is read as a String. An empty or null value means there is
                // nothing to count, so the data type is skipped before any query runs.
                String baseValue = (String)getFieldValue(record, mainTableField.getName());
                if(baseValue == null || "".equals(baseValue))
                {
                    continue;
                }
                Object filterFieldValue = null;
                if(dataTypeFilterField != null)
                {
                    filterFieldValue = getFieldValue(record, dataTypeFilterField.getName());
                }
                // The data type itself comes first and is followed by its sub data types. Later
                // checks use getId equality with dataType to tell the direct data type apart from
                // a sub data type.
                java.util.List subDataTypes = new ArrayList();
                subDataTypes.add(dataType);
                subDataTypes.addAll(dataType.getSubDataTypes());

                for(Object obj2 : subDataTypes)
                {
                    GOT_DataType subDataType = (GOT_DataType)obj2;

                    java.util.List refTableFields = subDataType.getRefTableFields();
                    // No referencing field is skipped here, unlike in updateRecordRef and
                    // checkRecordRef. If the main field itself is among getRefTableFields, its
                    // rows are counted, and those include this record.
                    for(Object obj3 : refTableFields)
                    {
                        GOT_Table.TableField tableField = (GOT_Table.TableField)obj3;

                        QueryHqlObject qho = new QueryHqlObject();
                        // The label falls back to the table name when the label is blank, and
                        // users in group "admin" also see the name in parentheses. For example,
                        // label "Orders" on table SalesOrder gives "Orders(SalesOrder)" for admins
                        // and "Orders" for everyone else.
                        String msg = tableField.getTable().getLabel();
                        if(StringUtils.isBlank(tableField.getTable().getLabel()))
                        {
                            msg = tableField.getTable().getName();
                        }
                        if(UserSession.current().getUserGroups().contains("admin"))
                        {
                            msg += "(" + tableField.getTable().getName() + ")";
                        }

                        // A plain field is matched on two columns only when it belongs to the data
                        // type itself rather than a sub data type, the data type has a filter
                        // field, and the string field declares its own filter field. In that
                        // branch the message keeps only the table part. The single-column branch
                        // also appends the field label.
                        if(tableField.getDravedorDataType() != DravedorDataType.TypeComponent)
                        {
                            if(subDataType.getId().equals(dataType.getId()) && dataTypeFilterField != null && tableField instanceof TableFieldString && ((TableFieldString)tableField).getFilterField() != null)
                            {
                                TableFieldString stringField = (TableFieldString)tableField;
                                qho.hql = String.format("select count(t.RecId) from %s t where t.%s=:autoFlag1 and t.%s=:autoFlag2",
                                        MappingUtils.getMappingEntityName(tableField.getTable().getName()), MappingUtils.getMappingFieldName(stringField.getFilterField()),
                                        MappingUtils.getMappingFieldName(tableField));
                                qho.params = new HashMap<>();
                                qho.params.put("autoFlag1", filterFieldValue);
                                qho.params.put("autoFlag2", baseValue);
                            }
                            else
                            {
                                qho.hql = String.format("select count(t.RecId) from %s t where t.%s=:autoFlag", MappingUtils.getMappingEntityName(tableField.getTable().getName()), MappingUtils.getMappingFieldName(tableField));
                                qho.params = new HashMap<>();
                                qho.params.put("autoFlag", baseValue);

                                msg += "." + tableField.getLabel();
                            }
                        }
                        else
                        {
                            // Component fields match on the path t.<component>.<item>, where the
                            // item is the one in this component that refers to dataType. The
                            // second condition comes from the component field's own filter column,
                            // then from a sibling item tied to the data type's filter field, and
                            // is left out when neither exists.
                            GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent) subDataType;
                            DataTypeArrayItem arrayItem = dataTypeComponent.getArrayItemByRefDataType(dataType);
                            TableFieldComponent tableFieldComponent = (TableFieldComponent)tableField;

                            TableField filterField = tableFieldComponent.getFilterField();
                            if(dataTypeFilterField != null && filterField != null)
                            {
                                qho.hql = String.format("select count(t.RecId) from %s t where t.%s=:autoFlag1 and t.%s.%s=:autoFlag2", MappingUtils.getMappingEntityName(tableField.getTable().getName()),
                                        MappingUtils.getMappingFieldName(filterField),
                                        MappingUtils.getMappingFieldName(tableFieldComponent), arrayItem.getName());
                                qho.params = new HashMap<>();
                                qho.params.put("autoFlag1", getFieldValue(record, dataTypeFilterField.getName()));
                                qho.params.put("autoFlag2", baseValue);

                                msg += "." + GOTHelper.getTableFieldLabel(tableField.getTable().getName(), tableFieldComponent.getName() + "." + arrayItem.getName()) + "[" + GOTHelper.getTableFieldLabel(tableField.getTable().getName(), filterField.getName()) + "=" + getFieldValue(record,dataTypeFilterField.getName()) +"]";
                            }
                            else
                            {
                                DataTypeArrayItem filterFieldArrayItem = null;
                                if(dataTypeFilterField != null)
                                {
                                    //获取dataTypeFilterField是哪一个维度字段
                                    java.util.List arrayItems = dataTypeComponent.getArrayItems();
                                    for(Object obj4 : arrayItems)
                                    {
                                        DataTypeArrayItem dataTypeArrayItem = (DataTypeArrayItem)obj4;
                                        if(dataTypeArrayItem.getId().equals(arrayItem.getId()))
                                        {
                                            continue;
                                        }
                                        GOT_DataTypeString refDataType = dataTypeArrayItem.getRefDataType();
                                        if(refDataType.hasMainTable())
                                        {
                                            GOT_Table.TableField refField = refDataType.getRefField();
                                            if(dataTypeFilterField != null && refField.getId().equals(dataTypeFilterField.getId()) && refField.getTable().getId().equals(dataTypeFilterField.getTable().getId()))
                                            {
                                                filterFieldArrayItem = dataTypeArrayItem;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if(dataTypeFilterField != null && filterFieldArrayItem != null)
                                {
                                    qho.hql = String.format("select count(t.RecId) from %s t where t.%s.%s=:autoFlag1 and t.%s.%s=:autoFlag2", MappingUtils.getMappingEntityName(tableField.getTable().getName()),
                                            MappingUtils.getMappingFieldName(tableFieldComponent),
                                            filterFieldArrayItem.getName(),
                                            MappingUtils.getMappingFieldName(tableFieldComponent), arrayItem.getName());
                                    qho.params = new HashMap<>();
                                    qho.params.put("autoFlag1", getFieldValue(record, dataTypeFilterField.getName()));
                                    qho.params.put("autoFlag2", baseValue);


                                    // The message names the matched item and the sibling filter
                                    // item with its value. For example, ".Site[Company=01]"
                                    // precedes the "->引用N次" suffix added below.
                                    msg += String.format(".%s[%s=%s]", GOTHelper.getTableFieldLabel(tableField.getTable().getName(), tableFieldComponent.getName() + "." + arrayItem.getName()), GOTHelper.getTableFieldLabel(tableField.getTable().getName(), tableFieldComponent.getName() + "." + filterFieldArrayItem.getName()), getFieldValue(record,dataTypeFilterField.getName()));
                                }
                                else
                                {
                                    qho.hql = String.format("select count(t.RecId) from %s t where t.%s.%s=:autoFlag1", MappingUtils.getMappingEntityName(tableField.getTable().getName()),
                                            MappingUtils.getMappingFieldName(tableFieldComponent), arrayItem.getName());
                                    qho.params = new HashMap<>();
                                    qho.params.put("autoFlag1", baseValue);

                                    msg += String.format(".%s", GOTHelper.getTableFieldLabel(tableField.getTable().getName(), tableFieldComponent.getName() + "." + arrayItem.getName()));

                                }
                            }
                        }

                        // An HQL count(...) returns a Long. Fields with zero references add
                        // nothing, so an unreferenced value yields an empty but mutable list.
                        Long count = (Long)DAOHelper.getUniqueResult(qho.hql, qho.params);
                        if(count > 0)
                        {
                            result.add(msg + "->引用" + count + "次");
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Replaces the record's value of baseFieldName with newValue in every row that references it,
     * then updates the record itself, and publishes a DataAdjustEvent carrying the old and new
     * values. It returns one message per updated field plus one for the record. All updates happen
     * between ttsbegin and ttscommit, and any exception thrown in between leaves ttscommit
     * unreached.
     */
    public static java.util.List<String> updateRecordRef(DravedorRecord record, String baseFieldName, String newValue)
    {
        if(record == null)
        {
            return Collections.EMPTY_LIST;
        }

        String tableEntityName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(record.getClass());

        GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableEntityName);
        //表实体不存在
        if( table == null )
        {
            return Collections.EMPTY_LIST;
        }

        java.util.List dataTypes = table.getDataTypesForMainTable();

        if(dataTypes.isEmpty())
        {
            return Collections.EMPTY_LIST;
        }

        java.util.List<String> result = new ArrayList<>();

        // ttsbegin is called only after the early returns, so none of those exits leaves a begin
        // without its matching ttscommit.
        DravedorSession.ttsbegin();
        for(Object obj : dataTypes)
        {
            GOT_DataTypeString dataType = (GOT_DataTypeString)obj;
            //获取DataType关联的主表字段
            GOT_Table.TableField mainTableField = dataType.getRefField();
            if(mainTableField.getName().equals(baseFieldName))
            {
                //获取DataType关联的过滤字段
                GOT_Table.TableField dataTypeFilterField = dataType.getRefFilterField();
                String baseValue = (String)getFieldValue(record, mainTableField.getName());
                if(baseValue == null || "".equals(baseValue))
                {
                    continue;
                }
                Object filterFieldValue = null;
                if(dataTypeFilterField != null)
                {
                    filterFieldValue = getFieldValue(record, dataTypeFilterField.getName());
                }

                // The builder is created per data type, so failures gathered for one data type are
                // thrown before the next data type or the main record is touched.
                StringBuilder errmsgBuilder = new StringBuilder();
                java.util.List subDataTypes = new ArrayList();
                subDataTypes.add(dataType);
                subDataTypes.addAll(dataType.getSubDataTypes());
                for(Object obj2 : subDataTypes)
                {
                    GOT_DataType subDataType = (GOT_DataType)obj2;
                    java.util.List refTableFields = subDataType.getRefTableFields();
                    for(Object obj3 : refTableFields)
                    {
                        GOT_Table.TableField tableField = (GOT_Table.TableField)obj3;

                        // This skips the main field on the main table, compared by table id and
                        // field name. The record's own value is then changed only once, by the
                        // final step for this data type.
                        if(table.getId().equals(tableField.getTable().getId()) && tableField.getName().equals(baseFieldName) )
                        {
                            continue;
                        }

                        // The Java class of the referencing table is resolved once per field.
                        // findByRecId uses it to load each matching row before it is rewritten.
                        Class tableClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(LayerClassType.Table, tableField.getTable().getName());

                        QueryHqlObject qho = new QueryHqlObject();

                        // Messages here use the table label as it is, without the blank-label
                        // fallback or the admin suffix that listRecordRef adds.
                        String msg = tableField.getTable().getLabel();

                        if(tableField instanceof GOT_Table.TableFieldComponent)
                        {
                            GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent) subDataType;
                            DataTypeArrayItem arrayItem = dataTypeComponent.getArrayItemByRefDataType(dataType);
                            TableFieldComponent tableFieldComponent = (TableFieldComponent)tableField;

                            TableField filterField = tableFieldComponent.getFilterField();
                            if(filterField != null && dataTypeFilterField != null)
                            {
                                qho.hql = String.format("select t.RecId from %s t where t.%s=:autoFlag1 and t.%s.%s=:autoFlag2", MappingUtils.getMappingEntityName(tableField.getTable().getName()),
                                        MappingUtils.getMappingFieldName(filterField),
                                        MappingUtils.getMappingFieldName(tableFieldComponent), arrayItem.getName());
                                qho.params = new HashMap<>();
                                qho.params.put("autoFlag1", getFieldValue(record, dataTypeFilterField.getName()));
                                qho.params.put("autoFlag2", baseValue);

                                //查找符合条件的其他表记录
                                java.util.List recIds = DAOHelper.getPropertiesList(qho.hql, qho.params);
                                for(Object obj4 : recIds)
                                {
                                    Long recId = (Long)obj4;
                                    try{
                                        //获取另外表的记录，并进行处理
                                        DravedorRecord tmp = DAOHelper.findByRecId(tableClass, recId, true);

                                        setFieldValue(tmp,tableFieldComponent.getName() + "." + arrayItem.getName(), newValue);
                                        tmp.doUpdate();
                                    } catch (ERPException e) {
                                        if(StringUtils.isNotBlank(e.getMessage())) {
                                            log.info(String.format("更改记录时发生异常：【表：%s  记录ID：%s】", tableField.getTable().getName(), recId), e);
                                            errmsgBuilder.append(e.getMessage()).append("\n");
                                        } else {
                                            throw new ERPException(ERPExceptionType.WARN,String.format("更改记录时发生异常：【表：%s  记录ID：%s】", tableField.getTable().getName(), recId), e);
                                        }
                                    } catch (Throwable e) {
                                        throw new ERPException(ERPExceptionType.WARN,String.format("更改记录时发生异常：【表：%s 记录ID：%s】", tableField.getTable().getName(), recId), e);
                                    }

                                }
                                // The count is the number of rows found. If any of them failed,
                                // the throw after this data type's loops means the list is never
                                // returned.
                                if(recIds.size() > 0)
                                {
                                    msg += String.format(".%s[%s=%s] ->已替换 %s 处", GOTHelper.getTableFieldLabel(tableField.getTable().getName(), tableFieldComponent.getName() + "." + arrayItem.getName()), GOTHelper.getTableFieldLabel(tableField.getTable().getName(), filterField.getName()), getFieldValue(record,dataTypeFilterField.getName()), recIds.size());
                                    result.add(msg);
                                }
                            }
                            else
                            {
                                DataTypeArrayItem filterFieldArrayItem = null;
                                if(dataTypeFilterField != null)
                                {
                                    //获取dataTypeFilterField是哪一个维度字段
                                    java.util.List arrayItems = dataTypeComponent.getArrayItems();
                                    for(Object obj4 : arrayItems)
                                    {
                                        DataTypeArrayItem dataTypeArrayItem = (DataTypeArrayItem)obj4;
                                        if(dataTypeArrayItem.getId().equals(arrayItem.getId()))
                                        {
                                            continue;
                                        }
                                        GOT_DataTypeString refDataType = dataTypeArrayItem.getRefDataType();
                                        if(refDataType.hasMainTable())
                                        {
                                            GOT_Table.TableField refField = refDataType.getRefField();
                                            if(dataTypeFilterField != null && refField.getId().equals(dataTypeFilterField.getId()) && refField.getTable().getId().equals(dataTypeFilterField.getTable().getId()))
                                            {
                                                filterFieldArrayItem = dataTypeArrayItem;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if(dataTypeFilterField != null && filterFieldArrayItem != null)
                                {
                                    qho.hql = String.format("select t.RecId from %s t where t.%s.%s=:autoFlag1 and t.%s.%s=:autoFlag2", MappingUtils.getMappingEntityName(tableField.getTable().getName()),
                                            MappingUtils.getMappingFieldName(tableFieldComponent),
                                            filterFieldArrayItem.getName(),
                                            MappingUtils.getMappingFieldName(tableFieldComponent), arrayItem.getName());
                                    qho.params = new HashMap<>();
                                    qho.params.put("autoFlag1", getFieldValue(record, dataTypeFilterField.getName()));
                                    qho.params.put("autoFlag2", baseValue);

                                    //查找符合条件的其他表记录
                                    java.util.List recIds = DAOHelper.getPropertiesList(qho.hql, qho.params);
                                    for(Object obj4 : recIds)
                                    {
                                        Long recId = (Long)obj4;
                                        try {
                                            //获取另外表的记录，并进行处理
                                            DravedorRecord tmp = DAOHelper.findByRecId(tableClass, recId, true);

                                            setFieldValue(tmp,tableFieldComponent.getName() + "." + arrayItem.getName(), newValue);
                                            tmp.doUpdate();
                                        } catch (ERPException e) {
                                            if(StringUtils.isNotBlank(e.getMessage())) {
                                                log.info(String.format("更改记录时发生异常：【表：%s  记录ID：%s】", tableField.getTable().getName(), recId), e);
                                                errmsgBuilder.append(e.getMessage()).append("\n");
                                            } else {
                                                throw new ERPException(ERPExceptionType.WARN,String.format("更改记录时发生异常：【表：%s  记录ID：%s】", tableField.getTable().getName(), recId), e);
                                            }
                                        } catch (Throwable e) {
                                            throw new ERPException(ERPExceptionType.WARN,String.format("更改记录时发生异常：【表：%s 记录ID：%s】", tableField.getTable().getName(), recId), e);
                                        }
                                    }
                                    if(recIds.size() > 0)
                                    {
                                        msg += String.format(".%s[%s=%s] ->已替换 %s 处", GOTHelper.getTableFieldLabel(tableField.getTable().getName(), tableFieldComponent.getName() + "." + arrayItem.getName()), GOTHelper.getTableFieldLabel(tableField.getTable().getName(), tableFieldComponent.getName() + "." + filterFieldArrayItem.getName()), getFieldValue(record,dataTypeFilterField.getName()), recIds.size());
                                        result.add(msg);
                                    }
                                }
                                else
                                {
                                    qho.hql = String.format("select t.RecId from %s t where t.%s.%s=:autoFlag1", MappingUtils.getMappingEntityName(tableField.getTable().getName()),
                                            MappingUtils.getMappingFieldName(tableFieldComponent), arrayItem.getName());
                                    qho.params = new HashMap<>();
                                    qho.params.put("autoFlag1", baseValue);

                                    //查找符合条件的其他表记录
                                    java.util.List recIds = DAOHelper.getPropertiesList(qho.hql, qho.params);
                                    for(Object obj4 : recIds)
                                    {
                                        Long recId = (Long)obj4;
                                        try {
                                            //获取另外表的记录，并进行处理
                                            DravedorRecord tmp = DAOHelper.findByRecId(tableClass, recId, true);

                                            setFieldValue(tmp,tableFieldComponent.getName() + "." + arrayItem.getName(), newValue);
                                            tmp.doUpdate();
                                        } catch (ERPException e) {
                                            if(StringUtils.isNotBlank(e.getMessage())) {
                                                log.info(String.format("更改记录时发生异常：【表：%s  记录ID：%s】", tableField.getTable().getName(), recId), e);
                                                errmsgBuilder.append(e.getMessage()).append("\n");
                                            } else {
                                                throw new ERPException(ERPExceptionType.WARN,String.format("更改记录时发生异常：【表：%s  记录ID：%s】", tableField.getTable().getName(), recId), e);
                                            }
                                        } catch (Throwable e) {
                                            throw new ERPException(ERPExceptionType.WARN,String.format("更改记录时发生异常：【表：%s 记录ID：%s】", tableField.getTable().getName(), recId), e);
                                        }
                                    }
                                    if(recIds.size() > 0)
                                    {
                                        msg += String.format(".%s ->已替换 %s 处", GOTHelper.getTableFieldLabel(tableField.getTable().getName(), tableFieldComponent.getName() + "." + arrayItem.getName()),  recIds.size());
                                        result.add(msg);
                                    }
                                }
                            }
                        }
                        else
                        {
                            // This uses the same two-column rule as listRecordRef. Filtering on
                            // both columns applies only to the data type itself, and only when it
                            // has a filter field and the string field has its own filter field.
                            if( subDataType.getId().equals(dataType.getId()) && dataTypeFilterField != null && tableField instanceof TableFieldString && ((TableFieldString)tableField).getFilterField() != null)
                            {
                                qho.hql = String.format("select t.RecId from %s t where t.%s=:autoFlag1 and t.%s=:autoFlag2", MappingUtils.getMappingEntityName(tableField.getTable().getName()),
                                        MappingUtils.getMappingFieldName(((TableFieldString)tableField).getFilterField()),
                                        MappingUtils.getMappingFieldName(tableField));
                                qho.params = new HashMap<>();
                                qho.params.put("autoFlag1", filterFieldValue);
                                qho.params.put("autoFlag2", baseValue);
                            }
                            else
                            {
                                qho.hql = String.format("select t.RecId from %s t where t.%s=:autoFlag", MappingUtils.getMappingEntityName(tableField.getTable().getName()),
                                        MappingUtils.getMappingFieldName(tableField));
                                qho.params = new HashMap<>();
                                qho.params.put("autoFlag", baseValue);
                            }


                            //查找符合条件的其他表记录
                            java.util.List recIds = DAOHelper.getPropertiesList(qho.hql, qho.params);
                            for(Object obj4 : recIds)
                            {
                                Long recId = (Long)obj4;
                                try {
                                    //获取另外表的记录，并进行处理
                                    DravedorRecord tmp = DAOHelper.findByRecId(tableClass, recId, true);

                                    // Plain string fields are rewritten by name through
                                    // setFieldValue. Each row goes through its own doUpdate,
                                    // exactly as in the component branches.
                                    setFieldValue(tmp,tableField.getName(), newValue);
                                    tmp.doUpdate();
                                } catch (ERPException e) {
                                    if(StringUtils.isNotBlank(e.getMessage())) {
                                        log.info(String.format("更改记录时发生异常：【表：%s  记录ID：%s】", tableField.getTable().getName(), recId), e);
                                        errmsgBuilder.append(e.getMessage()).append("\n");
                                    } else {
                                        throw new ERPException(ERPExceptionType.WARN,String.format("更改记录时发生异常：【表：%s  记录ID：%s】", tableField.getTable().getName(), recId), e);
                                    }
                                } catch (Throwable e) {
                                    throw new ERPException(ERPExceptionType.WARN,String.format("更改记录时发生异常：【表：%s  记录ID：%s】", tableField.getTable().getName(), recId), e);
                                }
                            }
                            if(recIds.size() > 0)
                            {
                                msg += "." + tableField.getLabel() + "->已替换" + recIds.size() + "处";
                                result.add(msg);
                            }
                        }
                    }
                }

                // The collected messages are thrown together, trimmed of the trailing newline.
                // This happens before the record itself is changed, so the main value is never
                // updated while any referencing row failed.
                if(errmsgBuilder.length() > 0)
                {
                    throw new ERPException(ERPExceptionType.ERROR, String.format("更改记录时发生异常：%s", errmsgBuilder.toString().trim()));
                }

                // The record is reloaded by RecId through the class of the main field's table
                // rather than the passed-in object. The old value must be read from this copy
                // before setFieldValue runs, otherwise the event would carry the new value twice.
                Class cls = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(LayerClassType.Table, mainTableField.getTable().getName());
                DravedorRecord tmp = DAOHelper.findByRecId(cls,record.getRecId(),true);

                Object sourceFieldValue = tmp.getFieldValue(mainTableField.getName());
                setFieldValue(tmp,mainTableField.getName(),newValue);
                tmp.doUpdate();

                // Listeners receive the main field, the record's RecId, the value read from the
                // reloaded copy and newValue. The event is published only after doUpdate has
                // returned without an exception.
                ApplicationEventHelper.publishApplicationEvent(new DataAdjustEvent(mainTableField, record.getRecId(), sourceFieldValue, newValue));

                // The "from" value in this message is baseValue read from the passed-in record,
                // while the event above carries the value read from the reloaded copy.
                String msg = "当前记录." + GOTHelper.getTableFieldLabel(mainTableField.getTable().getName(), mainTableField.getName()) + "->值已修改，从[" + baseValue + "]" + "变更为[" + newValue +"]";
                result.add(msg);
            }
        }

        DravedorSession.ttscommit();

        return result;
    }


    /**
     * Returns quietly for a null record, an unknown table or no main-table data types. Otherwise
     * it checks each data type whose relation enables delete validation and throws a WARN naming
     * the table and field of the first reference found. A data type without a main field raises an
     * ERROR, and data types whose relation is absent or disabled are ignored.
     */
    public static void checkRecordRef(DravedorRecord record)
    {
        if(record == null)
        {
            return ;
        }

        String tableEntityName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(record.getClass());

        GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableEntityName);
        //表实体不存在
        if( table == null )
        {
            return ;
        }

        java.util.List dataTypes = table.getDataTypesForMainTable();

        if(dataTypes.isEmpty())
        {
            return ;
        }

        for(Object obj : dataTypes)
        {                                                           
            GOT_DataTypeString dataType = (GOT_DataTypeString)obj;
            GOT_DataTypeString.DataTypeRelation dataTypeRelation = dataType.getDataTypeRelation();
            if(dataTypeRelation == null || !dataTypeRelation.isValidateDelete())
            {
                continue;
            }

            //获取DataType关联的主表字段
            GOT_Table.TableField mainTableField = dataType.getRefField();
            // A data type that passed the relation check but has no main field is reported as a
            // model error instead of being skipped.
            if(mainTableField == null)
            {
                throw new ERPException(ERPExceptionType.ERROR, String.format("【%s】DataType关联主表字段不存在", dataType.getName()));
            }

            //获取DataType关联的过滤字段
            GOT_Table.TableField dataTypeFilterField = dataType.getRefFilterField();
            String baseValue = (String)getFieldValue(record, mainTableField.getName());
            if(baseValue == null || "".equals(baseValue))
            {
                continue;
            }

            java.util.List subDataTypes = new ArrayList();
            subDataTypes.add(dataType);
            subDataTypes.addAll(dataType.getSubDataTypes());
            for(Object obj2 : subDataTypes)
            {
                GOT_DataType subDataType = (GOT_DataType)obj2;
                java.util.List refTableFields = subDataType.getRefTableFields();
                for(Object obj3 : refTableFields)
                {
                    TableField tableField = (TableField)obj3;

                    // The main field itself is skipped, matched by table id and field id rather
                    // than by name as in updateRecordRef, so this record's own value never counts
                    // as a reference.
                    if(tableField.getTable().getId().equals(table.getId()) && tableField.getId().equals(mainTableField.getId()))
                    {
                        continue;
                    }

                    QueryHqlObject qho = new QueryHqlObject();
                    if(tableField instanceof TableFieldComponent)
                    {
                        GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent) subDataType;
                        //获取dataType对应在component的维度项名称
                        DataTypeArrayItem arrayItem = dataTypeComponent.getArrayItemByRefDataType(dataType);

                        TableFieldComponent tableFieldComponent = (TableFieldComponent)tableField;

                        TableField filterField = tableFieldComponent.getFilterField();
                        // A component's filter column is compared with a value read from the
                        // record, so its type must be String. Any other type is reported as a GOT
                        // structure error naming both the table and the fields by id and name.
                        if(filterField != null && filterField.getDravedorDataType() != DravedorDataType.TypeString)
                        {
                            throw new ERPException(ERPExceptionType.ERROR, String.format("GOT结构错误：表【%s %s】维度字段【%s %s】过滤属性字段【%s %s】非String类型", tableField.getTable().getId(), tableField.getTable().getName(), tableField.getId(), tableField.getName(), filterField.getId(), filterField.getName()));
                        }

                        if(filterField != null && dataTypeFilterField != null)
                        {
                            qho.hql = String.format("select t.RecId from %s t where t.%s=:autoFlag1 and t.%s.%s=:autoFlag2", MappingUtils.getMappingEntityName(tableField.getTable().getName()),
                                    MappingUtils.getMappingFieldName(filterField),
                                    MappingUtils.getMappingFieldName(tableFieldComponent), arrayItem.getName());
                            qho.params = new HashMap<>();
                            qho.params.put("autoFlag1", getFieldValue(record, dataTypeFilterField.getName()));
                            qho.params.put("autoFlag2", baseValue);
                        }
                        else
                        {
                            DataTypeArrayItem filterFieldArrayItem = null;
                            if(dataTypeFilterField != null)
                            {
                                //获取dataTypeFilterField是哪一个维度字段
                                java.util.List arrayItems = dataTypeComponent.getArrayItems();
                                for(Object obj4 : arrayItems)
                                {
                                    DataTypeArrayItem dataTypeArrayItem = (DataTypeArrayItem)obj4;
                                    if(dataTypeArrayItem.getId().equals(arrayItem.getId()))
                                    {
                                        continue;
                                    }
                                    GOT_DataTypeString refDataType = dataTypeArrayItem.getRefDataType();
                                    if(refDataType.hasMainTable())
                                    {
                                        GOT_Table.TableField refField = refDataType.getRefField();
                                        if(dataTypeFilterField != null && refField.getId().equals(dataTypeFilterField.getId()) && refField.getTable().getId().equals(dataTypeFilterField.getTable().getId()))
                                        {
                                            filterFieldArrayItem = dataTypeArrayItem;
                                            break;
                                        }
                                    }
                                }
                            }
                            if(dataTypeFilterField != null && filterFieldArrayItem != null)
                            {
                                qho.hql = String.format("select t.RecId from %s t where t.%s.%s=:autoFlag1 and t.%s.%s=:autoFlag2", MappingUtils.getMappingEntityName(tableField.getTable().getName()),
                                        MappingUtils.getMappingFieldName(tableFieldComponent),
                                        filterFieldArrayItem.getName(),
                                        MappingUtils.getMappingFieldName(tableFieldComponent), arrayItem.getName());
                                qho.params = new HashMap<>();
                                qho.params.put("autoFlag1", getFieldValue(record, dataTypeFilterField.getName()));
                                qho.params.put("autoFlag2", baseValue);
                            }
                            else
                            {
                                qho.hql = String.format("select t.RecId from %s t where t.%s.%s=:autoFlag1", MappingUtils.getMappingEntityName(tableField.getTable().getName()),
                                        MappingUtils.getMappingFieldName(tableFieldComponent), arrayItem.getName());
                                qho.params = new HashMap<>();
                                qho.params.put("autoFlag1", baseValue);
                            }
                        }
                    }
                    else
                    {
                        if(dataTypeFilterField != null && tableField instanceof TableFieldString && ((TableFieldString)tableField).getFilterField() != null)
                        {
                            TableField filterField = ((TableFieldString)tableField).getFilterField();
                            qho.hql = String.format("select t.RecId from %s t where t.%s=:autoFlag1 and t.%s=:autoFlag2", MappingUtils.getMappingEntityName(tableField.getTable().getName()),
                                    MappingUtils.getMappingFieldName(filterField),
                                    MappingUtils.getMappingFieldName(tableField));
                            qho.params = new HashMap<>();
                            qho.params.put("autoFlag1", getFieldValue(record, dataTypeFilterField.getName()));
                            qho.params.put("autoFlag2", baseValue);
                        }
                        else
                        {
                            qho.hql = String.format("select t.RecId from %s t where t.%s=:autoFlag", MappingUtils.getMappingEntityName(tableField.getTable().getName()),
                                    MappingUtils.getMappingFieldName(tableField));
                            qho.params = new HashMap<>();
                            qho.params.put("autoFlag", baseValue);
                        }
                    }


                    // getFirstResult returns at most one RecId per field, which is enough to
                    // decide whether a reference exists. The instanceof test is false for null, so
                    // a field with no match moves on.
                    Object obj4 = DAOHelper.getFirstResult(qho.hql, qho.params);
                    if(obj4 != null && obj4 instanceof Long)
                    {
                        long refRecId = (Long)obj4;

                        //如果是自己引用，因为不会改变自己，则不提示
                        if(tableField.getTable().getId().equals(table.getId()) && refRecId == record.getRecId())
                        {
                            continue;
                        }

                        throw new ERPException(ERPExceptionType.WARN, String.format("该数据值(%s)已被引用，不能删除。\n表：%s（%s）\n字段：%s（%s）",
                                baseValue, tableField.getTable().getLabel(), tableField.getTable().getName(), tableField.getLabel() , tableField.getName()));
                    }
                }
            }

        }
    }

    /**
     * 获得下一个序号
     */
    public static String fetchNextNumSeq(String sysTableName, DravedorRecord record)
    {
        NumSeqManager manager = DataAreaHelper.getInstance(NumSeqManager.class);
        return manager.fetchNextNumSeq(sysTableName, record);
    }

    /**
     * 获得下一个序号(Map)
     */
    public static String fetchNextNumSeqByMap(String sysTableName, Map<String, Object> map)
    {
        NumSeqManager manager = DataAreaHelper.getInstance(NumSeqManager.class);
        return manager.fetchNextNumSeq(sysTableName, map);
    }

    /**
     * 释放一个序号
     */
    public static void releaseNumSeq(String sysTableName, DravedorRecord record, String numSeq)
    {
        if( numSeq == null || "".equals(numSeq))
        {
            return;
        }
        NumSeqManager manager = DataAreaHelper.getInstance(NumSeqManager.class);
        manager.releaseNumSeq(sysTableName, record, numSeq);
    }

    /**
     * 释放一个序号
     */
    public static void releaseNumSeqByMap(String sysTableName, Map<String, Object> map, String numSeq)
    {
        if( numSeq == null || "".equals(numSeq))
        {
            return;
        }
        NumSeqManager manager = DataAreaHelper.getInstance(NumSeqManager.class);
        manager.releaseNumSeq(sysTableName, map, numSeq);
    }


    /**
     * Keeps the list's order and returns a new mutable ArrayList, which is also the result for a
     * null list, unlike the immutable empty lists returned elsewhere in this class.
     */
    public static java.util.List<Long> getRecIds(java.util.List<? extends DravedorRecord> list )
    {
        java.util.List<Long> recIds = new ArrayList<>();
        if(list == null)
        {
            return recIds;
        }
        for(DravedorRecord record : list)
        {
            recIds.add(record.getRecId());
        }
        return recIds;
    }

    /**
     * 验证字段引用值正确性
     */
    public static void validateRecordFieldRef(DravedorRecord record)
    {
        StringBuilder errorMsgBuilder = new StringBuilder();

        // The table is found by the entity id of the record's class, whereas the other methods
        // here resolve it by entity name.
        GOT_Table tableNode = ObjectContainer.getInstance(GOTManager.class).getTable(GOTHelper.getEntityId(record.getClass()));
        java.util.List tableFields = tableNode.getTableFields();
        for(Object obj : tableFields)
        {
            GOT_Table.TableField tableField = (GOT_Table.TableField)obj;
            if(!tableField.hasExtends())
            {
                continue;
            }

            //跳过createdBy，modifiedBy
            if("CreatedBy".equals(tableField.getName()) || "ModifiedBy".equals(tableField.getName()))
            {
                continue;
            }

            GOT_Entity extendsEntity = tableField.getExtendsEntity();
            if(extendsEntity instanceof GOT_DataTypeString)
            {
                String fieldValue = (String)getFieldValue(record, tableField.getName());

                //值为空不验证
                if(StringUtils.isBlank(fieldValue))
                {
                    continue;
                }
                GOT_DataTypeString dataTypeString = (GOT_DataTypeString)extendsEntity;
                //没有关联主表不验证
                if(dataTypeString.getRefTable() == null || dataTypeString.getRefField() == null)
                {
                    continue;
                }
                //关联表和本表相同，被关联字段和本字段相同不验证
                if(dataTypeString.getRefTable().getId().equals(tableNode.getId()))
                {
                    if(tableField.getId().equals(dataTypeString.getRefField().getId()))
                    {
                        continue;
                    }
                    else
                    {
                        GOT_Table.TableField refField = dataTypeString.getRefField();
                        String value = (String)getFieldValue(record,refField.getName());
                        //被关联字段和本字段相同不验证
                        if(value.equals(fieldValue))
                        {
                            continue;
                        }
                    }
                }

                try
                {
                    // No filter value is passed for plain fields, so validateRefValue checks only
                    // the referenced column even when the data type has a filter field.
                    validateRefValue(dataTypeString,fieldValue,null);
                }
                catch(ERPException e)
                {
                    errorMsgBuilder.append(String.format("字段【%s】%s", tableField.getLabel(), e.getMessage())).append(System.getProperty("line.separator"));
                }
            }
            else if(extendsEntity instanceof GOT_DataTypeComponent)
            {
                TableFieldComponent tableFieldComponent = (TableFieldComponent)tableField;

                GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent)extendsEntity;
                java.util.List arrayItems = dataTypeComponent.getArrayItems();

                for(Object obj2 : arrayItems)
                {
                    DataTypeArrayItem dataTypeArrayItem = (DataTypeArrayItem)obj2;

                    String fieldValue = (String)getFieldValue(record, String.format("%s.%s", tableFieldComponent.getName(), dataTypeArrayItem.getName()));

                    //值为空不验证
                    if(StringUtils.isBlank(fieldValue))
                    {
                        continue;
                    }

                    GOT_DataTypeString refDataType = dataTypeArrayItem.getRefDataType();
                    if(refDataType.getRefTable() == null || refDataType.getRefField() == null)
                    {
                        continue;
                    }
                    //关联表和本表相同不验证
                    if(refDataType.getRefTable().getId().equals(tableNode.getId()))
                    {
                        continue;
                    }

                    if(refDataType.getDataTypeRelation() == null)
                    {
                        continue;
                    }

                    Object filterFieldValue = null;
                    if(refDataType.getRefFilterField() != null)
                    {
                        GOT_Table.TableField refFilterField = refDataType.getRefFilterField();
                        // Without its own filter column, the filter value comes from the first
                        // sibling item whose data type is the one the data type's filter field
                        // extends. If no sibling matches, the filter value stays null and
                        // validateRefValue falls back to a single-column check.
                        if(tableFieldComponent.getFilterField() == null)
                        {
                            for(Object obj3 : arrayItems)
                            {
                                DataTypeArrayItem arrayItem = (DataTypeArrayItem)obj3;
                                if(arrayItem.getId().equals(dataTypeArrayItem.getId()))
                                {
                                    continue;
                                }
                                GOT_DataTypeString dataType = arrayItem.getRefDataType();

                                if(dataType.getDataTypeRelation() != null && dataType.getRefTable() != null)
                                {
                                    //有些只关联过滤字段，不存在相关的维度项
                                    if(refFilterField.hasExtends() && refFilterField.getExtendsEntity().getId().equals(dataType.getId()))
                                    {
                                        //维度中是否存在和filterField相关的dataType
                                        filterFieldValue = getFieldValue(record, String.format("%s.%s", tableField.getName(), arrayItem.getName()));
                                        break;
                                    }
                                }
                            }
                        }
                        else
                        {
                            filterFieldValue = getFieldValue(record, tableFieldComponent.getFilterField().getName());
                        }
                    }
                    try
                    {
                        validateRefValue(refDataType,fieldValue,filterFieldValue);
                    }
                    catch(ERPException e)
                    {
                        errorMsgBuilder.append(String.format("字段【%s.%s】%s", tableField.getLabel(), refDataType.getLabel() ,e.getMessage())).append(System.getProperty("line.separator"));
                    }
                }
            }
        }

        if(errorMsgBuilder.length() > 0)
        {
            // All collected errors are reported together, each on its own line, after a header
            // line that names the table label.
            throw new ERPException(ERPExceptionType.WARN, String.format("表【%s】记录字段关联数据错误：%s%s", tableNode.getLabel(), System.getProperty("line.separator"), errorMsgBuilder.toString()));
        }
    }


    /**
     * 验证关联值正确性
     */
    private static void validateRefValue(GOT_DataTypeString dataTypeString, Object value, Object filterValue)
    {
        //关联关系未要求验证时不验证
        if(dataTypeString.getDataTypeRelation() != null && !dataTypeString.getDataTypeRelation().isValidateDelete())
        {
            return;
        }
        GOT_Table.TableField refField = dataTypeString.getRefField();
        String hql = null;
        List fieldValues;
        if(dataTypeString.getRefFilterField() != null && filterValue != null)
        {
            GOT_Table.TableField refFilterField = dataTypeString.getRefFilterField();
            hql = String.format("select t.%s from %s t where t.%s=? and t.%s=?", MappingUtils.getMappingFieldName(refField),
                    MappingUtils.getMappingEntityName(refField.getTable().getName()), MappingUtils.getMappingFieldName(refFilterField),
                    MappingUtils.getMappingFieldName(refField));
            fieldValues = DAOHelper.getPropertiesList(hql, new Object[]{filterValue, value});
        }
        else
        {
            hql = String.format("select t.%s from %s t where t.%s=?", MappingUtils.getMappingFieldName(refField),
                MappingUtils.getMappingEntityName(refField.getTable().getName()), MappingUtils.getMappingFieldName(refField));
            fieldValues = DAOHelper.getPropertiesList(hql, new Object[]{value});
        }

        //无关联记录返回错误
        if(fieldValues == null || fieldValues.isEmpty())
        {
            if(dataTypeString.getRefFilterField() != null && filterValue != null)
            {
                throw new ERPException(String.format("数据【%s】关联主表记录不存在，%s=%s", value, dataTypeString.getRefFilterField().getLabel(), filterValue));
            }
            throw new ERPException(String.format("数据【%s】关联主表记录不存在", value));
        }

        // With exactly one row, the stored value must equal value through Java equals. If the
        // database compares text case-insensitively, a query match such as "abc" against a stored
        // "ABC" is rejected here.
        if(fieldValues.size() == 1)
        {
            if(!value.equals(fieldValues.get(0)))
            {
                throw new ERPException(String.format("数据【%s】与关联主表记录值【%s】不一致", value, fieldValues.get(0)));
            }
            //是否关联启用状态
            if(dataTypeString.getFilterSysActive())
            {
                GOT_Table.TableField sysActiveTableField = refField.getTable().getTableFieldByName("SysActive");

                // The active check applies only when the main table has a Boolean SysActive field
                // that extends the entity with the fixed id compared here. Without such a field,
                // the single matching row passes.
                if( sysActiveTableField != null && sysActiveTableField instanceof TableFieldBoolean && sysActiveTableField.hasExtends() && sysActiveTableField.getExtendsEntity().getId().equals("20000015"))
                {
                    boolean sysActive = false;
                    if(dataTypeString.getRefFilterField() != null && filterValue != null)
                    {
                        GOT_Table.TableField refFilterField = dataTypeString.getRefFilterField();
                        hql = String.format("select t.SysActive from %s t where t.%s=? and t.%s=?", MappingUtils.getMappingEntityName(refField.getTable().getName()), MappingUtils.getMappingFieldName(refFilterField),
                                MappingUtils.getMappingFieldName(refField));
                        // SysActive is read with the same conditions as the lookup above, so the
                        // unique result is the single row already found. A false value means the
                        // referenced row is not enabled.
                        sysActive = (Boolean)DAOHelper.getUniqueResult(hql, new Object[]{filterValue, value});
                    }
                    else
                    {
                        hql = String.format("select t.SysActive from %s t where t.%s=?", MappingUtils.getMappingEntityName(refField.getTable().getName()), MappingUtils.getMappingFieldName(refField));
                        sysActive = (Boolean)DAOHelper.getUniqueResult(hql, new Object[]{value});
                    }

                    if(!sysActive)
                    {
                        throw new ERPException(String.format("数据【%s】关联主表记录未启用", value));
                    }
                }
            }
        }
    }

}
