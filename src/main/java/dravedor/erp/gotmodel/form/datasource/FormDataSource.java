/*
 * Runs one data source of a form at runtime, driven by the form and table metadata nodes held by
 * GOTManager. init copies identity, join, pivot and plugin settings from the metadata node. It
 * also builds the lookup, data-tip, editor-type, not-null and dataMethod tables that later calls
 * read. After that, the record entry points (doRecordNew, doRecordSave, doRecordDelete,
 * doRecordRestore, doFieldModified) each follow the same path: publish a before event, call an
 * overridable hook, invoke matching solution plugin methods by reflection, act on the database or
 * the temporary data store, publish an after event, merge returned CommandResult tasks and return
 * a plain map built by getResultObject. Per-field behaviour is found by method-name convention
 * (modifiedField_, mainForm_, openLookup_, dataTip_, lookup_, dataMethod_), first on this instance
 * and then on plugin instances. init must run first, and the group and queryTable fields it does
 * not fill must also be set before record operations use them.
 */
package dravedor.erp.gotmodel.form.datasource;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.core.GOTModel;
import dravedor.erp.gotmodel.datatype.DataTypeHelper;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.event.form.datasource.AfterDeleteRecordEvent;
import dravedor.erp.gotmodel.event.form.datasource.AfterSaveRecordEvent;
import dravedor.erp.gotmodel.event.form.datasource.BeforeDeleteRecordEvent;
import dravedor.erp.gotmodel.event.form.datasource.BeforeInitRecordEvent;
import dravedor.erp.gotmodel.event.form.datasource.BeforeSaveRecordEvent;
import dravedor.erp.gotmodel.event.form.datasource.ClientActiveRecordEvent;
import dravedor.erp.gotmodel.event.form.datasource.FormDataSourceLookupEvent;
import dravedor.erp.gotmodel.event.form.datasource.ModifiedFieldEvent;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.form.remote.OpenMainFormArg;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataType;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeString;
import dravedor.erp.gotmodel.gotnode.GOT_Enum;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_MenuItem;
import dravedor.erp.gotmodel.gotnode.GOT_Property_AllowEdit;
import dravedor.erp.gotmodel.gotnode.GOT_Property_Boolean;
import dravedor.erp.gotmodel.gotnode.GOT_Property_FormDataSourceType;
import dravedor.erp.gotmodel.gotnode.GOT_Property_PivotAggregateType;
import dravedor.erp.gotmodel.gotnode.GOT_Property_RelationType;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.query.QueryAggregationType;
import dravedor.erp.gotmodel.query.QueryBuilder;
import dravedor.erp.gotmodel.query.QueryHqlObject;
import dravedor.erp.gotmodel.query.QueryOrderByItem;
import dravedor.erp.gotmodel.query.QueryRelationItem;
import dravedor.erp.gotmodel.query.QueryRelationJoinMode;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.query.QueryWhereItem;
import dravedor.erp.gotmodel.table.DAO;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.FieldKeyValue;
import dravedor.erp.gotmodel.table.RecIdManagerForTmp;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.erp.gotmodel.table.DravedorRecordHelper;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;
import dravedor.erp.gotmodel.util.DravedorFormUtils;
import dravedor.erp.gotmodel.util.SysDateHelper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Subclasses stand for concrete form data sources: they override the protected hooks and declare
 * public convention-named methods that the reflective dispatchers below look up by name.
 */
public class FormDataSource implements GOTModel {
    private Logger log = Logger.getLogger(FormDataSource.class);


    /**
     * Package-private so that init can also set it on the plugin instances it creates; every
     * metadata lookup in this class goes through formId together with id.
     */
    String formId;
    public String id;
    public String tableId;
    public String tableName;
    public String alias;
    /**
     * Resolved once in init through LayerClassLocator from tableName; newRecord instantiates it
     * and the DAO lookups in delete, restore and save query by it.
     */
    private Class<? extends DravedorRecord> tableClass;
    /**
     * Empty string for a root source without a relation source, otherwise the enum constant name
     * of the root relation type or of the join type.
     */
    public String joinType;
    public FormDataSource joinSource;
    public FormDataSourceGroup group;
    /**
     * The three lookup maps share the same keys: a table field name, or "field.item" for an item
     * of a component field. lookupDataTypes holds the data type id, lookupQho the HQL used to
     * resolve a typed value, and lookupFills the referenced column whose value is written back.
     * buildLookup fills them only for editable fields.
     */
    public Map<String, String> lookupDataTypes;
    public Map<String, QueryHqlObject> lookupQho;
    public Map<String, String> lookupFills;
    /**
     * Field or editor name mapped to its data type. Filled by initEditorTypes and read by
     * getFieldType and doFieldModified to convert the string values coming from the client.
     */
    protected Map<String, DravedorDataType> mapEditorType;
    /**
     * Data-tip tables, filled for every lookup-capable field even when it is not editable. For a
     * given key, dataTipFields and dataTipFieldsType are index-aligned lists of column names and
     * type strings.
     */
    public Map<String, QueryHqlObject> dataTipQho;
    public Map<String, List<String>> dataTipFields;
    public Map<String, List<String>> dataTipFieldsType;
    /**
     * The three pivot fields are set only when the source type is Pivot and stay null otherwise.
     */
    private String pivotColumnName;
    private QueryAggregationType pivotAggregation;
    private String pivotAggregateColumnName;
    /**
     * Read by getResultObject for its queryJoins list, so it must be assigned before any record
     * operation returns a result.
     */
    public QueryTable queryTable;
    /**
     * Plugin name mapped to the plugin's data source instance. init recreates it as a
     * ConcurrentHashMap on every call; it is exposed read-only through
     * getSolutionPluginFormDataSources.
     */
    Map<String, FormDataSource> solutionPluginDataSources;
    /**
     * Set to true on the plugin instances that init creates with newInstance.
     */
    private boolean fromSolutionPlugin;

    /**
     * Names of data source fields flagged not-null, in the order the node lists them;
     * notNullLabels supplies the label of each for the error message.
     */
    protected List<String> notNullFields;
    protected Map<String, String> notNullLabels;

    /**
     * Rejects a blank name with NullPointerException. Returns null for an unknown name, and also
     * before init has created mapEditorType it fails with NullPointerException.
     */
    public final DravedorDataType getFieldType(String fieldName) {
        if (StringUtils.isBlank(fieldName)) {
            throw new NullPointerException("字段名称不允许为空");
        }
        return mapEditorType.get(fieldName);
    }

    /**
     * Re-reads the metadata on each call and returns true only for a FormDataSourceRoot node. A
     * missing form or node throws NullPointerException with a message.
     */
    public boolean isMain() {
        GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(this.formId);
        Objects.requireNonNull(formEntity, String.format("Form【%s】实体节点不存在", this.formId));
        GOT_Form.FormDataSource formDataSourceNode = formEntity.getFormDataSource(this.id);
        Objects.requireNonNull(formDataSourceNode, String.format("FormDataSource【%s  %s】实体节点不存在", this.formId, this.id));
        if (formDataSourceNode instanceof GOT_Form.FormDataSourceRoot) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取数据源类型，引用暂时表的Normal数据源按Temporary处理
     */
    public GOT_Property_FormDataSourceType getFormDataSourceType() {
        // Looked up afresh from GOTManager on every call rather than cached, and doRecordSave,
        // doRecordDelete and doRecordRestore call it several times per operation. Join nodes
        // always report Normal.
        GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(this.formId);
        Objects.requireNonNull(formEntity, String.format("Form【%s】实体节点不存在", this.formId));
        GOT_Form.FormDataSource formDataSourceNode = formEntity.getFormDataSource(this.id);
        Objects.requireNonNull(formDataSourceNode, String.format("FormDataSource【%s  %s】实体节点不存在", this.formId, this.id));
        if (formDataSourceNode instanceof GOT_Form.FormDataSourceRoot) {
            GOT_Property_FormDataSourceType formDataSourceType = ((GOT_Form.FormDataSourceRoot) formDataSourceNode).getFormDataSourceType();
            //类型为Normal但引用暂时表的数据源视为Temporary
            if (formDataSourceType == GOT_Property_FormDataSourceType.Normal &&
                    formDataSourceNode.getRefTable().isTemporary()) {
                // Example: a root node typed Normal whose table reports isTemporary() returns
                // Temporary, so save, delete and restore use the temporary store instead of the
                // database.
                return GOT_Property_FormDataSourceType.Temporary;
            } else {
                return formDataSourceType;
            }
        } else {
            return GOT_Property_FormDataSourceType.Normal;
        }
    }

    /**
     * The three pivot getters are package-private and return null unless init saw a Pivot source.
     */
    final String getPivotColumnName() {
        return this.pivotColumnName;
    }

    final QueryAggregationType getPivotAggregation() {
        return this.pivotAggregation;
    }

    final String getPivotAggregateColumnName() {
        return this.pivotAggregateColumnName;
    }

    /**
     * PivotColumn的过滤处理方法，可基于业务需要对表行列转置要展示的列进行过滤
     */
    protected List<Object> filterPivotColumns(CommandArg arg, List<Object> pivotColummnObjects) {
        // Default returns the list unchanged; overrides receive the command argument and the
        // distinct pivot column values.
        return pivotColummnObjects;
    }

    /**
     * PivotColumn的排序处理方法，可基于业务需要对表行列转置要展示的列进行排序
     */
    protected List<Object> sortPivotColumns(CommandArg arg, List<Object> pivotColummnObjects) {
        // Default keeps the incoming order.
        return pivotColummnObjects;
    }

    /**
     * PivotColumn的展示映射方法，默认的label为列值的toString，当label无法满足显示需要时可做替换处理
     */
    protected String mapPivotColumnLabel(CommandArg arg, Object columnValueObject) {
        // The default label is toString() of the value, so the value must not be null unless an
        // override handles it.
        return columnValueObject.toString();
    }

    /**
     * Builds the data-tip query and, when allowEdit is true, the lookup entries for one field or
     * component item. fieldName is either a plain field or "field.item"; only the first segment is
     * looked up on this source's table. The method returns silently when that field is missing,
     * when the data type is not a string type with a main table and relation, or when the type has
     * no ref field, so such fields get neither a tip nor a lookup.
     */
    private void buildLookup(String dataTypeId, String fieldName, boolean allowEdit) {

        GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getTable(this.tableId);
        String firstFieldName;
        // Example: "dim.customer" gives the table field "dim"; a plain "customer" is used as is.
        if (fieldName.indexOf(".") != -1) {
            firstFieldName = fieldName.split("[.]")[0];
        } else {
            firstFieldName = fieldName;
        }
        GOT_Table.TableField field = table.getTableFieldByName(firstFieldName);
        if (field == null) {
            return;
        }
        GOT_DataType dataType = ObjectContainer.getInstance(GOTManager.class).getDataType(dataTypeId);
        if (!(dataType instanceof GOT_DataTypeString)) {
            return;
        }
        GOT_DataTypeString dataTypeString = (GOT_DataTypeString) dataType;
        if (!dataTypeString.hasMainTable()) {
            return;
        }
        if (dataTypeString.getDataTypeRelation() == null) {
            return;
        }
        if (dataTypeString.getRefField() == null) {
            log.warn(String.format("DataType【%s】关联字段不存在", dataTypeString.getId()));
            return;
        }
        //避免过紧的关联
        GOT_MenuItem refMenuItem = dataTypeString.getDataTypeRelation().getRefMenuItem();
        if (refMenuItem != null && refMenuItem.getRefForm() != null) {
            GOT_Form refForm = refMenuItem.getRefForm();
            if (refForm != null && refForm.getId().equals(this.formId)
                    && dataTypeString.getRefField().getId().equals(field.getId())) {
                return;
            }
        }
        GOT_Table.TableField filterField = null;
        if (field instanceof GOT_Table.TableFieldComponent) {
            filterField = ((GOT_Table.TableFieldComponent) field).getFilterField();
        }

        // Reached only after hasMainTable() passed. A missing table or ref field here is raised as
        // a WARN ERPException instead of being skipped.
        GOT_Table mainTable = dataTypeString.getRefTable();
        if (mainTable == null) {
            throw new ERPException(ERPExceptionType.WARN, String.format("DataType【%s】Table未设置", dataTypeString.getName()));
        }
        GOT_Table.TableField mainTableField = dataTypeString.getRefField();
        if (mainTableField == null) {
            throw new ERPException(ERPExceptionType.WARN, String.format("DataType【%s】Field未设置或关联Field不存在", dataTypeString.getName()));
        }
        GOT_Table.TableField mainTableFilterField = dataTypeString.getRefFilterField();
        // Each fixed relation item adds " AND t.<field>=<value>". Example: string field status
        // with fixed value A gives " AND t.status='A'", and Long field qty with 5 gives " AND
        // t.qty=5". Boolean, Long, Decimal and Enum values stay unquoted.
        String fixed = "";
        List<GOT_DataTypeString.DataTypeRelation.DataTypeRelationItemFixed> relationItems = dataTypeString.getDataTypeRelation().getRelationItems();
        for (GOT_DataTypeString.DataTypeRelation.DataTypeRelationItemFixed dataTypeRelationItemFixed : relationItems) {
            GOT_Table.TableField refTableField = dataTypeRelationItemFixed.getRefTableField();
            String fixedFieldValue = dataTypeRelationItemFixed.getFixedValue();
            //非布尔、数值、枚举类型的固定值需要加引号
            if (refTableField.getDravedorDataType() != DravedorDataType.TypeBoolean
                    && refTableField.getDravedorDataType() != DravedorDataType.TypeLong
                    && refTableField.getDravedorDataType() != DravedorDataType.TypeDecimal
                    && refTableField.getDravedorDataType() != DravedorDataType.TypeEnum
            ) {
                fixedFieldValue = String.format("'%s'", fixedFieldValue);
            }
            fixed += String.format(" AND t.%s=%s", refTableField.getName(), fixedFieldValue);
        }

        // Three shapes result. Without a main-table filter field, only the key is matched through
        // :autoFlag0. With one, :filterField is added when this field has its own filter field or
        // a sibling component item can supply the value; otherwise the filter is left out.
        String hql;
        if (mainTableFilterField == null) {
            // Example: ref field code with no fixed items gives "from <entity> t where
            // t.code=:autoFlag0 " with a trailing space, because the empty fixed string still goes
            // through %s.
            hql = String.format("from %s t where t.%s=:autoFlag0 %s", MappingUtils.getMappingEntityName(mainTable.getName()), mainTableField.getName(), fixed);
        } else {
            if (filterField == null) {
                boolean hasFilter = false;
                // Searches the other items of the same component for one whose string data type
                // matches the type that the main-table filter field extends. Such a sibling can
                // provide the filter value at query time.
                if (field.getDravedorDataType() == DravedorDataType.TypeComponent
                        && field.hasExtends()) {
                    GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent) field.getExtendsEntity();
                    List<GOT_DataTypeComponent.DataTypeArrayItem> arrayItems = dataTypeComponent.getArrayItems();
                    for (GOT_DataTypeComponent.DataTypeArrayItem dataTypeArrayItem : arrayItems) {
                        GOT_DataTypeString refDataType = dataTypeArrayItem.getRefDataType();
                        if (refDataType.getId().equals(dataTypeId)) {
                            continue;
                        }
                        if (refDataType.getDataTypeRelation() == null
                                || refDataType.getRefTable() == null) {
                            continue;
                        }
                        if (!mainTableFilterField.hasExtends() || !refDataType.getId().equals(mainTableFilterField.getExtendsEntity().getId())) {
                            continue;
                        }
                        hasFilter = true;
                        break;
                    }
                }
                if (hasFilter) {
                    hql = String.format("from %s t where t.%s=:filterField and t.%s=:autoFlag0 %s", MappingUtils.getMappingEntityName(mainTable.getName()), mainTableFilterField.getName(),
                            mainTableField.getName(), fixed);
                } else {
                    hql = String.format("from %s t where t.%s=:autoFlag0 %s", MappingUtils.getMappingEntityName(mainTable.getName()), mainTableField.getName(), fixed);
                }
            } else {
                hql = String.format("from %s t where t.%s=:filterField and t.%s=:autoFlag0 %s", MappingUtils.getMappingEntityName(mainTable.getName()), mainTableFilterField.getName(),
                        mainTableField.getName(), fixed);
            }
        }
        QueryHqlObject qho = new QueryHqlObject();
        qho.hql = hql;
        // filterField is the record path that applyLookup and buildDataTip read to bind
        // :filterField; mainTableFilterField is the matching column on the referenced table. If
        // neither branch assigns them, filterField stays null and no :filterField value is bound.
        if (filterField != null && mainTableFilterField != null) {
            qho.filterField = filterField.getName();
            qho.mainTableFilterField = mainTableFilterField.getName();
        } else if (filterField == null && mainTableFilterField != null) {
            if (field.getDravedorDataType() == DravedorDataType.TypeComponent
                    && field.hasExtends()) {
                GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent) field.getExtendsEntity();
                List<GOT_DataTypeComponent.DataTypeArrayItem> arrayItems = dataTypeComponent.getArrayItems();
                for (GOT_DataTypeComponent.DataTypeArrayItem dataTypeArrayItem : arrayItems) {
                    GOT_DataTypeString refDataType = dataTypeArrayItem.getRefDataType();
                    if (refDataType.getId().equals(dataTypeId)) {
                        continue;
                    }
                    if (refDataType.getDataTypeRelation() == null
                            || refDataType.getRefTable() == null) {
                        continue;
                    }
                    if (!mainTableFilterField.hasExtends() || !refDataType.getId().equals(mainTableFilterField.getExtendsEntity().getId())) {
                        continue;
                    }
                    //模拟当前筛选的Field
                    qho.filterField = field.getName() + "." + dataTypeArrayItem.getName();
                    qho.mainTableFilterField = mainTableFilterField.getName();
                    break;
                }
            }
        }

        // The tip shows the columns of the referenced table's auto-lookup field group, or just the
        // ref key when that group is empty.
        ArrayList<String> listDataTips = new ArrayList<String>();
        List<GOT_Table.TableFieldGroupItem> tableFieldGroupItems = mainTable
                .getAutoLookupFieldGroup().getTableFieldGroupItems();
        if (tableFieldGroupItems.isEmpty()) {
            listDataTips.add(mainTableField.getName());
        } else {
            for (GOT_Table.TableFieldGroupItem tableFieldGroupItem : tableFieldGroupItems) {
                listDataTips.add(tableFieldGroupItem.getRefTableField().getName());
            }
        }

        this.dataTipQho.put(fieldName, qho);
        this.dataTipFields.put(fieldName, listDataTips);
        ArrayList<String> listDataTipsType = new ArrayList<String>();
        // Enum columns are stored as "Enum:<enum name>"; buildDataTip strips the five-character
        // prefix to find the labels. An enum field whose enum entity is missing raises a WARN
        // ERPException during init.
        for (String tableFieldName : listDataTips) {
            GOT_Table.TableField tableField = mainTable.getTableFieldByName(tableFieldName);
            if (tableField.getDravedorDataType() == DravedorDataType.TypeEnum) {
                GOT_Table.TableFieldEnum tableFieldEnum = (GOT_Table.TableFieldEnum) tableField;
                GOT_Enum enumEntity = tableFieldEnum.getEnumEntity();
                if (enumEntity != null) {
                    listDataTipsType.add("Enum:" + enumEntity.getName());
                } else {
                    throw new ERPException(ERPExceptionType.WARN, String.format("%s表%s字段继承错误", mainTable.getName(), tableFieldEnum.getName()));
                }
            } else {
                listDataTipsType.add(tableField.getDravedorDataType().getValue());
            }
        }
        this.dataTipFieldsType.put(fieldName, listDataTipsType);

        //确定当前字段允许编辑，即生成lookup关联处理
        if (!allowEdit) {
            return;
        }
        //如果是单独关联关联到主表，那么本次不进行lookup赋值
        if (this.tableName.equals(mainTable.getName()) && fieldName.equals(mainTableField.getName())) {
            return;
        }

        // All three maps are written together, so any key that applyLookup finds in lookupQho also
        // has a data type id and a fill column.
        lookupDataTypes.put(fieldName, dataTypeId);
        lookupQho.put(fieldName, qho);
        lookupFills.put(fieldName, mainTableField.getName());
    }

    /**
     * Does nothing for a null node. The steps run in a fixed order: formId and id first, because
     * getFormDataSourceType reads them; plugin instances before loadDataMethods, which scans them;
     * and initLookups last, which recreates the six lookup maps. Calling init again rebuilds every
     * derived table.
     */
    public final void init(GOT_Form.FormDataSource dataSourceNode) {
        if (dataSourceNode == null) {
            return;
        }
        this.formId = dataSourceNode.getForm().getId();
        this.id = dataSourceNode.getId();
        this.alias = dataSourceNode.getName();
        GOT_Table table = dataSourceNode.getRefTable();
        this.tableId = table.getId();
        this.tableName = table.getName();

        // Root sources take their relation type only when a relation source is configured; any
        // node type other than root or join raises an ERROR ERPException.
        if (dataSourceNode instanceof GOT_Form.FormDataSourceRoot) {
            GOT_Form.FormDataSourceRoot formDataSourceRoot = (GOT_Form.FormDataSourceRoot) dataSourceNode;
            if (formDataSourceRoot.getRelationSource() == null) {
                this.joinType = "";
            } else {
                GOT_Property_RelationType relationType = formDataSourceRoot.getRelationType();
                this.joinType = relationType.name();
            }
        } else if (dataSourceNode instanceof GOT_Form.FormDataSourceJoin) {
            GOT_Form.FormDataSourceJoin formDataSourceJoin = (GOT_Form.FormDataSourceJoin) dataSourceNode;
            this.joinType = formDataSourceJoin.getJoinType().name();
        } else {
            throw new ERPException(ERPExceptionType.ERROR, "不支持的数据源类型：" + this.formId + "." + dataSourceNode.getId());
        }

        // Any Throwable from the class lookup, including linkage errors, is wrapped as an
        // ERPException naming the table.
        try {
            tableClass = (Class<DravedorRecord>) ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(LayerClassType.Table, tableName);
        } catch (Throwable e) {
            throw new ERPException(String.format("初始化数据源失败，无法找到表%s的定义", tableName), e);
        }

        // getFormDataSourceType reports Pivot only for root nodes, so the cast to
        // FormDataSourceRoot on the next line holds.
        if (getFormDataSourceType() == GOT_Property_FormDataSourceType.Pivot) {
            GOT_Form.FormDataSourceRoot formDataSourceRoot = (GOT_Form.FormDataSourceRoot) dataSourceNode;
            //必须要有一个转置列
            GOT_Table.TableField pivotColumnRefTableField = formDataSourceRoot.getPivotColumnRefTableField();
            // A pivot column is required. For a component field the name becomes "field.item", for
            // example "dim.period"; otherwise it is the plain field name.
            if (pivotColumnRefTableField == null) {
                throw new ERPException(ERPExceptionType.WARN, String.format("画面【%s】数据源【%s】为行列转置类型，未设置转置列或转置列关联表字段不存在", this.formId, this.id));
            }
            if (pivotColumnRefTableField.getDravedorDataType() == DravedorDataType.TypeComponent) {
                GOT_DataTypeComponent.DataTypeArrayItem pivotColumnRefArrayItem = formDataSourceRoot.getPivotColumnRefArrayItem();
                if (pivotColumnRefArrayItem == null) {
                    throw new ERPException(ERPExceptionType.WARN, String.format("画面【%s】数据源【%s】为行列转置类型，转置列关联维度项不存在", this.formId, this.id));
                }
                this.pivotColumnName = String.format("%s.%s", pivotColumnRefTableField.getName(), pivotColumnRefArrayItem.getName());
            } else {
                this.pivotColumnName = pivotColumnRefTableField.getName();
            }

            //判定Pivot的值聚合类型
            GOT_Property_PivotAggregateType pivotAggregateType = formDataSourceRoot.getPivotAggregateType();
            if (pivotAggregateType == null || pivotAggregateType == GOT_Property_PivotAggregateType.Empty) {
                throw new ERPException(ERPExceptionType.WARN, String.format("画面【%s】数据源【%s】为行列转置类型，未设置转置列值聚合类型", this.formId, this.id));
            } else if (pivotAggregateType == GOT_Property_PivotAggregateType.Min) {
                this.pivotAggregation = QueryAggregationType.Min;
            } else if (pivotAggregateType == GOT_Property_PivotAggregateType.Max) {
                this.pivotAggregation = QueryAggregationType.Max;
            } else if (pivotAggregateType == GOT_Property_PivotAggregateType.Avg) {
                this.pivotAggregation = QueryAggregationType.Avg;
            } else if (pivotAggregateType == GOT_Property_PivotAggregateType.Sum) {
                this.pivotAggregation = QueryAggregationType.Sum;
            } else if (pivotAggregateType == GOT_Property_PivotAggregateType.Concat) {
                this.pivotAggregation = QueryAggregationType.Concat;
            } else {
                throw new ERPException(ERPExceptionType.WARN, String.format("画面【%s】数据源【%s】为行列转置类型，不支持的转置列值聚合类型：%s", this.formId, this.id, pivotAggregateType.name()));
            }

            // The aggregated value column follows the same component rule as the pivot column.
            GOT_Table.TableField pivotAggregateColumnRefTableField = formDataSourceRoot.getPivotAggregateColumnRefTableField();
            if (pivotAggregateColumnRefTableField == null) {
                throw new ERPException(ERPExceptionType.WARN, String.format("画面【%s】数据源【%s】为行列转置类型，未设置转置值列或转置值列关联表字段不存在", this.formId, this.id));
            }
            if (pivotAggregateColumnRefTableField.getDravedorDataType() == DravedorDataType.TypeComponent) {
                GOT_DataTypeComponent.DataTypeArrayItem pivotAggregateColumnRefArrayItem = formDataSourceRoot.getPivotAggregateColumnRefArrayItem();
                if (pivotAggregateColumnRefArrayItem == null) {
                    throw new ERPException(ERPExceptionType.WARN, String.format("画面【%s】数据源【%s】为行列转置类型，转置值列关联维度项不存在", this.formId, this.id));
                }
                this.pivotAggregateColumnName = String.format("%s.%s", pivotAggregateColumnRefTableField.getName(), pivotAggregateColumnRefArrayItem.getName());
            } else {
                this.pivotAggregateColumnName = pivotAggregateColumnRefTableField.getName();
            }
        }

        //初始化方案插件相关
        this.solutionPluginDataSources = new ConcurrentHashMap<>();
        GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(this.formId);
        //仅app层创建的Form及数据源才加载方案插件
        if ("app".equals(formEntity.getCreatedLayer())
                && "app".equals(formEntity.getFormDataSource(this.id).getCreatedLayer())) {
            String solutionName = GOTDom4jUtils.getNamespaceById(formEntity.getId());
            //所有可用的方案插件
            List<SolutionPluginDefinition> solutionPluginDefinitions = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName);
            // For each plugin of the form's namespace, its entity file for this form is read, and
            // the FormDataSource element with the same id is selected. A class name is then built
            // from it. Example: plugin p1, form simple name Order and data source name Lines give
            // "p1.layers.plg.forms.Order.datasource.Form_Order_DataSource_Lines".
            for (SolutionPluginDefinition solutionPluginDefinition : solutionPluginDefinitions) {
                //检查方案插件中的Form实体是否包含当前数据源，按数据源id查找
                File entityFile = solutionPluginDefinition.getEntityFile(formId);
                if (entityFile != null && entityFile.exists()) {
                    Element solutionPluginFormEntityElement = FileUtils.readFileToDocument(entityFile).getRootElement();
                    Element solutionPluginFormDataSourceElement = (Element) solutionPluginFormEntityElement.selectSingleNode(String.format("./FormDataSources/FormDataSource[@id='%s']", id));
                    if (solutionPluginFormDataSourceElement != null) {
                        String solutionPluginFormSimpleName = GOTDom4jUtils.getSimpleValue(solutionPluginFormEntityElement.attributeValue("name"));
                        String solutionPluginFormDataSourceClassName = String.format("%s.layers.plg.forms.%s.datasource.Form_%s_DataSource_%s", solutionPluginDefinition.getName(), solutionPluginFormSimpleName, solutionPluginFormSimpleName, solutionPluginFormDataSourceElement.attributeValue("name"));
                        try {
                            LayerAppClassLoader solutionPluginClassLoader = ClassUtils.getSolutionPluginClassLoader(solutionPluginDefinition.getName());
                            Class<FormDataSource> solutionPluginFormDataSourceClass = (Class<FormDataSource>) solutionPluginClassLoader.loadClass(solutionPluginFormDataSourceClassName);
                            try {
                                // Only formId, id and fromSolutionPlugin are set on the plugin
                                // instance; init is not called on it, so its tables stay empty and
                                // it serves only as a target for reflective calls.
                                FormDataSource solutionPluginFormDataSource = solutionPluginFormDataSourceClass.newInstance();
                                solutionPluginFormDataSource.formId = formEntity.getId();
                                solutionPluginFormDataSource.id = this.id;
                                solutionPluginFormDataSource.fromSolutionPlugin = true;
                                this.solutionPluginDataSources.put(solutionPluginDefinition.getName(), solutionPluginFormDataSource);
                            } catch (InstantiationException | IllegalAccessException e) {
                                log.warn(String.format("方案插件【%s】Form【%s】数据源【%s】对应Java类【%s】实例构造错误",
                                        solutionPluginDefinition.getName(),
                                        formEntity.getName(),
                                        solutionPluginFormDataSourceElement.attributeValue("name"),
                                        solutionPluginFormDataSourceClassName),
                                        e);
                            }
                        } catch (ClassNotFoundException e) {
                            log.warn(String.format("方案插件【%s】Form【%s】数据源【%s】对应Java类【%s】不存在",
                                    solutionPluginDefinition.getName(),
                                    formEntity.getName(),
                                    solutionPluginFormDataSourceElement.attributeValue("name"),
                                    solutionPluginFormDataSourceClassName),
                                    e);
                        }
                    }
                }
            }
        }

        //读取自身Form中的字段数据类型
        this.initEditorTypes(dataSourceNode);
        //关联非空字段
        this.initNotNullFields(dataSourceNode);
        //关联应该执行的dataMethods
        this.loadDataMethods();
        //初始化静态查找
        this.initLookups();
    }

    /**
     * 关联出非空的字段，基于自身Form的定义
     */
    private void initNotNullFields(GOT_Form.FormDataSource dataSourceNode) {
        this.notNullFields = new ArrayList<>();
        this.notNullLabels = new HashMap<>();
        List<GOT_Form.FormDataSource.FormDataSourceField> dataSourceFields = dataSourceNode.getDataSourceFields();
        for (GOT_Form.FormDataSource.FormDataSourceField formDataSourceField : dataSourceFields) {
            boolean notnull = false;
            if (formDataSourceField.getDataType() == DravedorDataType.TypeString) {
                GOT_Form.FormDataSource.FormDataSourceFieldString actualDataSourceField = (GOT_Form.FormDataSource.FormDataSourceFieldString) formDataSourceField;
                notnull = actualDataSourceField.isNotNull();
            } else if (formDataSourceField.getDataType() == DravedorDataType.TypeLong) {
                GOT_Form.FormDataSource.FormDataSourceFieldLong actualDataSourceField = (GOT_Form.FormDataSource.FormDataSourceFieldLong) formDataSourceField;
                notnull = actualDataSourceField.getNotNull();
            } else if (formDataSourceField.getDataType() == DravedorDataType.TypeDecimal) {
                GOT_Form.FormDataSource.FormDataSourceFieldDecimal actualDataSourceField = (GOT_Form.FormDataSource.FormDataSourceFieldDecimal) formDataSourceField;
                notnull = actualDataSourceField.getNotNull();
            } else if (formDataSourceField.getDataType() == DravedorDataType.TypeDate) {
                GOT_Form.FormDataSource.FormDataSourceFieldDate actualDataSourceField = (GOT_Form.FormDataSource.FormDataSourceFieldDate) formDataSourceField;
                notnull = actualDataSourceField.getNotNull();
            } else if (formDataSourceField.getDataType() == DravedorDataType.TypeTime) {
                GOT_Form.FormDataSource.FormDataSourceFieldTime actualDataSourceField = (GOT_Form.FormDataSource.FormDataSourceFieldTime) formDataSourceField;
                notnull = actualDataSourceField.getNotNull();
            } else if (formDataSourceField.getDataType() == DravedorDataType.TypeDateTime) {
                GOT_Form.FormDataSource.FormDataSourceFieldDateTime actualDataSourceField = (GOT_Form.FormDataSource.FormDataSourceFieldDateTime) formDataSourceField;
                notnull = actualDataSourceField.getNotNull();
            }

            if (notnull) {
                this.notNullFields.add(formDataSourceField.getName());
                this.notNullLabels.put(formDataSourceField.getName(), formDataSourceField.getLabel());
            }
        }
    }

    /**
     * Data source fields are entered first. Then editors on this data source that do not extend
     * another item and carry a non-blank dataMethod are added under the editor name, replacing a
     * field entry with the same name.
     */
    private void initEditorTypes(GOT_Form.FormDataSource dataSourceNode) {
        this.mapEditorType = new HashMap<>();
        List<GOT_Form.FormDataSource.FormDataSourceField> dataSourceFields = dataSourceNode.getDataSourceFields();
        for (GOT_Form.FormDataSource.FormDataSourceField formDataSourceField : dataSourceFields) {
            this.mapEditorType.put(formDataSourceField.getName(), formDataSourceField.getDataType());
        }

        List<GOT_Form.FormDesign.FormItem_Editor> formItemEditors = dataSourceNode.getForm().getFormDesign().getFormItemsByType(GOT_Form.FormDesign.FormItem_Editor.class);
        for (GOT_Form.FormDesign.FormItem_Editor formItem_Editor : formItemEditors) {
            if (formItem_Editor.hasExtends()) {
                continue;
            }
            GOT_Form.FormDataSource editorRefDataSource = formItem_Editor.getRefDataSource();
            // Editors bound to another data source of the same form, or to none, are ignored.
            if (editorRefDataSource == null || !editorRefDataSource.getId().equals(dataSourceNode.getId())) {
                continue;
            }
            if (StringUtils.isNotBlank(formItem_Editor.getDataMethod())) {
                this.mapEditorType.put(formItem_Editor.getName(), formItem_Editor.getDataType());
            }
        }
    }

    /**
     * 收集自身及方案插件中的dataMethod_方法
     */
    private void loadDataMethods() {
        this.dataMethods = new LinkedHashMap<>();
        //1 自身的规则
        for (Method method : getClass().getMethods()) {
            if (method.getName().startsWith("dataMethod_")) {
                if (method.getParameterCount() == 1 &&
                        (
                                method.getParameterTypes()[0] == DravedorRecord.class || method.getParameterTypes()[0] == Map.class
                        )
                        && method.getReturnType() == Object.class) {
                    this.dataMethods.put(method, this);
                }
            }
        }
        //2 方案插件的规则
        this.solutionPluginDataSources.entrySet().forEach(entry -> {
            String solutionPluginName = entry.getKey();
            Method[] pluginMethods = entry.getValue().getClass().getMethods();
            for (Method method : pluginMethods) {
                // Plugin methods must carry the plugin prefix with dots turned into underscores.
                // Example: plugin p1.ext accepts dataMethod_p1_ext$amount.
                if (method.getName().startsWith(String.format("dataMethod_%s$", solutionPluginName.replace(".", "_")))) {
                    if (method.getParameterCount() == 1 && (
                            method.getParameterTypes()[0] == DravedorRecord.class
                                    || method.getParameterTypes()[0] == Map.class)
                            && method.getReturnType() == Object.class) {
                        // A plugin method is dropped if an entry with the same name, return type,
                        // parameter count and first parameter type is already present. The entry
                        // that was added first wins.
                        boolean overrideMethod = this.dataMethods.entrySet().stream().filter(dataMethod -> {
                            if (dataMethod.getKey().getName().equals(method.getName())
                                    && dataMethod.getKey().getReturnType() == method.getReturnType()
                                    && dataMethod.getKey().getParameterCount() == method.getParameterCount()
                                    && dataMethod.getKey().getParameterTypes()[0] == method.getParameterTypes()[0]) {
                                return true;
                            } else {
                                return false;
                            }
                        }).count() != 0;
                        //不允许与方案本身实体中的Method有重复
                        if (!overrideMethod) {
                            this.dataMethods.put(method, entry.getValue());
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns a result with executeQuery() applied.
     */
    public final CommandResult linkActive(CommandArg arg) {
        CommandResult result = new CommandResult();
        result.executeQuery();
        return result;
    }

    public CommandResult clientActiveRecord(CommandArg arg) {
        CommandResult result = new CommandResult();
        // Listeners of ClientActiveRecordEvent receive the same result object and can add to it
        // before it is returned.
        ApplicationEventHelper.publishApplicationEvent(new ClientActiveRecordEvent(this.formId, this.id, arg, result));
        return result;
    }

    /**
     * Rebuilds the six lookup and data-tip maps, then walks every field of this source's table.
     * Complex or component fields with AllowEdit Never produce tips only.
     */
    private void initLookups() {
        this.lookupFills = new HashMap<String, String>();
        this.lookupDataTypes = new HashMap<String, String>();
        this.lookupQho = new HashMap<String, QueryHqlObject>();
        this.dataTipQho = new HashMap<String, QueryHqlObject>();
        this.dataTipFields = new HashMap<String, List<String>>();
        this.dataTipFieldsType = new HashMap<String, List<String>>();

        GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getTable(tableId);
        List<GOT_Table.TableField> tableFields = table.getTableFields();
        for (GOT_Table.TableField tableField : tableFields) {
            boolean allowEdit = true;
            //AllowEdit为Never的字段不生成lookup赋值
            if (tableField instanceof GOT_Table.TableFieldComplex) {
                GOT_Table.TableFieldComplex tableFieldComplex = (GOT_Table.TableFieldComplex) tableField;
                if (tableFieldComplex.getAllowEdit() == GOT_Property_AllowEdit.Never) {
                    allowEdit = false;
                }
            } else if (tableField instanceof GOT_Table.TableFieldComponent) {
                GOT_Table.TableFieldComponent tableFieldComponent = (GOT_Table.TableFieldComponent) tableField;
                if (tableFieldComponent.getAllowEdit() == GOT_Property_AllowEdit.Never) {
                    allowEdit = false;
                }
            }

            // String fields that extend a data type are handled under their own name. Component
            // fields are handled once per array item under "field.item". Fields with no extends
            // are skipped; the casts expect the extends entity to match the field type.
            if (tableField.getDravedorDataType() == DravedorDataType.TypeString) {
                if (!tableField.hasExtends()) {
                    continue;
                }
                GOT_DataTypeString extendsDataType = (GOT_DataTypeString) tableField.getExtendsEntity();
                buildLookup(extendsDataType.getId(), tableField.getName(), allowEdit);
            } else if (tableField.getDravedorDataType() == DravedorDataType.TypeComponent) {
                if (!tableField.hasExtends()) {
                    continue;
                }
                GOT_DataTypeComponent extendsDataType = (GOT_DataTypeComponent) tableField.getExtendsEntity();
                List<GOT_DataTypeComponent.DataTypeArrayItem> arrayItems = extendsDataType.getArrayItems();
                for (GOT_DataTypeComponent.DataTypeArrayItem dataTypeArrayItem : arrayItems) {
                    GOT_DataTypeString arrayItemRefDataType = dataTypeArrayItem.getRefDataType();
                    buildLookup(arrayItemRefDataType.getId(), tableField.getName() + "." + dataTypeArrayItem.getName(), allowEdit);
                }
            }
        }
    }

    public final Class<? extends DravedorRecord> getTableClass() {
        return tableClass;
    }

    /**
     * Order: a new record, values from the argument maps, BeforeInitRecordEvent, the
     * beforeInitRecord hook, plugin hooks, record.init(), temporary id assignment, then
     * afterInitRecord and plugin after-hooks, whose tasks are merged into commandResult. The
     * returned map is built from the final record.
     */
    public final Object doRecordNew(CommandArg commandArg, FormDataSourceGroupArg arg, CommandResult commandResult) {
        DravedorRecord record = newRecord();
        this.fillRecordFromArgs(record, arg.arg);
        ApplicationEventHelper.publishApplicationEvent(new BeforeInitRecordEvent(this.formId, this.id, commandArg, record));
        this.beforeInitRecord(commandArg, record);
        this.invokeBeforeRecordPlugins("beforeInitRecord", commandArg, record);

        record.init();
        //暂时类型的数据源新记录版本默认为0，并取得临时RecId
        if (this.getFormDataSourceType() == GOT_Property_FormDataSourceType.Temporary) {
            record.setRecId(DataAreaObjectContainer.getCurrentDataAreaInstance(RecIdManagerForTmp.class).getNextRecId());
            record.setRecVersion(0L);
        }

        CommandResult result = this.afterInitRecord(commandArg, record);
        if (result != null) {
            commandResult.getTasks().addAll(result.getTasks());
        }
        this.invokeAfterRecordPlugins("afterInitRecord", commandArg, record, commandResult);
        return this.getResultObject(record);
    }

    /**
     * Runs the named before-hook on plugin instances taken from group.mainSource, so join sources
     * use the main source's plugins. Nothing runs unless the root node was created in the app
     * layer.
     */
    private void invokeBeforeRecordPlugins(String methodName, CommandArg arg, DravedorRecord record) {
        //方案插件使用的都是app层的Form及FormDataSource
        if (!"app".equals(this.getRootDataSourceNode().getCreatedLayer())) {
            return;
        }
        boolean overrideMethod = false;
        try {
            //ext层修改的Form若自身声明了该方法，则不再执行插件
            if ("ext".equals(this.getRootDataSourceNode().getForm().getModifiedLayer())) {
                Class methodClass = ClassUtils.getProxyActualClass(this.getClass());
                if (methodClass.getDeclaredMethod(methodName, new Class[]{CommandArg.class, DravedorRecord.class}) != null) {
                    overrideMethod = true;
                }
            }
        } catch (NoSuchMethodException | SecurityException e) {
            //ignore
        }
        if (!overrideMethod) {
            this.group.mainSource.getSolutionPluginFormDataSources().entrySet().forEach(entry -> {
                Method beforeRecordMethod = null;
                try {
                    Class methodClass = ClassUtils.getProxyActualClass(entry.getValue().getClass());
                    // getDeclaredMethod sees only methods declared on the plugin's actual class; a
                    // plugin that does not declare the hook is passed over.
                    beforeRecordMethod = methodClass.getDeclaredMethod(methodName, new Class[]{CommandArg.class, DravedorRecord.class});
                } catch (NoSuchMethodException | SecurityException e) {
                    //ignore
                }
                //父类中也具有不符合约定的名字，但那个不是实际执行的方法
                if (beforeRecordMethod != null && beforeRecordMethod.getDeclaringClass() != FormDataSource.class) {
                    try {
                        beforeRecordMethod.setAccessible(true);
                        beforeRecordMethod.invoke(entry.getValue(), new Object[]{arg, record});
                    } catch (IllegalAccessException | IllegalArgumentException e) {
                        throw new ERPException(ERPExceptionType.ERROR, String.format("执行插件方法错误：%s.%s", entry.getValue().getClass().getName(), methodName), e);
                    } catch (InvocationTargetException e) {
                        // An ERPException thrown inside the plugin is rethrown as is, and other
                        // causes are wrapped. Either way the remaining plugins and the rest of the
                        // calling operation are not run.
                        if (e.getTargetException() instanceof ERPException) {
                            throw (ERPException) e.getTargetException();
                        } else {
                            throw new ERPException(e.getTargetException());
                        }
                    }
                }
            });
        }
    }

    /**
     * Same selection rules as the before variant. The hook must return a CommandResult or null,
     * and non-null results have their tasks appended to commandResult in plugin iteration order.
     */
    private void invokeAfterRecordPlugins(String methodName, CommandArg arg, DravedorRecord record, CommandResult commandResult) {
        if ("app".equals(this.getRootDataSourceNode().getCreatedLayer())) {
            boolean overrideMethod = false;
            try {
                //ext层修改的Form若自身声明了该方法，则不再执行插件
                if ("ext".equals(this.getRootDataSourceNode().getForm().getModifiedLayer())) {
                    Class methodClass = ClassUtils.getProxyActualClass(this.getClass());
                    if (methodClass.getDeclaredMethod(methodName, new Class[]{CommandArg.class, DravedorRecord.class}) != null) {
                        overrideMethod = true;
                    }
                }
            } catch (NoSuchMethodException | SecurityException e) {
                //ignore
            }
            if (!overrideMethod) {
                this.group.mainSource.getSolutionPluginFormDataSources().entrySet().forEach(entry -> {
                    Method afterRecordMethod = null;
                    try {
                        Class methodClass = ClassUtils.getProxyActualClass(entry.getValue().getClass());
                        afterRecordMethod = methodClass.getDeclaredMethod(methodName, new Class[]{CommandArg.class, DravedorRecord.class});
                    } catch (NoSuchMethodException | SecurityException e) {
                        //ignore
                    }
                    //父类中也具有不符合约定的名字，但那个不是实际执行的方法
                    if (afterRecordMethod != null && afterRecordMethod.getDeclaringClass() != FormDataSource.class) {
                        try {
                            afterRecordMethod.setAccessible(true);
                            CommandResult proxyResult = (CommandResult) afterRecordMethod.invoke(entry.getValue(), new Object[]{arg, record});
                            if (proxyResult != null) {
                                commandResult.getTasks().addAll(proxyResult.getTasks());
                            }
                        } catch (IllegalAccessException | IllegalArgumentException e) {
                            throw new ERPException(ERPExceptionType.ERROR, String.format("执行插件方法错误：%s.%s", entry.getValue().getClass().getName(), methodName), e);
                        } catch (InvocationTargetException e) {
                            if (e.getTargetException() instanceof ERPException) {
                                throw (ERPException) e.getTargetException();
                            } else {
                                throw new ERPException(e.getTargetException());
                            }
                        }
                    }
                });
            }
        }

    }

    /**
     * Hook called after BeforeInitRecordEvent and before plugin hooks and record.init(); values
     * set here are in place before init runs.
     */
    protected void beforeInitRecord(CommandArg arg, DravedorRecord record) {
    }

    /**
     * Tasks of the returned result are merged into the command result; null is allowed.
     */
    protected CommandResult afterInitRecord(CommandArg arg, DravedorRecord record) {
        return new CommandResult();
    }

    /**
     * The record comes from castRecordForSave, which loads it by recId or makes a new one and
     * overlays the client map. The node is cast to a root node, and saving is refused when
     * isAllowSave is false.
     */
    public final Object doRecordSave(CommandArg commandArg, Object obj, CommandResult commandResult) {
        DravedorRecord record = castRecordForSave(obj);
        GOT_Form.FormDataSourceRoot formDataSourceNode = (GOT_Form.FormDataSourceRoot) ObjectContainer.getInstance(GOTManager.class).getForm(this.formId).getFormDataSource(this.id);
        if (!formDataSourceNode.isAllowSave()) {
            throw new ERPException(String.format("画面【%s】数据源【%s】不允许保存", this.formId, this.id));
        }
        ApplicationEventHelper.publishApplicationEvent(new BeforeSaveRecordEvent(this.formId, this.id, commandArg, record));
        this.beforeSaveRecord(commandArg, record);
        this.invokeBeforeRecordPlugins("beforeSaveRecord", commandArg, record);

        //检查NOTNULL字段
        this.checkNotNullFields(record);
        //暂时类型的数据源只更新版本并写入暂时数据
        if (this.getFormDataSourceType() == GOT_Property_FormDataSourceType.Temporary) {
            record.setRecVersion(record.getRecVersion() + 1L);
            List<Map<String, Object>> dataReocrds = new ArrayList<>();
            dataReocrds.add(record.castToMap());
            this.addTemporaryMapData(dataReocrds);
        } else if (this.getFormDataSourceType() != GOT_Property_FormDataSourceType.Pivot) {
            //pivot的DS不允许直接进行行为保存
            if (record.getRecVersion() == -1) {
                //insert
                record.insert();
            } else {
                //update
                record.update();
            }
        }

        // AfterSaveRecordEvent sees the record after persistence and receives commandResult
        // directly.
        ApplicationEventHelper.publishApplicationEvent(new AfterSaveRecordEvent(this.formId, this.id, commandArg, record, commandResult));
        CommandResult result = this.afterSaveRecord(commandArg, record);
        if (result != null) {
            commandResult.getTasks().addAll(result.getTasks());
        }
        this.invokeAfterRecordPlugins("afterSaveRecord", commandArg, record, commandResult);
        return this.getResultObject(record);
    }

    protected void beforeSaveRecord(CommandArg arg, DravedorRecord record) {
    }

    protected CommandResult afterSaveRecord(CommandArg arg, DravedorRecord record) {
        return new CommandResult();
    }

    /**
     * 检查非空字段，空值时抛出包含字段标签的异常
     */
    private void checkNotNullFields(DravedorRecord record) {
        if (record == null) {
            return;
        }
        if (this.notNullFields == null || this.notNullFields.size() <= 0) {
            return;
        }
        String label = "";
        for (String field : this.notNullFields) {
            Object value = DravedorRecordHelper.getFieldValue(record, field);
            if (value == null || (value instanceof String && "".equals(value))
                    || (value instanceof Date && SysDateHelper.dateNull() == value)
                    || (value instanceof Long && Long.valueOf(0L).equals(value))
                    || (value instanceof BigDecimal && BigDecimal.ZERO.compareTo((BigDecimal) value) == 0)) {
                label += "|" + this.notNullLabels.get(field);
            }
        }
        if (!"".equals(label)) {
            throw new ERPException("字段值不允许为空:" + label.substring(1));
        }
    }

    /**
     * The map must contain recId and recVersion; a missing key fails with NullPointerException on
     * toString. A version of "-1" means the record was never saved, and such rows may be removed
     * even when deleting is not allowed.
     */
    public final Object doRecordDelete(CommandArg commandArg, Object obj, CommandResult commandResult) {
        Map<String, Object> recordMap = (Map) obj;
        String recId = recordMap.get("recId").toString();
        String recVersion = recordMap.get("recVersion").toString();
        GOT_Form.FormDataSourceRoot formDataSourceNode = (GOT_Form.FormDataSourceRoot) ObjectContainer.getInstance(GOTManager.class).getForm(this.formId).getFormDataSource(this.id);
        if (!formDataSourceNode.isAllowDelete() && !"-1".equals(recVersion)) {
            throw new ERPException(String.format("画面【%s】数据源【%s】不允许删除", this.formId, this.id));
        }

        DravedorRecord record = null;
        // Saved non-temporary records are reloaded by id. If the stored version differs from the
        // client version, the delete is refused, so a record changed by someone else is not
        // removed. When the row is already gone, a record is rebuilt from the map so the hooks
        // still receive one.
        if (!"-1".equals(recVersion) && this.getFormDataSourceType() != GOT_Property_FormDataSourceType.Temporary) {
            record = (DravedorRecord) DAOHelper.findByRecId(this.tableClass, Long.valueOf(recId), true);
            if (record != null && record.getRecVersion() != Long.parseLong(recVersion)) {
                throw new ERPException("删除失败：记录已被修改，请先恢复记录。");
            }
            if (record == null) {
                record = newRecord();
                record.cast(recordMap);
            }
        } else {
            record = newRecord();
            record.cast(recordMap);
        }

        ApplicationEventHelper.publishApplicationEvent(new BeforeDeleteRecordEvent(this.formId, this.id, commandArg, record));
        this.beforeDeleteRecord(commandArg, record);
        this.invokeBeforeRecordPlugins("beforeDeleteRecord", commandArg, record);

        if (record != null) {
            //正常的表需要执行delete动作
            if (this.getFormDataSourceType() == GOT_Property_FormDataSourceType.Normal && record.getRecVersion() >= 0) {
                record.delete();
            } else {
                //暂时表需要从暂时数据中进行移除
                if (this.getFormDataSourceType() == GOT_Property_FormDataSourceType.Temporary) {
                    DravedorFormUtils.removeTemporaryDSData(formId, formDataSourceNode.getName(), record.getRecId());
                }
            }
        }

        ApplicationEventHelper.publishApplicationEvent(new AfterDeleteRecordEvent(this.formId, this.id, commandArg, record, commandResult));
        CommandResult commands = this.afterDeleteRecord(commandArg, record);
        if (commands != null) {
            commandResult.getTasks().addAll(commands.getTasks());
        }
        this.invokeAfterRecordPlugins("afterDeleteRecord", commandArg, record, commandResult);

        // Falls back to the incoming map when getResultObject returns null.
        Object result = this.getResultObject(record);
        if (result == null) {
            result = obj;
        }
        return result;
    }

    protected void beforeDeleteRecord(CommandArg arg, DravedorRecord record) {
    }

    protected CommandResult afterDeleteRecord(CommandArg arg, DravedorRecord record) {
        return new CommandResult();
    }

    /**
     * Any failure to build the layered instance of the table class becomes an ERPException.
     */
    private DravedorRecord newRecord() {
        try {
            DravedorRecord record = (DravedorRecord) ObjectContainer.newLayeredInstance(getTableClass());
            return record;
        } catch (Exception e) {
            throw new ERPException("数据访问操作出现错误，无法从数据源的表构造新记录", e);
        }
    }

    /**
     * recId may be a single value or a List of Long. For each id, the record is read from the
     * temporary store or the database. A record that cannot be found returns the client map:
     * unchanged when its version is -1, and marked with recVersion "-2" when it had been saved.
     */
    public final Object doRecordRestore(Object obj) {
        Map<Object, Object> map = (Map) obj;
        GOT_Form.FormDataSourceRoot rootDataSource = this.getRootDataSourceNode();

        Object recIdObject = map.get("recId");
        if (recIdObject instanceof List<?>) {
            List<Object> results = new ArrayList<>();
            List<Long> recIds = (List<Long>) recIdObject;
            for (Long recId : recIds) {
                Object result;
                if (this.getFormDataSourceType() == GOT_Property_FormDataSourceType.Temporary) {
                    result = DravedorFormUtils.getTemporaryDSData(this.formId, rootDataSource.getName(), recId);
                } else {
                    DravedorRecord record = (DravedorRecord) DAOHelper.findByRecId(this.getTableClass(), recId);
                    result = getResultObject(record);
                }
                if (result == null) {
                    // Without recVersion, ids that are not found are dropped from the list. In the
                    // list case the same map object is added once per missing id.
                    if (map.containsKey("recVersion")) {
                        String recVersion = map.get("recVersion").toString();
                        if (recVersion.equals("-1")) {
                            result = map;
                        } else {
                            map.put("recVersion", "-2");
                            result = map;
                        }
                    } else {
                        continue;
                    }
                }
                results.add(result);
            }
            return results;
        }

        // The single-id path requires recVersion whenever the record is missing, otherwise
        // toString fails on null.
        long recId = Long.valueOf(map.get("recId").toString());
        Object result;
        if (this.getFormDataSourceType() == GOT_Property_FormDataSourceType.Temporary) {
            result = DravedorFormUtils.getTemporaryDSData(this.formId, rootDataSource.getName(), recId);
        } else {
            DravedorRecord record = (DravedorRecord) DAOHelper.findByRecId(this.getTableClass(), recId);
            result = getResultObject(record);
        }
        if (result == null) {
            String recVersion = map.get("recVersion").toString();
            if (recVersion.equals("-1")) {
                result = map;
            } else {
                map.put("recVersion", "-2");
                result = map;
            }
        }
        return result;
    }

    /**
     * For each key, an exact public getter "get"+key is searched and the setter with the same type
     * is called with the value cast from its string form. Example: key "Qty" with value 5 finds
     * getQty returning long, casts "5" as TypeLong and calls setQty. A null map value becomes the
     * string "null". Keys with no matching getter are ignored, and any failure is wrapped.
     */
    private void fillRecordFromMap(DravedorRecord record, Object o) {
        if (o instanceof Map) {
            try {
                Map<?, ?> map = (Map<?, ?>) o;
                Iterator<?> it = map.keySet().iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    String value = String.valueOf(map.get(key));
                    Method[] mds = record.getClass().getMethods();
                    for (int i = 0; i < mds.length; i++) {
                        Method method = mds[i];
                        if (("get").concat(key).equals(method.getName())) {
                            Class<?> returnType = method.getReturnType();
                            method = record.getClass().getMethod("set" + key, returnType);
                            if (method != null) {
                                Object obj = DataTypeHelper.cast(classToDataType(returnType), value, true, true);
                                method.invoke(record, obj);
                            }
                            break;
                        }
                    }
                }
            } catch (Throwable e) {
                throw new ERPException("init From Map Error", e);
            }
        }
    }

    /**
     * Accepts an array or a List of maps; anything else, including a single map, leaves the record
     * untouched.
     */
    private void fillRecordFromArgs(DravedorRecord record, Object arg) {
        if (arg != null) {
            if (arg instanceof Object[]) {
                Object[] array = (Object[]) arg;
                for (Object object : array) {
                    fillRecordFromMap(record, object);
                }
            } else if (arg instanceof List) {
                List list = (List) arg;
                for (Object object : list) {
                    fillRecordFromMap(record, object);
                }
            }
        }
    }

    /**
     * Only these seven exact classes are supported; int maps to TypeEnum, and boxed types such as
     * Long throw a WARN ERPException.
     */
    private static final DravedorDataType classToDataType(Class<?> type) {
        if (String.class.equals(type)) {
            return DravedorDataType.TypeString;
        } else if (long.class.equals(type)) {
            return DravedorDataType.TypeLong;
        } else if (BigDecimal.class.equals(type)) {
            return DravedorDataType.TypeDecimal;
        } else if (Date.class.equals(type)) {
            return DravedorDataType.TypeDate;
        } else if (Time.class.equals(type)) {
            return DravedorDataType.TypeTime;
        } else if (boolean.class.equals(type)) {
            return DravedorDataType.TypeBoolean;
        } else if (int.class.equals(type)) {
            return DravedorDataType.TypeEnum;
        } else {
            throw new ERPException(ERPExceptionType.WARN, "simple class undefined:" + type.getName());
        }
    }

    /**
     * recId must be present. An unknown id gives a new record, which the map then overwrites,
     * including its version, so doRecordSave decides between insert and update from the client's
     * recVersion.
     */
    public final DravedorRecord castRecordForSave(Object obj) {
        Map<String, Object> map = (Map) obj;
        long recId = Long.parseLong(map.get("recId").toString());
        DravedorRecord record = (DravedorRecord) DAOHelper.findByRecId(this.getTableClass(), Long.valueOf(recId), true);
        if (record == null) {
            record = newRecord();
        }
        record.cast(map);
        return record;
    }

    /**
     * Resolves mainForm_<field> on this instance, with dots turned into underscores. A field whose
     * table field comes from a plugin on an app-layer table is named mainForm_<plugin>$<rest>.
     * Example: field id p1.Note and field name p1.Note give mainForm_p1$Note. The result must be
     * non-null and name an existing menu item.
     */
    public final OpenMainFormArg doMainForm(String fieldName, CommandArg commandArg, OpenMainFormArg openMainFormArg) {

        GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(this.formId);
        Objects.requireNonNull(formEntity, String.format("Form【%s】实体节点不存在", this.formId));
        GOT_Form.FormDataSource formDataSourceNode = formEntity.getFormDataSource(this.id);
        Objects.requireNonNull(formDataSourceNode, String.format("Form【%s】实体不存在数据源【id=%s】", this.formId, this.id));
        GOT_Table refTableEntity = formDataSourceNode.getRefTable();

        Method method = null;
        String methodName = null;

        //方案插件的Field需要特殊处理
        GOT_Form.FormDataSource.FormDataSourceField formDataSourceField = formDataSourceNode.getDataSourceFieldByName(fieldName);
        OpenMainFormArg mainFormArg;
        try {
            if (formDataSourceField != null) {
                GOT_Table.TableField refTableField = formDataSourceField.getRefTableField();
                if ("app".equals(refTableEntity.getCreatedLayer()) && "plg".equals(refTableField.getCreatedLayer())) {
                    // pluginName is everything before the last dot of the field id, and the method
                    // suffix is the field name with that prefix and one more character removed.
                    // This assumes the field name starts with the plugin name.
                    String pluginName = refTableField.getId().substring(0, refTableField.getId().lastIndexOf("."));
                    methodName = String.format("mainForm_%s$%s", pluginName.replace(".", "_"), fieldName.substring(pluginName.length() + 1).replace(".", "_"));
                } else {
                    methodName = "mainForm_" + fieldName.replace('.', '_');
                }
            } else {
                methodName = "mainForm_" + fieldName.replace('.', '_');
            }
            method = this.getClass().getMethod(methodName, CommandArg.class, OpenMainFormArg.class);
            mainFormArg = (OpenMainFormArg) method.invoke(this, commandArg, openMainFormArg);
            if (mainFormArg == null) {
                throw new ERPException(ERPExceptionType.ERROR, String.format("Form【%s】数据源【%s】进入主表二开方法%s返回值不允许为空", this.formId, this.id, method.getName()));
            }
            if (ObjectContainer.getInstance(GOTManager.class).getMenuItem(mainFormArg.menuItemId) == null) {
                throw new ERPException(ERPExceptionType.ERROR, String.format("Form【%s】数据源【%s】进入主表二开方法%s返回的MenuItem【%s】不存在", this.formId, this.id, method.getName(), mainFormArg.menuItemId));
            }
            return mainFormArg;
        } catch (NoSuchMethodException e) {
            //执行方案插件的同名Method
            for (Map.Entry<String, FormDataSource> entry : this.getSolutionPluginFormDataSources().entrySet()) {
                try {
                    method = entry.getValue().getClass().getMethod(methodName, CommandArg.class, OpenMainFormArg.class);
                    //父类中也具有不符合约定的名字，但那个不是实际执行的方法
                    if (method.getDeclaringClass() == FormDataSource.class) {
                        break;
                    } else {
                        try {
                            mainFormArg = (OpenMainFormArg) method.invoke(entry.getValue(), commandArg, openMainFormArg);
                            if (mainFormArg == null) {
                                throw new ERPException(ERPExceptionType.ERROR, String.format("Form【%s】数据源【%s】进入主表二开方法%s返回值不允许为空", this.formId, this.id, method.getName()));
                            }
                            if (ObjectContainer.getInstance(GOTManager.class).getMenuItem(mainFormArg.menuItemId) == null) {
                                throw new ERPException(ERPExceptionType.ERROR, String.format("Form【%s】数据源【%s】进入主表二开方法%s返回的mainForm_【%s】不存在", this.formId, this.id, method.getName(), mainFormArg.menuItemId));
                            }
                            return mainFormArg;
                        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                            throw new ERPException(ERPExceptionType.ERROR, String.format("方案插件【%s】Form【%s】数据源【%s】%s方法执行错误", entry.getKey(), this.formId, this.group.mainSource.id, method.getName()), ex);
                        }
                    }
                } catch (NoSuchMethodException | SecurityException e1) {
                    //ignore
                }
            }
            //未找到可执行的方法
            return null;
        } catch (ERPException e) {
            // ERPExceptions pass through unchanged; other failures, including exceptions thrown
            // inside the invoked method, are wrapped with a generic MainForm message.
            throw e;
        } catch (Exception e) {
            throw new ERPException("进行MainForm处理时出现错误", e);
        }
    }

    public final String doDataTip(String fieldName, CommandArg arg) {
        return this.dataTip(fieldName, arg);
    }

    public final CommandResult doOpenLookup(String fieldName, CommandArg arg) {
        return this.openLookup(fieldName, arg);
    }

    /**
     * Needs a public openLookup_<field> method with dots turned into underscores; unlike dataTip
     * there is no default, so a missing method surfaces as an ERPException.
     */
    protected final CommandResult openLookup(String fieldName, CommandArg arg) {
        try {
            Method method = this.getClass().getMethod("openLookup_" + fieldName.replace('.', '_'), CommandArg.class);
            return (CommandResult) method.invoke(this, arg);
        } catch (Exception e) {
            if (e instanceof ERPException) {
                throw (ERPException) e;
            } else if (e instanceof InvocationTargetException) {
                InvocationTargetException ite = (InvocationTargetException) e;
                Throwable t = ite.getTargetException();
                if (t instanceof ERPException) {
                    throw (ERPException) t;
                } else {
                    throw new ERPException(t);
                }
            } else {
                throw new ERPException("打开下拉窗口时出现错误", e);
            }
        }
    }

    /**
     * A custom dataTip_<field> method takes precedence. Otherwise the default tip is built from
     * the current record in arg, and a null arg gives an empty string.
     */
    protected final String dataTip(String fieldName, CommandArg arg) {
        try {
            Method method = this.getClass().getMethod("dataTip_" + fieldName.replace('.', '_'), CommandArg.class);
            return (String) method.invoke(this, arg);
        } catch (NoSuchMethodException e) {
            if (arg == null) {
                return "";
            }
            DravedorRecord record = arg.getCurrentRecord();
            Object fieldValue = DravedorRecordHelper.getFieldValue(record, fieldName);
            return buildDataTip(this.dataTipQho, this.dataTipFields, this.dataTipFieldsType, record, fieldName, fieldValue);
        } catch (Exception e) {
            if (e instanceof ERPException) {
                throw (ERPException) e;
            } else if (e instanceof InvocationTargetException) {
                InvocationTargetException ite = (InvocationTargetException) e;
                Throwable t = ite.getTargetException();
                if (t instanceof ERPException) {
                    throw (ERPException) t;
                } else {
                    throw new ERPException(t);
                }
            } else {
                throw new ERPException("为指定字段获取提示消息(DataTip)时出现错误", e);
            }
        }
    }

    /**
     * Old and new values are cast from their string form only when the field type is known, so
     * they must arrive as strings then. The record is rebuilt from the client map rather than
     * loaded from the database.
     */
    public final Object doFieldModified(CommandArg commandArg, String editorName, String fieldName, Object oldValue, Object newValue, Object obj, CommandResult commandResult) {
        DravedorDataType type = this.mapEditorType.get(fieldName);
        if (type != null) {
            oldValue = DataTypeHelper.cast(type, (String) oldValue, false, true);
            newValue = DataTypeHelper.cast(type, (String) newValue, false, true);
        }
        DravedorRecord record = newRecord();
        Map<String, Object> map = (Map) obj;
        record.cast(map);

        this.modifiedField(commandArg, editorName, fieldName, oldValue, newValue, record, commandResult);

        return this.getResultObject(record);
    }

    /**
     * Resolves a typed value against the referenced table and returns the matching record, or
     * null. Example: " C001 " is trimmed to "C001" and bound as :autoFlag0. A blank value clears
     * the field to "" and skips the query.
     */
    private DravedorRecord applyLookup(String editorName, String fieldName, DravedorRecord record) {
        String fieldValue = (String) DravedorRecordHelper.getFieldValue(record, fieldName);
        if (fieldValue != null) {
            fieldValue = fieldValue.trim();
        }
        if (fieldValue == null || "".equals(fieldValue)) {
            DravedorRecordHelper.setFieldValue(record, fieldName, "");
            return null;
        }
        QueryHqlObject qho = this.lookupQho.get(fieldName);
        String hql = qho.hql;
        Map<String, Object> params = new HashMap<String, Object>();
        // Without explicit params, the defaults are the typed value and, when set, the record
        // value at filterField. With explicit params, the entry whose value names this field gets
        // the typed value and every other entry is read from the record.
        if (qho.params == null) {
            //默认参数autoFlag0为字段值，filterField为筛选字段值
            params.put("autoFlag0", fieldValue);
            if (qho.filterField != null) {
                Object tmp = DravedorRecordHelper.getFieldValue(record, qho.filterField);
                params.put("filterField", tmp);
            }
        } else {
            for (String key : qho.params.keySet()) {
                FieldKeyValue kv = (FieldKeyValue) qho.params.get(key);
                if (kv.value.equals(fieldName)) {
                    params.put(key, fieldValue);
                } else {
                    params.put(key, DravedorRecordHelper.getFieldValue(record, (String) kv.value));
                }
            }
        }

        List<DravedorRecord> base = DAOHelper.getRecordList(DravedorRecord.class, hql, params, 0, 1);
        //lookup只能查询到一个值
        if (base == null || base.size() == 0) {
            GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getForm(this.formId);
            GOT_Form.FormDesign.FormItem editorFormItem = form.getFormDesign().getFormItemByName(editorName);
            if (editorFormItem instanceof GOT_Form.FormDesign.FormItem_EditorString) {
                GOT_Form.FormDesign.FormItem_EditorString formItemEditorString = (GOT_Form.FormDesign.FormItem_EditorString) editorFormItem;
                if (formItemEditorString.getValidateLookup() == GOT_Property_Boolean.True) {
                    throw new ERPException("引用的数据不存在");
                }
            }
            DravedorRecordHelper.setFieldValue(record, fieldName, fieldValue);
            return null;
        } else if (base.size() > 1) {
            throw new ERPException("引用的数据存在多条，无法自动识别");
        }

        DravedorRecord refRecord = base.get(0);

        GOT_DataType dataType = ObjectContainer.getInstance(GOTManager.class).getDataType(this.lookupDataTypes.get(fieldName));
        if (dataType instanceof GOT_DataTypeString) {
            GOT_DataTypeString dataTypeString = (GOT_DataTypeString) dataType;
            // When the data type asks for active references, the referenced table's sys-active
            // field must hold true; a table without such a field counts as active. The cast
            // requires a non-null boolean value.
            if (dataTypeString.getFilterSysActive()) {
                boolean activeFieldValue = false;
                //引用表有启用字段时按其值判定，否则视为已启用
                String refTableId = GOTHelper.getEntityId(refRecord.getClass());
                GOT_Table refTableEntity = ObjectContainer.getInstance(GOTManager.class).getTable(refTableId);
                GOT_Table.TableField sysActiveTableField = refTableEntity.getSysActiveField();
                if (sysActiveTableField != null) {
                    activeFieldValue = (boolean) DravedorRecordHelper.getFieldValue(refRecord, sysActiveTableField.getName());
                } else {
                    activeFieldValue = true;
                }
                if (!activeFieldValue) {
                    throw new ERPException("引用的数据未启用:" + fieldValue);
                }
            }
        }

        // The field receives the referenced record's fill column value rather than the typed text.
        Object value = DravedorRecordHelper.getFieldValue(refRecord, this.lookupFills.get(fieldName));
        DravedorRecordHelper.setFieldValue(record, fieldName, value);
        return refRecord;
    }

    /**
     * The lookup runs before the event and the handler, so both see the resolved value, and the
     * handler receives the referenced record, which may be null. The handler name follows the
     * mainForm naming rules with a six-parameter signature.
     */
    protected final void modifiedField(CommandArg commandArg, String editorName, String fieldName, Object oldValue, Object newValue, DravedorRecord record, CommandResult commandResult) {

        //然后进行lookup处理
        DravedorRecord lookupRecord = null;
        if (this.lookupQho != null && this.lookupQho.containsKey(fieldName)) {
            lookupRecord = this.applyLookup(editorName, fieldName, record);
        }

        ApplicationEventHelper.publishApplicationEvent(new ModifiedFieldEvent(this.formId, this.id, fieldName, record, commandArg, commandResult));

        GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(this.formId);
        Objects.requireNonNull(formEntity, String.format("Form【%s】实体节点不存在", this.formId));
        GOT_Form.FormDataSource formDataSourceNode = formEntity.getFormDataSource(this.id);
        Objects.requireNonNull(formDataSourceNode, String.format("Form【%s】实体不存在数据源【id=%s】", this.formId, this.id));
        GOT_Table refTableEntity = formDataSourceNode.getRefTable();

        Method method = null;
        String methodName = null;
        try {
            //方案插件的Field需要特殊处理
            GOT_Form.FormDataSource.FormDataSourceField formDataSourceField = formDataSourceNode.getDataSourceFieldByName(fieldName);

            if (formDataSourceField != null) {
                GOT_Table.TableField refTableField = formDataSourceField.getRefTableField();
                if ("app".equals(refTableEntity.getCreatedLayer()) && "plg".equals(refTableField.getCreatedLayer())) {
                    String pluginName = refTableField.getId().substring(0, refTableField.getId().lastIndexOf("."));
                    methodName = String.format("modifiedField_%s$%s", pluginName.replace(".", "_"), fieldName.substring(pluginName.length() + 1).replace(".", "_"));
                } else {
                    methodName = "modifiedField_" + fieldName.replace('.', '_');
                }
            } else {
                methodName = "modifiedField_" + fieldName.replace('.', '_');
            }
            method = this.getClass().getMethod(methodName, CommandArg.class, Object.class, Object.class, DravedorRecord.class, DravedorRecord.class, CommandResult.class);
            method.invoke(this, commandArg, oldValue, newValue, record, lookupRecord, commandResult);
        } catch (NoSuchMethodException e) {
            //执行方案插件的同名Method
            for (Map.Entry<String, FormDataSource> entry : this.getSolutionPluginFormDataSources().entrySet()) {
                try {
                    String methodName2;
                    if (fieldName.contains(".")) {
                        methodName2 = fieldName.substring(0, fieldName.lastIndexOf(".")).replace(".", "_")
                                + "$" + fieldName.substring(fieldName.lastIndexOf(".") + 1);
                    } else {
                        methodName2 = fieldName;
                    }
                    Method modifiedFieldMethod = entry.getValue().getClass().getMethod("modifiedField_" + methodName2,
                            CommandArg.class, Object.class, Object.class, DravedorRecord.class, DravedorRecord.class,
                            CommandResult.class);
                    //父类中也具有不符合约定的名字，但那个不是实际执行的方法
                    if (modifiedFieldMethod.getDeclaringClass() != FormDataSource.class) {
                        try {
                            modifiedFieldMethod.invoke(entry.getValue(), commandArg, oldValue, newValue, record,
                                    lookupRecord, commandResult);
                        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                            throw new ERPException(ERPExceptionType.ERROR, String.format(
                                    "方案插件【%s】Form【%s】数据源【%s】modifiedField方法执行错误", entry.getKey(), this.formId,
                                    this.group.mainSource.id), ex);
                        }
                    }
                } catch (NoSuchMethodException | SecurityException e1) {
                    //ignore
                }
            }
            return;
        } catch (Exception e) {
            // Exceptions thrown inside this instance's own handler are unwrapped, so ERPExceptions
            // from it reach the caller unchanged.
            if (e instanceof ERPException) {
                throw (ERPException) e;
            } else if (e instanceof InvocationTargetException) {
                InvocationTargetException ite = (InvocationTargetException) e;
                Throwable t = ite.getTargetException();
                if (t instanceof ERPException) {
                    throw (ERPException) t;
                } else {
                    throw new ERPException("修改字段值时出现错误", t);
                }
            } else {
                throw new ERPException(ERPExceptionType.WARN, "修改字段值时出现错误", e);
            }
        }
    }

    /**
     * Aggregate sources are refused. Without output joins, the main record's map is returned as
     * is. With joins, the main map is stored under this.alias and each output join adds its first
     * row under its alias.
     */
    protected final Object getResultObject(DravedorRecord record) {
        if (getFormDataSourceType() == GOT_Property_FormDataSourceType.Aggregate) {
            throw new ERPException(ERPExceptionType.WARN, "聚集表不允许此操作");
        }
        if (record == null) {
            return null;
        }
        ArrayList<QueryTable> queryJoins = this.queryTable.queryJoins;
        if (queryJoins == null || queryJoins.size() == 0) {
            return this.toResultMap(record, true);
        }
        HashMap<String, Object> result = new HashMap<String, Object>();
        //key is alias here
        result.put(this.alias, this.toResultMap(record, true));
        for (QueryTable queryTable : queryJoins) {
            if (queryTable.output == false) {
                continue;
            }
            // A copy is changed so the shared join definition keeps its relatedFieldName values
            // for the next call.
            QueryTable qt = queryTable.copy();
            qt.relationJoinMode = QueryRelationJoinMode.None;
            for (QueryRelationItem relationItem : qt.queryRelations) {
                if (relationItem.relatedFieldName == null
                        || relationItem.relatedFieldName.equals("")) {
                    continue;
                }
                if (relationItem.fieldType == DravedorDataType.TypeComponent) {
                    throw new ERPException(ERPExceptionType.WARN, "目前不支持relation fieldType为Component");
                } else {
                    // Each relation takes its value from the main record as a string, and an empty
                    // value becomes the literal ''. relatedFieldName is then cleared so
                    // QueryBuilder treats the item as a fixed value. Component relations are
                    // refused.
                    relationItem.fieldValue = DataTypeHelper.castToString(relationItem.fieldType,
                            DravedorRecordHelper.getFieldValue(record, relationItem.relatedFieldName));
                }
                if ("".equals(relationItem.fieldValue)) {
                    relationItem.fieldValue = "''";
                }
                //至此已经翻译完毕，不再需要了，也需要置为null，否则会影响查询
                relationItem.relatedFieldName = null;
            }
            QueryHqlObject qho = QueryBuilder.createQueryHqlObject(qt);
            String hql = qho.hql;
            // "#null#" from QueryBuilder means no query can be built for this join, so it is
            // skipped.
            if ("#null#".equals(hql)) {
                continue;
            }
            DAO dao = DataAreaObjectContainer.getCurrentDataAreaInstance(DAO.class);
            List<Object> list = dao.getList(hql, qho.params, 0, 1);
            int listSize = list.size();
            if (listSize == 0 || listSize < 1) {
                continue;
            }
            Object obj = list.get(0);
            if (obj instanceof DravedorRecord) {
                DravedorRecord record2 = (DravedorRecord) obj;
                result.put(qt.aliasName, this.toResultMap(record2, false));
            } else {
                // Multi-entity rows are split by the select list between the first six characters
                // and " FROM ". Example: "SELECT a, b FROM ..." maps the row elements to aliases a
                // and b in order.
                int index = hql.indexOf(" FROM ");
                String s = hql.substring(6, index).trim();
                String[] ss = s.split(",");
                Object[] listTmp = (Object[]) obj;
                for (int i = 0; i < listTmp.length; i++) {
                    String alias = ss[i].trim();
                    result.put(alias, this.toResultMap((DravedorRecord) listTmp[i], false));
                }
            }
        }
        return result;
    }

    /**
     * Method mapped to the instance it is invoked on, in the order loadDataMethods collected them;
     * null until init runs.
     */
    Map<Method, FormDataSource> dataMethods = null;

    /**
     * Returns the plain record map unless debug mode is on or dataMethods exist. Only main-source
     * records gain computed entries, and only methods taking a DravedorRecord are invoked;
     * Map-parameter methods are collected but not called here.
     */
    private Object toResultMap(DravedorRecord record, boolean isMainSource) {
        if (record == null) {
            return null;
        }
        //非debug模式且没有DataMethod时直接返回记录数据
        if (!FrameworkEnvironment.isDebug()
                && (this.dataMethods == null || this.dataMethods.isEmpty())) {
            return record.castToMap();
        }
        Map<String, Object> recordMap = record.castToMap();
        try {
            if (isMainSource && this.dataMethods != null) {
                for (Map.Entry<Method, FormDataSource> dataMethodEntry : this.dataMethods.entrySet()) {
                    Method dataMethod = dataMethodEntry.getKey();
                    //由方法名dataMethod_之后的部分得出字段名，插件方法以$分隔插件名与字段名
                    String dataKey;
                    // The key comes from the text after the 11-character prefix "dataMethod_".
                    // Example: dataMethod_TotalAmount gives totalAmount, and
                    // dataMethod_p1_ext$amount gives p1.ext.amount.
                    if (dataMethod.getName().contains("$")) {
                        dataKey = String.format("%s.%s", dataMethod.getName().substring(11, dataMethod.getName().indexOf("$")).replace("_", "."), dataMethod.getName().substring(dataMethod.getName().indexOf("$") + 1));
                    } else {
                        dataKey = StringHelper.lowerFirst(dataMethod.getName().substring(11));
                    }
                    if (dataMethod.getParameterCount() == 1
                            && dataMethod.getParameterTypes()[0] == DravedorRecord.class) {
                        recordMap.put(dataKey, dataMethod.invoke(dataMethodEntry.getValue(), record));
                    }
                }
            }
            return recordMap;
        } catch (Exception e) {
            if (e instanceof ERPException) {
                throw (ERPException) e;
            } else {
                throw new ERPException(e);
            }
        }
    }

    /**
     * Adds the lookup's explicit parameters as where items, publishes FormDataSourceLookupEvent,
     * then gives a lookup_<field> method the chance to fill the result itself. replaceFirst turns
     * only the first dot into an underscore. If nothing was filled, the query runs, possibly after
     * moving startIndex to the page holding baseFilter.
     */
    public final FormDataSourceGroupResult doLookup(CommandArg arg, String fieldName, String filterFieldName, String baseFilter, Map<String, Object> baseRecord, Object queryObject, boolean dataPaging, int startIndex, int pageSize, boolean fromFirst) {
        final QueryTable qt = QueryBuilder.getQueryTableFromObject(queryObject);
        FormDataSourceGroupResult result = new FormDataSourceGroupResult();
        try {
            DravedorRecord _record = newRecord();
            _record.cast(baseRecord);
            //先进行filter自有字段处理
            QueryHqlObject qho = this.lookupQho.get(filterFieldName);
            if (qho != null && qho.params != null) {
                for (String key : qho.params.keySet()) {
                    FieldKeyValue kv = (FieldKeyValue) qho.params.get(key);
                    // The parameter bound to the field being looked up is skipped because its
                    // value is what the user is searching for. TypeNone parameters are literal
                    // values, and the others are read from the base record.
                    if (kv.key.equals(fieldName)) {
                        continue;
                    }
                    QueryWhereItem item = qt.createWhereItem(kv.key.toString());
                    if (kv.type == DravedorDataType.TypeNone) {
                        item.fieldValue = (String) kv.value;
                    } else {
                        item.fieldValue = DravedorRecordHelper.getFieldValue(_record, (String) kv.value).toString();
                    }
                }
            }

            ApplicationEventHelper.publishApplicationEvent(new FormDataSourceLookupEvent(this.formId, this.id, filterFieldName, _record, qt, arg));

            //如果lookup方法已经获取到数据，则不进行后续的查询
            Method lookupMethod = this.getClass().getMethod("lookup_" + filterFieldName.replaceFirst("[.]", "_"), CommandArg.class, DravedorRecord.class, QueryTable.class, FormDataSourceGroupResult.class);
            lookupMethod.invoke(this, arg, _record, qt, result);
        } catch (NoSuchMethodException e) {
            //ignore
        } catch (Exception e) {
            throw new ERPException("查询数据时出现错误", e);
        }
        if (result.groupAlias != null || result.dataResult != null) {
            return result;
        } else if (startIndex == 0 && StringUtils.isNotBlank(baseFilter)) {
            //仅在无关联且至多一个条件时，定位baseFilter对应记录所在的数据页
            try {
                // Page positioning applies only to the first request with a non-blank baseFilter,
                // no joins and at most one where item. Names placed into the HQL pass
                // checkPropertyPath, and baseFilter is bound as a parameter.
                if (qt.queryJoins.isEmpty() && (qt.queryWhere.isEmpty() || qt.queryWhere.size() == 1)) {
                    // 查询baseFilter对应记录的RecId
                    String hql = String.format("select RecId from %s t  where t.%s=?", MappingUtils.getMappingEntityName(checkPropertyPath(qt.tableName)), checkPropertyPath(fieldName));
                    List<Object> params = new ArrayList<>();
                    params.add(baseFilter);
                    Long recId = (Long) DAOHelper.getUniqueResult(hql, params.toArray());

                    if (recId != null) {
                        // 查询全部记录的RecId序列，单一条件为boolean类型时按其筛选
                        hql = String.format("select t.RecId from %s as t ", MappingUtils.getMappingEntityName(qt.tableName),
                                fieldName);
                        Object[] queryParams = new Object[]{};
                        // A single boolean where item is repeated on the id list so that positions
                        // match the filtered result; other single conditions are not applied.
                        if (qt.queryWhere.size() == 1) {
                            QueryWhereItem queryWhereItem = qt.queryWhere.get(0);
                            if (queryWhereItem.fieldType == DravedorDataType.TypeBoolean) {
                                hql += String.format(" where t.%s=?", checkPropertyPath(queryWhereItem.fieldName));
                                queryParams = new Object[]{Boolean.parseBoolean(queryWhereItem.fieldValue)};
                            }
                        }

                        StringBuffer orderByBuffer = new StringBuffer();
                        for (QueryOrderByItem orderByItem : qt.queryOrderBy) {
                            orderByBuffer.append(",").append(checkPropertyPath(orderByItem.fieldName));
                        }
                        if (orderByBuffer.length() > 0) {
                            hql += " order by " + orderByBuffer.substring(1);
                        } else {
                            hql += " order by RecId asc";
                        }

                        List<?> rowIds = DAOHelper.getPropertiesList(hql, queryParams);
                        // 获取当前记录所在行索引
                        @SuppressWarnings({"rawtypes", "unchecked"})
                        long rowIndex = ((List) rowIds).indexOf(recId);
                        // 计算当前数据所在数据页的起始序号
                        long pageIndex = rowIndex / pageSize;
                        startIndex = (int) pageIndex * pageSize;
                    }
                }
            } catch (Exception e) {
                log.warn("自动下拉画面定位数据所在数据页失败", e);
            }
        }

        QueryHqlObject qho = QueryBuilder.createQueryHqlObject(qt);
        if (qho != null) {
            String hql = qho.hql;
            result.groupAlias = qt.aliasName;
            result.aliasList = getResultAliasList(hql);
            result.fillResultByExecuteQuery(qho, dataPaging, startIndex, pageSize, fromFirst, false);
        }
        result.startIndex = startIndex;
        return result;
    }

    /**
     * Accepts dot-separated Java identifiers such as "t.name". Blank names, empty segments from
     * leading, trailing or doubled dots, spaces, operators and identifier-ignorable characters
     * throw a WARN ERPException, for example "a..b" or "name desc".
     */
    private static String checkPropertyPath(String name) {
        if (StringUtils.isBlank(name)) {
            throw new ERPException(ERPExceptionType.WARN, "无效的字段名称：" + name);
        }
        for (String part : name.split("[.]", -1)) {
            if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) {
                throw new ERPException(ERPExceptionType.WARN, "无效的字段名称：" + name);
            }
            for (int i = 0; i < part.length(); i++) {
                char c = part.charAt(i);
                if (!Character.isJavaIdentifierPart(c) || Character.isIdentifierIgnorable(c)) {
                    throw new ERPException(ERPExceptionType.WARN, "无效的字段名称：" + name);
                }
            }
        }
        return name;
    }

    /**
     * The three attachment hooks return an empty result by default.
     */
    public CommandResult attachmentUpload(CommandArg arg, String attachmentName) {
        return new CommandResult();
    }

    public CommandResult attachmentDelete(CommandArg arg, String attachmentName) {
        return new CommandResult();
    }

    public CommandResult attachmentRename(CommandArg arg, String originalName, String destName) {
        return new CommandResult();
    }

    /**
     * Returns the trimmed, comma-separated items between the first "SELECT" and the first "FROM",
     * matched case-sensitively. Example: "SELECT a, b FROM T" gives [a, b]. "#null#" or a missing
     * keyword gives null.
     */
    protected final ArrayList<String> getResultAliasList(String sql) {
        if ("#null#".equals(sql)) {
            return null;
        }
        int from = sql.indexOf("SELECT");
        int to = sql.indexOf("FROM");
        if (from == -1 || to == -1) {
            return null;
        }
        sql = sql.substring(from + 6, to);
        String[] ds = sql.split(",");
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < ds.length; i++) {
            list.add(ds[i].trim());
        }
        return list;
    }

    /**
     * Default returns an empty result.
     */
    public CommandResult activeRecord(CommandArg arg) {
        CommandResult result = new CommandResult();
        return result;
    }

    /**
     * Temporary sources return an empty result. Otherwise the group's query runs from index 0 with
     * fromFirst true, and the group result carries the commandResult of the freshly created result
     * object.
     */
    public final FormDataSourceGroupResult doLookupRefresh(
            CommandArg arg, String baseTableName, DravedorRecord baseRecord,
            String filterFieldName, String baseFilter, QueryTable queryTable,
            String fieldName, boolean dataPaging,
            int pageSize) {
        FormDataSourceGroupResult result = new FormDataSourceGroupResult();
        //暂时表不支持刷新
        if (getFormDataSourceType() == GOT_Property_FormDataSourceType.Temporary) {
            return result;
        }
        if (result.groupAlias == null) {
            FormDataSourceGroupResult gr = this.group.executeQuery(arg, queryTable, dataPaging, 0, pageSize, true);
            gr.commandResult = result.commandResult;
            return gr;
        } else
            return result;
    }

    //NOTICE=============Methods For Override

    protected void beforeExecuteQuery(CommandArg arg, QueryTable queryTable) {
    }

    /**
     * Default returns an empty result.
     */
    protected CommandResult afterExecuteQuery(CommandArg arg, List<Object> dataList) {
        return new CommandResult();
    }

    /**
     * Binds the same default or explicit parameters as applyLookup, but uses the raw field value,
     * then joins the tip columns of the single matching record with ", ". Example: columns code
     * and name give "C001, North". Enum columns are replaced by their item label. Any failure,
     * including several matching rows, gives an empty string.
     */
    private static String buildDataTip(Map<String, QueryHqlObject> dataTipQho,
                                       Map<String, List<String>> dataTipFields,
                                       Map<String, List<String>> dataTipFieldsType, DravedorRecord record, String fieldName,
                                       Object fieldValue) {
        if (dataTipQho.containsKey(fieldName)) {
            QueryHqlObject qho = dataTipQho.get(fieldName);
            String hql = qho.hql;
            Map<String, Object> params = new HashMap<String, Object>();
            if (qho.params == null) {
                params.put("autoFlag0", fieldValue);
                if (qho.filterField != null) {
                    Object tmp = DravedorRecordHelper.getFieldValue(record, qho.filterField);
                    params.put("filterField", tmp);
                }
            } else {
                for (String key : qho.params.keySet()) {
                    FieldKeyValue kv = (FieldKeyValue) qho.params.get(key);
                    if (kv.value.equals(fieldName)) {
                        params.put(key, fieldValue);
                    } else {
                        params.put(key, DravedorRecordHelper.getFieldValue(record, (String) kv.value));
                    }
                }
            }
            try {
                DAO dao = DataAreaObjectContainer.getCurrentDataAreaInstance(DAO.class);
                DravedorRecord _record = dao.getUniqueRecord(hql, params);
                if (_record == null) {
                    return "";
                } else {
                    String result = null;
                    List<String> list = dataTipFields.get(fieldName);
                    List<String> listType = dataTipFieldsType.get(fieldName);
                    int length = list.size();
                    for (int i = 0; i < length; i++) {
                        String tmp = list.get(i);
                        String type = listType.get(i);
                        String str = DravedorRecordHelper.getFieldValue(_record, tmp).toString();
                        if (type.startsWith("Enum")) {
                            // substring(5) drops the "Enum:" prefix written by buildLookup; the
                            // stored value is parsed as an int index for the label.
                            String enumName = type.substring(5);
                            if (!"".equals(enumName)) {
                                str = GOTHelper.getEnumItemLabel(enumName,
                                        Integer.valueOf(str).intValue());
                            }
                        }
                        if (result == null) {
                            result = str;
                        } else {
                            result += ", " + str;
                        }
                    }
                    return result;
                }
            } catch (Throwable ex) {
                return "";
            }
        }
        return "";
    }

    /**
     * Empty map before init. Afterwards an unmodifiable view, so callers cannot change the plugin
     * map but do see later changes to it.
     */
    public Map<String, FormDataSource> getSolutionPluginFormDataSources() {
        if (this.solutionPluginDataSources == null) {
            return Collections.emptyMap();
        } else {
            return Collections.unmodifiableMap(this.solutionPluginDataSources);
        }
    }

    /**
     * Casts without checking, so it is meant for root data sources.
     */
    final GOT_Form.FormDataSourceRoot getRootDataSourceNode() {
        GOT_Form formNode = ObjectContainer.getInstance(GOTManager.class).getForm(this.formId);
        return (GOT_Form.FormDataSourceRoot) formNode.getFormDataSource(this.id);
    }

    /**
     * Converts each record to its map and appends the maps to the store of this form's root
     * source; a null list throws NullPointerException.
     */
    public void addTemporaryRecordData(List<? extends DravedorRecord> dataList) {
        Objects.requireNonNull(dataList, "数据列表不允许为空");
        List<Map<String, Object>> dataMapList = dataList.stream().map(record -> record.castToMap()).collect(Collectors.toList());
        this.addTemporaryMapData(dataMapList);
    }

    public void addTemporaryMapData(List<Map<String, Object>> dataList) {
        Objects.requireNonNull(dataList, "数据列表不允许为空");
        // TemporaryDataManager keys the data by the root metadata node, so every source of one
        // form shares that node's store.
        ObjectContainer.getInstance(TemporaryDataManager.class).appendData(this.getRootDataSourceNode(), dataList);
    }

    public void cleanTemporaryData() {
        // The predicate accepts every entry, so all temporary data of this root source is removed.
        ObjectContainer.getInstance(TemporaryDataManager.class).cleanData(this.getRootDataSourceNode(), dataObject -> true);
    }
}
