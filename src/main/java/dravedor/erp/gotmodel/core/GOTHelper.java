/*
 * Static lookups over the GOT metadata that turn a Java class, entity id or entity name into a
 * metadata object or one of its labels. Each method fetches GOTManager, LayeredGOTEntityManager or
 * SolutionDefinitionManager from ObjectContainer on every call, and the class keeps no state of
 * its own. The class-based overloads first map the class to an entity name or id through
 * LayeredGOTEntityManager, then hand off to the String overloads, so both paths end in the same
 * GOTManager lookup. Most lookups return null when nothing matches, but the enum item lookups
 * throw ERPException. The last two methods read Property nodes from a dom4j GOT element by XPath.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataType;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeBoolean;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Enum;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.dom4j.Element;

public class GOTHelper {

    /**
     * 根据实体ID获取表单的标题
     * 
     * @param formId
     *            表单实体ID
     * @return
     */
    public static String getLabelByForm(String formId) {
        // The manager is fetched from the container on each call instead of being cached, so
        // whichever GOTManager is registered at call time is used. An unknown formId gives null
        // rather than an exception.
        GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
        GOT_Form form = gotManager.getForm(formId);
        if (form != null) {
            return form.getFormTitle();
        }
        return null;
    }

    /**
     * 根据枚举的Java枚举类型获取枚举实体定义中枚举项的Value对应的Label
     * 
     * @param enumName
     *            枚举的Java类型
     * @param value
     *            枚举项Value
     * @return 枚举项的标签
     * @exception 如果未定义Value的枚举值会抛出异常<code>ERPException</code>
     */
    public static String getEnumItemLabel(Class<?> enumName, int value) {
        LayeredGOTEntityManager layeredGOTEntityManager = ObjectContainer
                .getInstance(LayeredGOTEntityManager.class);
        // The Java enum class is first turned into its GOT entity name. The name-based overload
        // then does the item lookup, and it throws when no item has this value.
        String enumEntityName = layeredGOTEntityManager.getEntityName(enumName);
        return getEnumItemLabel(enumEntityName, value);
    }

    /**
     * 根据枚举的Java枚举类型获取枚举实体定义中枚举项的Label对应的Value
     * 
     * @param enumName
     *            枚举的Java类型
     * @param label
     *            枚举项Label
     * @return 枚举项的Value
     * @exception 如果未定义Label的枚举值会抛出异常<code>ERPException</code>
     */
    public static int getEnumItemValue(Class<?> enumName, String label) {
        LayeredGOTEntityManager layeredGOTEntityManager = ObjectContainer
                .getInstance(LayeredGOTEntityManager.class);
        // The class is mapped to an entity name the same way as in getEnumItemLabel, then the
        // lookup is done by label instead of by value.
        String enumEntityName = layeredGOTEntityManager.getEntityName(enumName);
        return getEnumItemValue(enumEntityName, label);
    }

    /**
     * 根据名称获取枚举实体定义中枚举项的Value对应的Label
     * 
     * @param enumName
     *            枚举的实体名称
     * @param value
     *            枚举项Value
     * @return 枚举项的标签
     * @exception 如果未定义Value的枚举值会抛出异常<code>ERPException</code>
     */
    public static String getEnumItemLabel(String enumName, int value) {
        GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
        GOT_Enum enumEntity = gotManager.getEntityByName(GOT_Enum.class,
                enumName);
        // A missing item is raised as a WARN-level ERPException whose message names both the enum
        // and the value, so this method never returns a null label for an unknown value.
        GOT_Enum.GOT_EnumItem enumItem = enumEntity.getEnumItemByValue(value);
        if (enumItem == null) {
            throw new ERPException(ERPExceptionType.WARN,
                    String.format("GOT枚举实例%s未定义Value为%s的枚举项", enumName, value));
        }
        return enumItem.getLabel();
    }

    /**
     * 根据枚举的实体名称获取枚举实体定义中枚举项的Label对应的Value
     * 
     * @param enumName
     *            枚举的实体名称
     * @param label
     *            枚举项Label
     * @return 枚举项的Value
     * @exception 如果未定义Label的枚举值会抛出异常<code>ERPException</code>
     */
    public static int getEnumItemValue(String enumName, String label) {
        GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
        GOT_Enum enumEntity = gotManager.getEntityByName(GOT_Enum.class,
                enumName);
        // The label match is left to getEnumItemByLabel. If no item matches, the method throws a
        // WARN-level ERPException instead of returning a sentinel int, because an int cannot be
        // null.
        GOT_Enum.GOT_EnumItem enumItem = enumEntity.getEnumItemByLabel(label);
        if (enumItem == null) {
            throw new ERPException(ERPExceptionType.WARN,
                    String.format("GOT枚举实例%s未定义Label为%s的枚举项", enumName, label));
        }
        return enumItem.getValue();
    }

    /**
     * 根据实体Id获取实体类型
     * 
     * @param entityId
     *            实体Id
     * @return 实体类型
     */
    public static EntityType getEntityType(String entityId) {
        LayeredGOTEntityManager layeredGOTEntityManager = ObjectContainer
                .getInstance(LayeredGOTEntityManager.class);
        return layeredGOTEntityManager.getEntityType(entityId);
    }

    /**
     * 根据java类获取实体Id，仅适用于Java类属于GOT实体类型的情况
     * 
     * @param javaClass
     *            java类
     * @return
     */
    public static String getEntityId(Class<?> javaClass) {
        // A null class fails at once with NullPointerException, before any container lookup.
        Objects.requireNonNull(javaClass, "Entity Class不允许为空");
        LayeredGOTEntityManager layeredGOTEntityManager = ObjectContainer
                .getInstance(LayeredGOTEntityManager.class);
        EntityType entityType = layeredGOTEntityManager
                .getEntityType(javaClass);
        // A class that LayeredGOTEntityManager does not map to any entity type gives null and no
        // error. Only a class of a known type whose named entity is absent from GOTManager reaches
        // the ERROR-level exception below.
        if (entityType == null) {
            return null;
        }
        String entityName = layeredGOTEntityManager.getEntityName(javaClass);
        GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
        // The lookup is keyed by both type and name, so the same name under two entity types
        // resolves to two different entities.
        GOT_Entity entity = gotManager.getEntityByName(entityType, entityName);
        if (entity == null) {
            throw new ERPException(ERPExceptionType.ERROR,
                    String.format("无效的Entity Class：%s", javaClass.getName()));
        }
        return entity.getId();
    }

    /**
     * 根据表名获取表的标签
     * 
     * @param tableName
     *            表名
     * @return 表的标签
     */
    public static String getTableLabel(String tableName) {
        GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
        GOT_Table table = gotManager.getEntityByName(GOT_Table.class, tableName);
        if (table == null) {
            return null;
        }
        return table.getLabel();
    }

    /**
     * 按Java枚举类获取GOT元数据中的枚举实体
     * 
     * @param javaEnumClass
     *            Java枚举类
     * @return GOT枚举实体
     */
    public static GOT_Enum getEnumEntity(Class<?> javaEnumClass) {
        // getEntityId gives null for a class with no entity type and throws for a known type with
        // no matching entity. That id is then passed to the id-based overload unchanged.
        String entityId = getEntityId(javaEnumClass);
        return getEnumEntity(entityId);
    }

    /**
     * 按实体Id获取GOT的枚举实体
     * 
     * @param entityId
     *            枚举实体Id
     * @return GOT枚举实体
     */
    public static GOT_Enum getEnumEntity(String entityId) {
        GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
        return gotManager.getEnum(entityId);
    }

    /**
     * 根据实体类获取表实体
     * 
     * @param javaTableClass
     *            表实体类
     * @return 表实体
     */
    public static GOT_Table getTableEntity(Class<? extends DravedorRecord> javaTableClass) {
        // The record class resolves to its entity id through the same getEntityId rules, then the
        // table is looked up by that id.
        String entityId = getEntityId(javaTableClass);
        return getTableEntity(entityId);
    }

    /**
     * 根据实体Id获取表实体
     * 
     * @param entityId
     *            表实体Id
     * @return 表实体
     */
    public static GOT_Table getTableEntity(String entityId) {
        GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
        return gotManager.getTable(entityId);
    }

    /**
     * 根据实体类获取窗体实体
     * 
     * @param javaFormClass
     *            窗体实体类
     * @return 窗体实体
     */
    public static GOT_Form getFormEntity(Class<? extends DravedorForm> javaFormClass) {
        // The form class resolves through getEntityId, with its null and exception cases, before
        // the id-based form lookup.
        String entityId = getEntityId(javaFormClass);
        return getFormEntity(entityId);
    }

    /**
     * 根据实体Id获取窗体实体
     * 
     * @param entityId
     *            窗体实体Id
     * @return 窗体实体
     */
    public static GOT_Form getFormEntity(String entityId) {
        GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
        return gotManager.getForm(entityId);
    }

    /**
     * 根据表名和表字段名获取表字段的标签
     * <P>
     * 如果表字段名包含点号'.'则将后面的作为数组内的字段名
     * </P>
     * 
     * @param tableName
     *            表名
     * @param fieldName
     *            表字段名
     * @return 表字段的标签
     */
    public static String getTableFieldLabel(String tableName, String fieldName) {
        // A null table or field name returns null at once, before the container is touched.
        if (tableName == null || fieldName == null) {
            return null;
        }
        GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
        GOT_Table table = gotManager.getEntityByName(GOT_Table.class, tableName);
        if (table == null) {
            return null;
        }
        // An exact match on the whole name always wins. The dotted form is only tried when that
        // fails, so a field whose own name contains a dot is found directly.
        GOT_Table.TableField tableField = table.getTableFieldByName(fieldName);
        if (tableField != null) {
            return tableField.getLabel();
        } else if (fieldName.indexOf(".") != -1) {
            // The split uses the character class [.] so the dot is matched literally. Only the
            // first two parts are used. For "lines.qty" the component field "lines" is found, then
            // its array item "qty", and the label returned is that item's referenced data type
            // label, not a table field label.
            String[] nameArray = fieldName.split("[.]");
            tableField = table.getTableFieldByName(nameArray[0]);
            // Only a component-typed field can carry array items. Any other field kind falls
            // through to the final null.
            if ((tableField != null)
                    && (tableField instanceof GOT_Table.TableFieldComponent)) {
                GOT_Table.TableFieldComponent tableFieldComponent = (GOT_Table.TableFieldComponent) tableField;
                GOT_DataTypeComponent extendsDataType = (GOT_DataTypeComponent) tableFieldComponent
                        .getExtendsEntity();
                if (extendsDataType != null) {
                    GOT_DataTypeComponent.DataTypeArrayItem arrayItem = extendsDataType
                            .getArrayItemByName(nameArray[1]);
                    if (arrayItem != null) {
                        return arrayItem.getRefDataType().getLabel();
                    }
                }
            }
        }
        return null;
    }

    /**
     * 获取bool类型的真假描述文本
     * @param dataTypeId 数据类型的实体Id
     * @param value bool值
     * @return 如果已定义则返回定义的值，否则返回原值
     */
    public static String getBooleanText(String dataTypeId, String value) {
        // With no data type id there is nothing to map the value against, so the raw value is
        // returned unchanged.
        if (dataTypeId == null) {
            return value;
        }
        GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
        GOT_DataType dataType = gotManager.getDataType(dataTypeId);
        // instanceof is false for null, so an unknown id, or a data type that is not boolean, also
        // returns the raw value.
        if (dataType instanceof GOT_DataTypeBoolean) {
            GOT_DataTypeBoolean dataTypeBoolean = (GOT_DataTypeBoolean)dataType;
            // The match is exact and case-sensitive. "true" and "false" map to the defined texts,
            // while "TRUE", "1" or null pass through as they are.
            if ("true".equals(value)) {
                return dataTypeBoolean.getTextTrue();
            }
            if ("false".equals(value)) {
                return dataTypeBoolean.getTextFalse();
            }
        }
        return value;
    }

    /**
     * 根据实体Id获取实体
     * 
     * @param entityId
     *            实体Id
     * @return
     */
    public static GOT_Entity getEntity(String entityId) {
        GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
        return gotManager.getEntity(entityId);
    }

    /**
     * 根据实体类型和实体名称获取实体
     * 
     * @param entityType
     *            实体类型
     * @param entityName
     *            实体名称
     * @return
     */
    public static GOT_Entity getEntityByName(EntityType entityType, String entityName) {
        GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
        return gotManager.getEntityByName(entityType, entityName);
    }

    /**
     * 获取指定类型的实体集合
     * 
     * @param entityType
     *            实体类型
     * @return 实体集合
     */
    public static Collection<GOT_Entity> getEntitys(EntityType entityType) {
        GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
        return gotManager.getEntitys(entityType);
    }

    /**
     * 获取当前加载的解决方案名称列表
     * 
     * @return 解决方案名称列表
     */
    public static List<String> getSolutionList() {
        // A new list is built on each call, holding the solution names in the order getSolutions
        // iterates them. Changing it does not affect the manager.
        List<String> solutionList = new ArrayList<String>();
        SolutionDefinitionManager solutionDefinitionManager = ObjectContainer
                .getInstance(SolutionDefinitionManager.class);
        solutionDefinitionManager.getSolutions().forEach(
                solution -> solutionList.add(solution.getSolutionName()));

        return solutionList;
    }

    /**
     * 获取GOT元素的属性值
     * 
     * @param gotElement
     *            GOT元素
     * @param propertyName
     *            属性名称
     * @return 属性值
     */
    public static String getPropertyValue(Element gotElement,
            String propertyName) {
        // Returns the text of the Property's Value child. The result is null when the element, the
        // name, the Property node or the Value child is missing.
        Element property = getProperty(gotElement, propertyName);
        if (property == null) {
            return null;
        }
        return property.elementText("Value");
    }

    /**
     * 获取GOT元素的属性结点
     * 
     * @param gotElement
     *            GOT元素
     * @param propertyName
     *            属性名称
     * @return 属性结点
     */
    public static Element getProperty(Element gotElement, String propertyName) {
        if (gotElement == null || propertyName == null) {
            return null;
        }
        // The path is relative to gotElement: its Properties child, then the Property whose Name
        // child text equals propertyName. The name is inserted between single quotes exactly as
        // given.
        String xpath = String.format("Properties/Property[Name='%s']",
                propertyName);
        // selectSingleNode returns the first matching node, or null, so a duplicated property name
        // resolves to the first one in document order.
        return (Element) gotElement.selectSingleNode(xpath);
    }
}
