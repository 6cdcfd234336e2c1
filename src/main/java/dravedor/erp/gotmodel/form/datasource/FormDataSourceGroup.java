/*
 * Turns a form's data source metadata into a query tree, runs it with paging, and forwards record
 * commands for one group made of a main FormDataSource and the sources joined under it. The setup
 * calls must run in order: initQueryTable first, since fixRelationParent and initAliasList both
 * read the queryTable it sets. executeQuery takes the caller's QueryTable, adds default ordering
 * and record-id aggregations, and lets the event, the data source and plugin hooks change it. It
 * then runs a pivot, temporary-table or plain query and turns the rows into maps, filling computed
 * columns and applying after-query hooks. The record commands call the main source, several inside
 * a ttsbegin/ttscommit pair, and build their alias list from the first returned row.
 */
package dravedor.erp.gotmodel.form.datasource;

import edu.emory.mathcs.backport.java.util.Arrays;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.event.form.datasource.BeforeExecuteQueryEvent;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.form.remote.CommandTask;
import dravedor.erp.gotmodel.form.remote.OpenMainFormArg;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_Property_FormDataSourceType;
import dravedor.erp.gotmodel.gotnode.GOT_Property_JoinType;
import dravedor.erp.gotmodel.gotnode.GOT_Property_PivotAggregateType;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.query.QueryAggregationItem;
import dravedor.erp.gotmodel.query.QueryAggregationType;
import dravedor.erp.gotmodel.query.QueryBuilder;
import dravedor.erp.gotmodel.query.QueryField;
import dravedor.erp.gotmodel.query.QueryGroupByItem;
import dravedor.erp.gotmodel.query.QueryHqlObject;
import dravedor.erp.gotmodel.query.QueryOrderByItem;
import dravedor.erp.gotmodel.query.QueryOrderByType;
import dravedor.erp.gotmodel.query.QueryParentProperty;
import dravedor.erp.gotmodel.query.QueryRelation1N;
import dravedor.erp.gotmodel.query.QueryRelationItem;
import dravedor.erp.gotmodel.query.QueryRelationJoinMode;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.query.QueryTableStatus;
import dravedor.erp.gotmodel.query.QueryType;
import dravedor.erp.gotmodel.table.DAO;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.erp.gotmodel.table.DravedorRecordHelper;
import dravedor.erp.gotmodel.table.RecIdManagerForTmp;
import dravedor.erp.gotmodel.table.RecordUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * 画面表单数据源组
 */
public class FormDataSourceGroup {

	private Logger log = Logger.getLogger(FormDataSourceGroup.class);

	QueryTable sharedQueryTable;

	/**
	 * 主数据源
	 */
	public FormDataSource mainSource;

	/**
	 * 所有子数据源
	 */
	public ArrayList<FormDataSource> sources = new ArrayList<FormDataSource>();

	/**
	 * Alias copied into every result that executeQuery returns; the record commands take the alias
	 * from their FormDataSourceGroupArg instead.
	 */
	public String groupAlias;

	public String linkType;

	public FormDataSources formDataSources;

	public FormDataSourceGroup linkGroup;

	/**
	 * 数据查询表
	 */
	public QueryTable queryTable;

	/**
	 * Filled by initAliasList. executeQuery gives its result this same list instance, so when an
	 * Aggregate or Pivot result's list is cleared and refilled, this field changes with it.
	 */
	public ArrayList<String> aliasList;

	/**
	 * 初始化查询表
	 */
	public void initQueryTable() {
		// Builds the whole tree from the main source with no parent. As a side effect, every
		// source that is reached keeps its own QueryTable, which fixRelationParent later reads
		// through joinSource.queryTable.
		queryTable = buildQueryTable(this.mainSource, null);
	}

	/**
	 * 修复表间关联关系
	 */
	public void fixRelationParent() {
		// Acts only when the root has no parent yet and the main source is joined to another
		// source. The parent is that source's QueryTable, which exists only if the other group's
		// initQueryTable has already run; otherwise the parent is left null.
		if (queryTable.parentProperty == null && this.mainSource.joinSource != null) {
			QueryTable qt = this.mainSource.joinSource.queryTable;
			if (qt != null) {
				queryTable.parentProperty = new QueryParentProperty(qt);
			} else {
				queryTable.parentProperty = null;
			}
		}
	}

	/**
	 * Rebuilds the list on every call, so calling it twice does not add duplicate aliases;
	 * queryTable must already be built.
	 */
	public final void initAliasList() {
		aliasList = new ArrayList<String>();
		collectAliasNames(this.aliasList, this.queryTable);
	}

	/**
	 * Depth-first pre-order walk. A table that is not output is skipped together with its whole
	 * subtree. Example: root A with joins B (InnerJoin) and C (a join type other than inner or
	 * left) that has child D gives [A, B], and D is never reached.
	 */
	private void collectAliasNames(ArrayList<String> list, QueryTable queryTable) {
		 if(queryTable.output)
		 {
			 list.add(queryTable.aliasName);
			 if (queryTable.queryJoins != null)
			 {
				 for (QueryTable qt : queryTable.queryJoins)
				 {
					 collectAliasNames(list, qt);
				 }
			 }
		 }
	}

	/**
	 * 生成QueryTable
	 * @param formDataSource
	 * @param parent
	 * @return
	 */
	private QueryTable buildQueryTable(FormDataSource formDataSource, QueryTable parent) {

		// Each call replaces any QueryTable the source held before, so rebuilding a group starts
		// again from the metadata rather than from earlier changes.
		formDataSource.queryTable = new QueryTable();
		formDataSource.queryTable.tableId = formDataSource.tableId;
		formDataSource.queryTable.tableName = formDataSource.tableName;
		
		formDataSource.queryTable.aliasName = formDataSource.alias;
		// 基于表单数据源临时表类型
		formDataSource.queryTable.isTempTable = formDataSource.getFormDataSourceType() == GOT_Property_FormDataSourceType.Temporary;
		formDataSource.queryTable.status = QueryTableStatus.Open;
		
		// Reads the form node again from GOTManager by form id and source id. Which kind of node
		// it is (root or join) decides whether the table's rows are returned.
		GOTManager gm=ObjectContainer.getInstance(GOTManager.class);
		GOT_Form form=gm.getForm(formDataSource.formId);
		GOT_Form.FormDataSource formDataSourceNode = form.getFormDataSource(formDataSource.id);
		
		// A root table is always output. A joined table is output only for inner and left joins;
		// any other join type only filters the parent rows and adds no columns.
		if (formDataSourceNode instanceof GOT_Form.FormDataSourceRoot) {
			formDataSource.queryTable.output = true;
		} else {
			GOT_Form.FormDataSourceJoin formDataSourceJoin = ((GOT_Form.FormDataSourceJoin) formDataSourceNode);
			if (formDataSourceJoin.getJoinType() == GOT_Property_JoinType.InnerJoin
					|| formDataSourceJoin.getJoinType() == GOT_Property_JoinType.LeftJoin) {
				formDataSource.queryTable.output = true;
			} else {
				formDataSource.queryTable.output = false;
			}
		}

		// Group-by items always come from the main source's root node, even when a joined table is
		// being built. The filter hands plain field items to the main table, and to a joined table
		// only the union-field items whose union source id equals its own id.
		if (mainSource.getFormDataSourceType() == GOT_Property_FormDataSourceType.Aggregate
				|| mainSource.getFormDataSourceType() == GOT_Property_FormDataSourceType.Pivot) {
			// 获取分组字段
			List<GOT_Form.FormDataSource.FormDataSourceGroupBy.FormDataSourceGroupByItem> groupByItems = mainSource
					.getRootDataSourceNode().getGroupBy().getGroupByItems().stream().filter(n -> {
						if (formDataSource.isMain()) {
							return n instanceof GOT_Form.FormDataSource.FormDataSourceGroupBy.FormDataSourceGroupByItemField;
						} else {
							if (n instanceof GOT_Form.FormDataSource.FormDataSourceGroupBy.FormDataSourceGroupByItemUnionField) {
								GOT_Form.FormDataSource unionSource = ((GOT_Form.FormDataSource.FormDataSourceGroupBy.FormDataSourceGroupByItemUnionField) n)
										.getRefUnionSource();
								return formDataSource.id.equals(unionSource.getId());
							} else {
								return false;
							}
						}
					}).collect(Collectors.toList());
			for (GOT_Form.FormDataSource.FormDataSourceGroupBy.FormDataSourceGroupByItem groupByItem : groupByItems) {
				if (groupByItem instanceof GOT_Form.FormDataSource.FormDataSourceGroupBy.FormDataSourceGroupByItemField) {
					GOT_Table.TableField tableField = ((GOT_Form.FormDataSource.FormDataSourceGroupBy.FormDataSourceGroupByItemField) groupByItem)
							.getRefTableField();
					// Example alias: source "Sales.Order" grouped on field "Amount" gives
					// "Sales_Order_GroupBy_Amount". A component field "Dim" with array item "Dept"
					// is grouped on "Dim.Dept" with alias "Sales_Order_GroupBy_Dim_Dept". The
					// array item name keeps any dots it has.
					if (tableField.getDravedorDataType() != DravedorDataType.TypeComponent) {
						QueryGroupByItem queryGroupByItem = formDataSource.queryTable
								.createGroupByItem(tableField.getName());
						queryGroupByItem.aliasName = String.format("%s_GroupBy_%s",
								groupByItem.getFormDataSource().getName().replace(".", "_"),
								tableField.getName().replace(".", "_"));
					} else {
						GOT_DataTypeComponent.DataTypeArrayItem arrayItem = ((GOT_Form.FormDataSource.FormDataSourceGroupBy.FormDataSourceGroupByItemField) groupByItem)
								.getRefArrayItem();
						QueryGroupByItem queryGroupByItem = formDataSource.queryTable
								.createGroupByItem(String.format("%s.%s", tableField.getName(), arrayItem.getName()));
						queryGroupByItem.aliasName = String.format("%s_GroupBy_%s_%s",
								groupByItem.getFormDataSource().getName().replace(".", "_"),
								tableField.getName().replace(".", "_"), arrayItem.getName());
					}
				} else if (groupByItem instanceof GOT_Form.FormDataSource.FormDataSourceGroupBy.FormDataSourceGroupByItemUnionField) {
					GOT_Form.FormDataSource unionSource = ((GOT_Form.FormDataSource.FormDataSourceGroupBy.FormDataSourceGroupByItemUnionField) groupByItem)
							.getRefUnionSource();
					GOT_Table.TableField tableField = ((GOT_Form.FormDataSource.FormDataSourceGroupBy.FormDataSourceGroupByItemUnionField) groupByItem)
							.getRefUnionTableField();
					if (tableField.getDravedorDataType() != DravedorDataType.TypeComponent) {
						QueryGroupByItem queryGroupByItem = formDataSource.queryTable
								.createGroupByItem(tableField.getName());
						queryGroupByItem.aliasName = String.format("%s_GroupBy_%s",
								unionSource.getName().replace(".", "_"), tableField.getName().replace(".", "_"));
					} else {
						GOT_DataTypeComponent.DataTypeArrayItem arrayItem = ((GOT_Form.FormDataSource.FormDataSourceGroupBy.FormDataSourceGroupByItemUnionField) groupByItem)
								.getRefArrayItem();
						QueryGroupByItem queryGroupByItem = formDataSource.queryTable
								.createGroupByItem(String.format("%s.%s", tableField.getName(), arrayItem.getName()));
						queryGroupByItem.aliasName = String.format("%s_GroupBy_%s_%s",
								unionSource.getName().replace(".", "_"), tableField.getName().replace(".", "_"),
								arrayItem.getName());
					}
				} else {
					// Any other item subclass aborts the whole tree build, not just this table.
					throw new ERPException(
							String.format("不支持的FormDataSourceGroupByItem：%s", groupByItem.getClass().getName()));
				}
			}
		}

		// Aggregation items apply only to Aggregate sources; a Pivot source gets group-by items
		// but builds its aggregate fields later, in executeQuery.
		if (mainSource.getFormDataSourceType() == GOT_Property_FormDataSourceType.Aggregate) {
			// 获取字段聚合
			List<GOT_Form.FormDataSource.FormDataSourceAggregation.FormDataSourceAggregationItem> aggregationItems = mainSource
					.getRootDataSourceNode().getAggregation().getAggregationItems().stream().filter(n -> {
						if (formDataSource.isMain()) {
							return n instanceof GOT_Form.FormDataSource.FormDataSourceAggregation.FormDataSourceAggregationItemField;
						} else {
							if (n instanceof GOT_Form.FormDataSource.FormDataSourceAggregation.FormDataSourceAggregationItemUnionField) {
								GOT_Form.FormDataSource unionSource = ((GOT_Form.FormDataSource.FormDataSourceAggregation.FormDataSourceAggregationItemUnionField) n)
										.getRefUnionSource();
								return formDataSource.id.equals(unionSource.getId());
							} else {
								return false;
							}
						}
					}).collect(Collectors.toList());
			for (GOT_Form.FormDataSource.FormDataSourceAggregation.FormDataSourceAggregationItem aggregationItem : aggregationItems) {
				// The configured aggregate text must exactly match a QueryAggregationType constant
				// name, because Enum.valueOf throws IllegalArgumentException for any other string.
				// Example alias: Sum on "Amount" of "Sales.Order" gives
				// "Sales_Order_Aggregation_Sum_Amount".
				QueryAggregationType queryAggregationType = QueryAggregationType.valueOf(aggregationItem.getAggregate());
				if (aggregationItem instanceof GOT_Form.FormDataSource.FormDataSourceAggregation.FormDataSourceAggregationItemField) {
					GOT_Table.TableField refTableField = ((GOT_Form.FormDataSource.FormDataSourceAggregation.FormDataSourceAggregationItemField) aggregationItem)
							.getRefTableField();
					QueryAggregationItem queryAggregationItem = formDataSource.queryTable
							.createAggregationItem(queryAggregationType, refTableField.getName());
					queryAggregationItem.aliasName = String.format("%s_Aggregation_%s_%s",
							aggregationItem.getFormDataSource().getName().replace(".", "_"),
							aggregationItem.getAggregate(), refTableField.getName().replace(".", "_"));
				} else if (aggregationItem instanceof GOT_Form.FormDataSource.FormDataSourceAggregation.FormDataSourceAggregationItemUnionField) {
					GOT_Form.FormDataSource unionSource = ((GOT_Form.FormDataSource.FormDataSourceAggregation.FormDataSourceAggregationItemUnionField) aggregationItem)
							.getRefUnionSource();
					GOT_Table.TableField refTableField = ((GOT_Form.FormDataSource.FormDataSourceAggregation.FormDataSourceAggregationItemUnionField) aggregationItem)
							.getRefUnionTableField();
					QueryAggregationItem queryAggregationItem = formDataSource.queryTable
							.createAggregationItem(queryAggregationType, refTableField.getName());
					queryAggregationItem.aliasName = String.format("%s_Aggregation_%s_%s",
							unionSource.getName().replace(".", "_"), aggregationItem.getAggregate(),
							refTableField.getName().replace(".", "_"));
				} else {
					throw new ERPException(String.format("不支持的FormDataSourceAggregationItem：%s",
							aggregationItem.getClass().getName()));
				}
			}
		}

		// Only the main source of a Normal type gets default ordering, taken from the root's
		// default-order index; joined sources and Aggregate, Pivot or Temporary sources get none
		// here.
		if (formDataSource.isMain()) { // 子数据源没有ｒoot　比如树
			GOT_Form.FormDataSourceRoot formDataSourceRoot = (GOT_Form.FormDataSourceRoot) formDataSourceNode;
			if (formDataSource.getFormDataSourceType() == GOT_Property_FormDataSourceType.Normal) {
				// The reverse flag flips each index item's direction. Example: index (Date DESC,
				// No ASC) with reverse set becomes Date ASC, No DESC; with reverse unset it stays
				// as declared.
				boolean reverse = formDataSourceRoot.isReverse();
				GOT_Table refTable = formDataSourceRoot.getRefTable();
				GOT_Table.TableIndex defaultOrderBy = formDataSourceRoot.getDefaultOrderByRefTableIndex();
				// 获取默认排序　索引
				List<GOT_Table.TableIndex.TableIndexItem> indexItems = defaultOrderBy.getIndexItems();
				for (GOT_Table.TableIndex.TableIndexItem tableIndexItem : indexItems) {
					GOT_Table.TableField refTableField = tableIndexItem.getRefTableField();
					QueryOrderByItem qobi = new QueryOrderByItem();
					qobi.tableId = refTable.getId();
					qobi.fieldId = refTableField.getId();
					String arrayItem = tableIndexItem.getArrayItem();
					// An index item on an array element sorts by "Field.item"; the field id still
					// points at the whole component field.
					if (StringUtils.isNotBlank(arrayItem)) {
						qobi.fieldName = refTableField.getName() + "." + arrayItem;
					} else {
						qobi.fieldName = refTableField.getName();
					}
					// Component fields come back as TypeString, so sort items on array elements
					// are typed as strings.
					qobi.fieldType = getFieldDataType(qobi.tableId,qobi.fieldId);
					String sortOrder = tableIndexItem.getSortOrder().name();
					if ("DESC".equals(sortOrder)) {
						if (reverse) {
							qobi.orderBy = QueryOrderByType.ASC;
						} else {
							qobi.orderBy = QueryOrderByType.DESC;
						}
					} else {
						if (reverse) {
							qobi.orderBy = QueryOrderByType.DESC;
						} else {
							qobi.orderBy = QueryOrderByType.ASC;
						}
					}
					formDataSource.queryTable.queryOrderBy.add(qobi);
				}
			}
		}
		// The empty string and the modes Passive, Delayed and Active become None. Any other value
		// must exactly name a QueryRelationJoinMode constant, or valueOf throws.
		String joinType = formDataSource.joinType;
		
		if ("".equals(joinType)||"Passive".equals(joinType)||"Delayed".equals(joinType)||"Active".equals(joinType)) {
			joinType = "None";
		}
		formDataSource.queryTable.relationJoinMode = QueryRelationJoinMode.valueOf(joinType);
		// Row-returning modes (None, InnerJoin, LeftJoin) are many-to-one; ExistJoin and
		// NotExistJoin are one-to-many because they only test whether child rows exist. Any other
		// mode is rejected.
		if (formDataSource.queryTable.relationJoinMode == QueryRelationJoinMode.None
				|| formDataSource.queryTable.relationJoinMode == QueryRelationJoinMode.InnerJoin
				|| formDataSource.queryTable.relationJoinMode == QueryRelationJoinMode.LeftJoin) {
			formDataSource.queryTable.relation1N = QueryRelation1N.ManyToOne;
		} else if (formDataSource.queryTable.relationJoinMode == QueryRelationJoinMode.ExistJoin
				|| formDataSource.queryTable.relationJoinMode == QueryRelationJoinMode.NotExistJoin) {
			formDataSource.queryTable.relation1N = QueryRelation1N.OneToMany;
		} else {
			throw new ERPException(ERPExceptionType.WARN, "QueryRelationJoinMode未定义");
		}
		// The root has no parent; each joined table points back to the table that called
		// buildQueryTable for it.
		if (parent == null) {
			formDataSource.queryTable.parentProperty = null;
		} else {
			formDataSource.queryTable.parentProperty = new QueryParentProperty(parent);
		}

		// Each metadata relation item becomes one QueryRelationItem. Normal items link an own
		// field to a parent field, Fixed items compare an own field with a constant, and
		// ParentFixed items compare a parent field with a constant. On each kind the unused side
		// is set to "".
		List<GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItem> formDataSourceRelationItems = formDataSourceNode
				.getFormDataSourceRelationItems();
		for (GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItem formDataSourceRelationItem : formDataSourceRelationItems) {
			QueryRelationItem item = new QueryRelationItem();
			formDataSource.queryTable.queryRelations.add(item);
			if (formDataSourceRelationItem instanceof GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemNormal) {
				GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemNormal formDataSourceRelationItemNormal = 
						(GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemNormal) formDataSourceRelationItem;
				GOT_Table.TableField refTableField = formDataSourceRelationItemNormal.getRefTableField();
				item.tableId = refTableField.getTable().getId();
				item.fieldId = refTableField.getId();
				item.fieldType = getFieldDataType(item.tableId,item.fieldId);
				// A component field keeps the configured sub-path only if it starts with the field
				// name. Example: field "Dim" configured as "Dim.Dept" gives "Dim.Dept"; configured
				// as "Other.X" it falls back to "Dim".
				if (refTableField.getDravedorDataType() == DravedorDataType.TypeComponent && formDataSourceRelationItemNormal.getFieldName().startsWith(refTableField.getName())) {
					item.fieldName = formDataSourceRelationItemNormal.getFieldName();
				} else {
					item.fieldName = refTableField.getName();
				}
				item.fieldValue = "";
				GOT_Table.TableField parentTableField = formDataSourceRelationItemNormal.getRefParentTableField();
				// Stops early with the source and item ids in the message when the parent field
				// reference is unresolved, rather than failing later on getTable.
				Objects.requireNonNull(parentTableField,
						String.format("数据源【%s】RelationItem【%s】ParentTableField关联错误", formDataSourceNode.getId(),
								formDataSourceRelationItemNormal.getId()));
				item.relatedTableId = parentTableField.getTable().getId();
				item.relatedFieldId = parentTableField.getId();
				// Same prefix rule as the own side: a component parent field keeps its configured
				// sub-path only when it starts with the parent field name.
				if (parentTableField.getDravedorDataType() == DravedorDataType.TypeComponent) {
					if (formDataSourceRelationItemNormal.getParentFieldName()
							.startsWith(parentTableField.getName())) {
						item.relatedFieldName = formDataSourceRelationItemNormal.getParentFieldName();
					} else {
						item.relatedFieldName = parentTableField.getName();
					}
				} else {
					item.relatedFieldName = parentTableField.getName();
				}
				item.relatedFieldValue = "";
			} else if (formDataSourceRelationItem instanceof GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemFixed) {
				GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemFixed formDataSourceRelationItemFixed = 
						(GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemFixed) formDataSourceRelationItem;
				// Fixed item: the parent side stays empty and the constant goes into fieldValue.
				GOT_Table.TableField refTableField = formDataSourceRelationItemFixed.getRefTableField();
				item.tableId = refTableField.getTable().getId();
				item.fieldId = refTableField.getId();
				item.fieldType = getFieldDataType(item.tableId,item.fieldId);
				item.fieldName = refTableField.getName();
				item.fieldValue = formDataSourceRelationItemFixed.getValue();
				item.relatedTableId = "";
				item.relatedFieldId = "";
				item.relatedFieldName = "";
				item.relatedFieldValue = "";
			} else if (formDataSourceRelationItem instanceof GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemParentFixed) {
				GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemParentFixed formDataSourceRelationItemParentFixed =
						(GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemParentFixed) formDataSourceRelationItem;
				// ParentFixed item: the own side is empty, so fieldType is taken from the parent
				// field below.
				item.tableId = "";
				item.fieldId = "";
				item.fieldName = "";
				item.fieldValue = "";
				GOT_Table.TableField parentTableField = formDataSourceRelationItemParentFixed.getRefParentTableField();
				item.relatedTableId = parentTableField.getTable().getId();
				item.relatedFieldId = parentTableField.getId();
				item.fieldType = getFieldDataType(item.relatedTableId,item.relatedFieldId);
				item.relatedFieldName = parentTableField.getName();
				item.relatedFieldValue = formDataSourceRelationItemParentFixed.getValue();
			} else {
				// Any other relation item type aborts the build.
				throw new ERPException(ERPExceptionType.WARN, "FormDataSourceRelationItem.@type未定义");
			}
		}
		
		// Recurses into every source in this.sources whose joinSource is this exact object,
		// compared by reference. Children with join types InnerJoin, ExistJoin, NotExistJoin or
		// LeftJoin are built with the current table as parent and appended in list order; children
		// of any other type are left out of the query tree.
		for(FormDataSource _formDataSource:this.sources) {
			if(_formDataSource.joinSource==formDataSource){
				if("InnerJoin".equals(_formDataSource.joinType)||
						"ExistJoin".equals(_formDataSource.joinType)||
						"NotExistJoin".equals(_formDataSource.joinType)||
						"LeftJoin".equals(_formDataSource.joinType)) {
					// The child's subtree is fully built before it is added, so queryJoins holds
					// finished tables in the order of the sources list.
					QueryTable joinQueryTable = buildQueryTable(_formDataSource,formDataSource.queryTable);
					formDataSource.queryTable.queryJoins.add(joinQueryTable);		
				}
			}
		}
        
		return formDataSource.queryTable;

	}

	/**
	 * 转义HQL字符串字面量中的单引号
	 *
	 * @param value
	 * @return
	 */
	private static String escapeHqlStringLiteral(String value) {
		// Doubles each single quote so a value can sit inside '...' in HQL. Example: it's becomes
		// it''s.
		return value.replace("'", "''");
	}

	/**
	 * Looks up the field's declared type in GOTManager. Component (structured) fields are reported
	 * as TypeString, so callers treat their values as text.
	 */
	private  DravedorDataType getFieldDataType(String tableId,String fieldId) {
		GOTManager gm=ObjectContainer.getInstance(GOTManager.class);
		GOT_Table table=gm.getTable(tableId);
		GOT_Table.TableField tableField=table.getTableField(fieldId);
		DravedorDataType dataType=tableField.getDravedorDataType();
		
		if (dataType == DravedorDataType.TypeComponent) {
			dataType = DravedorDataType.TypeString;
		}
		return dataType;
	}
	
	/**
	 * 添加记录
	 *
	 * @param commandArg
	 * @param arg
	 * @return
	 */
	public final FormDataSourceGroupResult doRecordNew(CommandArg commandArg, FormDataSourceGroupArg arg) {
		FormDataSourceGroupResult result = new FormDataSourceGroupResult();
		result.groupAlias = arg.groupAlias;
		
		// The transaction spans only the main source call. If that call throws, ttscommit is never
		// reached and the exception passes to the caller.
		DravedorSession.ttsbegin();
		Object _result = mainSource.doRecordNew(commandArg, arg, result.commandResult);
		DravedorSession.ttscommit();

		result.dataResult = _result;
		// A null result gives a null alias list; otherwise the alias list is built from a
		// one-element list holding the new record.
		if (result.dataResult == null) {
			result.aliasList = null;
		} else {
			
			List<Object> listResult = new ArrayList<Object>();
			listResult.add(result.dataResult);
			result.aliasList = buildAliasList(listResult, result.groupAlias);
		}

		// Reported as one record even when the source returned null.
		result.recordCounts = 1;

		return result;
	}

	/**
	 * 保存记录
	 *
	 * @param commandArg
	 * @param arg
	 * @return
	 */
	public final FormDataSourceGroupResult doRecordSave(CommandArg commandArg, FormDataSourceGroupArg arg) {

		FormDataSourceGroupResult result = new FormDataSourceGroupResult();
		result.groupAlias = arg.groupAlias;

		// Exactly one record is saved. More than one is rejected, and zero or a negative count
		// returns a null result without calling the source.
		if (arg.recordCounts > 1) {
			// 目前不支持多条记录作为数据装载的基础记录
			throw new ERPException(ERPExceptionType.WARN, "目前不支持多条记录的保存");
		} else if (arg.recordCounts <= 0) {
			// 没有当前记录
			result.dataResult = null;
			result.aliasList = null;
		} else {
			// 有记录
			@SuppressWarnings("unchecked")
			Map<String, Object> groupRecordMap = (Map<String, Object>) arg.arg;
			// arg.arg is read as a map whose values are record maps. Every value is saved inside
			// one transaction, and the results keep the map's iteration order.
			List<Object> listResult = new ArrayList<Object>();
			DravedorSession.ttsbegin();
			for (Object recordMap : groupRecordMap.values()) {
				Object _result = mainSource.doRecordSave(commandArg, recordMap, result.commandResult);
				listResult.add(_result);
			}
			DravedorSession.ttscommit();
			result.dataResult = listResult;
			result.aliasList = buildAliasList(listResult, result.groupAlias);
		}

		result.recordCounts = arg.recordCounts;

		return result;
	}

	/**
	 * 删除记录
	 *
	 * @param commandArg
	 * @param arg
	 * @return
	 */
	public final FormDataSourceGroupResult doRecordDelete(CommandArg commandArg, FormDataSourceGroupArg arg) {

		FormDataSourceGroupResult result = new FormDataSourceGroupResult();
		result.groupAlias = arg.groupAlias;

		// Unlike save, any positive count is accepted; every map value is deleted inside the same
		// ttsbegin/ttscommit pair.
		if (arg.recordCounts <= 0) {
			// 没有当前记录
			result.dataResult = null;
			result.aliasList = null;
		} else {
			// 有记录
			Map<String, Object> groupRecordMap = (Map<String, Object>) arg.arg;

			List<Object> listResult = new ArrayList<Object>();

			// A failure in any delete skips ttscommit, so the deletes already run in this loop are
			// not committed here.
			DravedorSession.ttsbegin();
			for (Object recordMap : groupRecordMap.values()) {

				Object _result = mainSource.doRecordDelete(commandArg, recordMap, result.commandResult);
				listResult.add(_result);
			}
			DravedorSession.ttscommit();

			result.dataResult = listResult;
			result.aliasList = buildAliasList(listResult, result.groupAlias);
		}

		result.recordCounts = arg.recordCounts;

		return result;
	}

	/**
	 * 恢复已删除的记录
	 *
	 * @param arg
	 * @return
	 */
	public final FormDataSourceGroupResult doRecordRestore(FormDataSourceGroupArg arg) {

		FormDataSourceGroupResult result = new FormDataSourceGroupResult();
		result.groupAlias = arg.groupAlias;

		// Restore runs with no transaction pair, unlike save and delete.
		Map<String, Object> map = (Map<String, Object>)arg.arg;

		if (arg.recordCounts <= 0) {
			// 没有当前记录
			result.dataResult = null;
			result.aliasList = null;
		} else {
			// 有记录
			List<Object> listResult = new ArrayList<Object>();

			// Each map value is restored on its own. A List result is flattened into the output,
			// and recordCounts becomes that list's size; when several values return lists, the
			// size of the last one is kept.
			for (Object recordMap : map.values()) {

				Object _result = mainSource.doRecordRestore(recordMap);

				if (_result instanceof List) {
					List list = (List) _result;
					listResult.addAll(list);
					arg.recordCounts = list.size();
				} else {
					listResult.add(_result);
				}
			}

			result.dataResult = listResult;
			result.aliasList = buildAliasList(listResult, result.groupAlias);
		}

		result.recordCounts = arg.recordCounts;

		return result;
	}

	/**
	 * 提示
	 *
	 * @param fieldName
	 * @param arg
	 * @return
	 */
	public final String doDataTip(String fieldName, CommandArg arg) {
		// doDataTip, doOpenLookup and doMainForm go straight to the main source; joined sources
		// are not consulted.
		return mainSource.doDataTip(fieldName, arg);
	}

	/**
	 * 查看字段值
	 *
	 * @param fieldName
	 * @param arg
	 * @return
	 */
	public final CommandResult doOpenLookup(String fieldName, CommandArg arg) {
		return mainSource.doOpenLookup(fieldName, arg);
	}

	/**
	 * 获得MainForm的参数
	 *
	 * @param fieldName
	 * @param commandArg
	 * @param openMainFormArg
	 * @return
	 */
	public final OpenMainFormArg doMainForm(String fieldName, CommandArg commandArg, OpenMainFormArg openMainFormArg) {
		return mainSource.doMainForm(fieldName, commandArg, openMainFormArg);
	}

	/**
	 * 执行查询
	 *
	 * @param arg
	 * @param queryObject
	 * @param dataPaging
	 * @param startIndex
	 * @param pageSize
	 * @param fromFirst
	 */
	public final FormDataSourceGroupResult executeQuery(
			CommandArg arg, Object queryObject,
			boolean dataPaging, int startIndex, int pageSize, boolean fromFirst) {

		// The result starts with the group's alias list. The pivot, temporary and plain branches
		// below replace the result object and set the alias again.
		FormDataSourceGroupResult result = new FormDataSourceGroupResult();
		result.groupAlias = groupAlias;
		result.aliasList = this.aliasList;

		// The query comes from the caller's object, not from the queryTable field, so changes made
		// below apply only to this call.
		QueryTable queryTable = QueryBuilder.getQueryTableFromObject(queryObject);
		GOT_Form.FormDataSourceRoot mainSourceNode = mainSource.getRootDataSourceNode();
		// 获得数据源的执行类型
		GOT_Property_FormDataSourceType dataSourceType = mainSource.getFormDataSourceType();

		// 添加标准默认排序
		if (queryTable.findOrderByItem("RecId") == null && dataSourceType == GOT_Property_FormDataSourceType.Normal) {
			// For Normal sources a RecId ordering is added unless one already exists or the query
			// is grouped; grouped queries get none, since RecId does not have one value per group.
			if (queryTable.queryGroupBy == null || queryTable.queryGroupBy.isEmpty()) {
				queryTable.createOrderByItem("RecId");
			}
		}

		// 如果为聚合类型，强制输出 RecId - Max 、 RecVersion - Const = 1
		if (dataSourceType == GOT_Property_FormDataSourceType.Aggregate) {
			// Aggregate and Pivot rows carry no real record, so every row is given Max(RecId) and
			// a constant RecVersion of 1 before any hook runs.
			ensureRecFieldAggregations(queryTable);
		} else if (dataSourceType == GOT_Property_FormDataSourceType.Pivot) {// 如果为行列转置，强制输出 RecId - Max 、 RecVersion - Const = 1
			ensureRecFieldAggregations(queryTable);
		}

		// 发布应用事件
		ApplicationEventHelper.publishApplicationEvent(new BeforeExecuteQueryEvent(mainSource.formId,
				mainSource.id, arg, queryTable));

		// 执行数据源方法，如果开发者改写后，将不执行插件方法
		mainSource.beforeExecuteQuery(arg, queryTable);

		// The event, then mainSource.beforeExecuteQuery, then the plugin hooks all change the same
		// queryTable before the HQL is built. Plugin hooks run only for sources created in the
		// "app" layer. When the form was changed in the "ext" layer and the unproxied class
		// declares its own beforeExecuteQuery, the plugins are skipped.
		if ("app".equals(mainSource.getRootDataSourceNode().getCreatedLayer())) {

			boolean overrideMethod = false;

			try {
				// getDeclaredMethod throws NoSuchMethodException rather than returning null when
				// the class does not declare the method, so the empty catch below means "not
				// overridden" and plugins still run.
				if ("ext".equals(mainSource.getRootDataSourceNode().getForm().getModifiedLayer())){
					Method beforeExecuteQueryMethod = ClassUtils.getProxyActualClass(mainSource.getClass())
							.getDeclaredMethod("beforeExecuteQuery", CommandArg.class, QueryTable.class);
					if (beforeExecuteQueryMethod != null) {
						overrideMethod = true;
					}
				}
			} catch (NoSuchMethodException e) {
			} catch (SecurityException e) {
			}

			// Plugins run in the iteration order of the map returned by
			// getSolutionPluginFormDataSources. A plugin is called only if its own unproxied class
			// declares beforeExecuteQuery.
			if (!overrideMethod) {
				// 如果未改写，获取插件方法集，检查
				mainSource.getSolutionPluginFormDataSources().entrySet().forEach(entry -> {
					Method beforeRecordMethod = null;
					try {
						beforeRecordMethod = ClassUtils.getProxyActualClass(entry.getValue().getClass())
								.getDeclaredMethod("beforeExecuteQuery", CommandArg.class, QueryTable.class);
					} catch (NoSuchMethodException e) {
					} catch (SecurityException e) {
					}
					// setAccessible lets non-public overrides be called. Reflection failures are
					// wrapped with the plugin class name in the message.
					if (beforeRecordMethod != null && beforeRecordMethod.getDeclaringClass() != FormDataSource.class) {
						try {
							beforeRecordMethod.setAccessible(true);
							beforeRecordMethod.invoke(entry.getValue(), arg, queryTable);
						} catch (IllegalAccessException e) {
							throw new ERPException(ERPExceptionType.ERROR,
									String.format("执行插件方法错误：%s.%s", entry.getValue().getClass().getName(),
											"beforeExecuteQuery"),
									e);
						} catch (IllegalArgumentException e) {
							throw new ERPException(ERPExceptionType.ERROR,
									String.format("执行插件方法错误：%s.%s", entry.getValue().getClass().getName(),
											"beforeExecuteQuery"),
									e);
						} catch (InvocationTargetException e) {
							// An ERPException thrown inside the plugin reaches the caller
							// unchanged; any other cause is wrapped in a new ERPException.
							if (e.getTargetException() instanceof ERPException) {
								throw (ERPException) e.getTargetException();
							}
							throw new ERPException(e.getTargetException());
						}
					}
				});
			}
		}


		// Aggregate and Pivot results expose a single alias, the group alias, because each row is
		// one synthetic record.
		if (mainSource.getFormDataSourceType() == GOT_Property_FormDataSourceType.Aggregate || mainSource.getFormDataSourceType() == GOT_Property_FormDataSourceType.Pivot) {
			result.aliasList.clear();
			result.aliasList.add(groupAlias);
		}

		// The HQL is built only after all hooks, so it reflects every change they made to
		// queryTable.
		QueryHqlObject queryObject_i = QueryBuilder.createQueryHqlObject(queryTable);

		// 查询语句为 #null# 时返回空结果
		if("#null#".equals(queryObject_i.hql)) {
			
			// The "#null#" marker from QueryBuilder gives an empty, zero-count result. No database
			// query runs and no map conversion or data methods apply, but afterExecuteQuery below
			// still runs with the empty list.
			result=new FormDataSourceGroupResult();
			result.groupAlias = groupAlias;
			result.aliasList = this.aliasList;
			result.dataResult = new ArrayList<Object>();
			result.recordCounts=0;
			
		} else {
		
		// A Pivot source first runs a query to find the distinct pivot column values. It then
		// either assembles the rows in memory (Concat) or adds one aggregate case-when field per
		// column value.
		if (mainSource.getFormDataSourceType() == GOT_Property_FormDataSourceType.Pivot) {
			// 检查行列转置 查询
			List<Map<String, Object>> pivotColumns = new ArrayList<>();

			GOT_Form.FormDataSource pivotDataSource = mainSourceNode.getPivotDataSource();
			// 检查 queryTable 表/别名 是否为 行列转置的 数据源，如果不是，不允许输出/OutEntityAliasNames
			QueryTable qt_pivotColumn = queryTable.copy(), qt_pivotSource = null;
			LinkedList<QueryTable> qtList = new LinkedList<>();
			qtList.add(qt_pivotColumn);
			while (!qtList.isEmpty()) {
				QueryTable qt = qtList.pollFirst();
				qt.queryAggregation.clear();
				qt.queryGroupBy.clear();
				qt.queryOrderBy.clear();
				if (pivotDataSource.getRefTable().getId().equals(qt.tableId) && pivotDataSource.getName().equals(qt.aliasName)) {
					qt_pivotSource = qt;
				} else {
					qt.output = false;
				}
				qtList.addAll(qt.queryJoins);
			}

			// 获取行列转置的走置列字段
			GOT_Table.TableField pivotColumnRefTableField = mainSourceNode.getPivotColumnRefTableField();
			// A pivot source must name an existing table field as its pivot column.
			if (pivotColumnRefTableField == null) {
				throw new ERPException(ERPExceptionType.ERROR,
						String.format("Form【%s】数据源【%s】PivotColumn属性关联表字段不存在",
								mainSourceNode.getForm().getName(), mainSourceNode.getName()));
			}

			// 获取行列转置的走置列字段 + 数组值
			String pivotColumnName = null;
			// A component pivot column must also name an array item, and is addressed as
			// "Field.item".
			if (pivotColumnRefTableField.getDravedorDataType() == DravedorDataType.TypeComponent) {
				GOT_DataTypeComponent.DataTypeArrayItem pivotColumnRefArrayItem = mainSourceNode
						.getPivotColumnRefArrayItem();
				if (pivotColumnRefArrayItem == null) {
					throw new ERPException(ERPExceptionType.WARN,
							String.format("Form【%s】数据源【%s】为行列转置类型，转置列关联维度项不存在",
									mainSourceNode.getForm().getName(), mainSourceNode.getName()));
				}
				pivotColumnName = String.format("%s.%s", pivotColumnRefTableField.getName(),
						pivotColumnRefArrayItem.getName());
			} else {
				pivotColumnName = pivotColumnRefTableField.getName();
			}

			// Grouping the pivot table on the column makes the discovery query return one row per
			// distinct column value.
			qt_pivotSource.createGroupByItem(pivotColumnName);

			QueryHqlObject pivotColumnQueryObject = QueryBuilder.createQueryHqlObject(qt_pivotColumn);
			// The list then passes through the source's filter and sort hooks, in that order, so
			// the final column order is whatever sortPivotColumns returns.
			List<Object> pivotColumnValueObjects = DAOHelper.getPropertiesList(pivotColumnQueryObject.hql,
					pivotColumnQueryObject.params);
			// 行列转置 数据 过滤 周列
			pivotColumnValueObjects = mainSource.filterPivotColumns(arg, pivotColumnValueObjects);
			// 行列转置 周列 排序
			pivotColumnValueObjects = mainSource.sortPivotColumns(arg, pivotColumnValueObjects);
			// Null and blank-string values make no column. Each remaining value needs a non-blank
			// label from mapPivotColumnLabel, or the query fails.
			for (ListIterator<Object> iterator = pivotColumnValueObjects.listIterator(); iterator.hasNext(); ) {
				Object valueObject = iterator.next();
				if (valueObject == null
						|| (valueObject instanceof String && StringUtils.isBlank((String) valueObject))) {
					continue;
				}
				Map<String, Object> pivotValueItem = new HashMap<>();

				// Each column is a map with columnLabel, columnValue and dataKey. dataKey is
				// "alias_" plus the absolute hash of the label. Example: label "A" has hashCode
				// 65, giving "alias_65". BigDecimal.abs avoids overflow for Integer.MIN_VALUE.
				String columnLabel = mainSource.mapPivotColumnLabel(arg, valueObject);
				if (StringUtils.isBlank(columnLabel)) {
					throw new ERPException(ERPExceptionType.ERROR,
							String.format("Form【%s】行列转置列标签不允许为空", mainSource.formId));
				}
				pivotValueItem.put("columnLabel", columnLabel);
				pivotValueItem.put("columnValue", valueObject);
				pivotValueItem.put("dataKey",
						"alias_" + BigDecimal.valueOf(columnLabel.hashCode()).abs().toString());

				pivotColumns.add(pivotValueItem);
			}


			// 当为值为Concat时，拼接去重
			if (mainSource.getPivotAggregation() == QueryAggregationType.Concat) {
				
				// Concat path: the aggregate cannot be computed in the query, so every table loses
				// its selected fields and aggregations and the query returns whole entities.
				LinkedList<QueryTable> list=new LinkedList<>();
				list.add(queryTable);
				while(!list.isEmpty()) {
					QueryTable qt = list.pollFirst();
					qt.queryFields.clear();;
					qt.queryAggregation.clear();;
					list.addAll(qt.queryJoins);
				}


				// For each output table, its group-by items are moved into groupBys under its
				// alias and then cleared, so the query returns raw rows and the grouping is done
				// in memory using these saved items.
				Map<String, List<QueryGroupByItem>> groupBys = new LinkedHashMap<String, List<QueryGroupByItem>>();

				LinkedList<QueryTable> queryTables = new LinkedList<>();
				queryTables.add(queryTable);
				while (!queryTables.isEmpty()) {
					QueryTable qt = queryTables.pollFirst();
					if (qt.output) {
						qt.queryFields.clear();
						qt.queryAggregation.clear();
						if (!qt.queryGroupBy.isEmpty()) {
							groupBys.put(qt.aliasName, new ArrayList<QueryGroupByItem>());
							groupBys.get(qt.aliasName).addAll(Arrays.asList(qt.queryGroupBy.toArray(new QueryGroupByItem[qt.queryGroupBy.size()])));
							qt.queryGroupBy.clear();
						}
					}
					queryTables.addAll(qt.queryJoins);
				}

				Map<String, Map<String, Object>> dataMaps = new LinkedHashMap<String, Map<String, Object>>();

				queryObject_i = QueryBuilder.createQueryHqlObject(queryTable);

				// The query is rejected when a row exists at offset getMaxListSize()+1, so
				// oversized result sets fail instead of being cut short.
				boolean dataOverflow = DataAreaObjectContainer.getCurrentDataAreaInstance(DAO.class).getList(queryObject_i.hql, queryObject_i.params, DAOHelper.getMaxListSize() + 1, 1).size() > 0;
				if (dataOverflow) {
					throw new ERPException(ERPExceptionType.WARN,
							String.format("Form【%s】行列转置数据记录数超出限制", mainSource.formId));
				}

				// Only the first getMaxListSize() rows are read and folded into groups.
				int startIndex_i = 0;
				int pageSize_i = DAOHelper.getMaxListSize();

				List<Object> beforeTmpRecords = DataAreaObjectContainer.getCurrentDataAreaInstance(DAO.class).getList(queryObject_i.hql, queryObject_i.params, startIndex_i, pageSize_i);
				// A row is either one record, when the query outputs a single entity, or an array
				// with one record per output alias. Both are folded into dataMaps keyed by
				// group-by values.
				for (ListIterator<Object> iterator = beforeTmpRecords.listIterator(); iterator.hasNext(); ) {
					Object dataObject = iterator.next();

					if (dataObject instanceof DravedorRecord) {
						DravedorRecord record = (DravedorRecord) dataObject;

						// With a single output entity, its alias is the first out-entity alias and
						// picks that table's saved group-by items.
						String entityAliasName = (String) queryObject_i.getOutEntityAliasNames().get(0);
						List<QueryGroupByItem> groupByItems = groupBys.get(entityAliasName);

						StringBuilder dataKeyBuilder = new StringBuilder();
						if (groupByItems != null && !groupByItems.isEmpty()) {
							for (QueryGroupByItem queryGroupByItem : groupByItems) {
								Object value = DravedorRecordHelper.getFieldValue(record, queryGroupByItem.fieldName);
								dataKeyBuilder.append(value).append("@");
							}
						}

						// Key example: group-by values "D1" and 7 give "D1@7@". With no group-by
						// items the key is "" and every row falls into one group. The first row of
						// a group creates its map with the group values, every pivot dataKey set
						// to "", a new temporary RecId and RecVersion 1.
						if(!dataMaps.containsKey(dataKeyBuilder.toString())) {
							Map<String, Object> dataMap = new HashMap<>();
							if (groupByItems != null) {
								for (QueryGroupByItem queryGroupByItem : groupByItems) {
									Object value = DravedorRecordHelper.getFieldValue(record, queryGroupByItem.fieldName);
									dataMap.put(StringHelper.lowerFirst(queryGroupByItem.fieldName), value);
								}
							}
							for (Map<String, Object> pivotColumn : pivotColumns) {
								dataMap.put((String) pivotColumn.get("dataKey"), "");
							}
							// RecIdManagerForTmp hands out a RecId for each synthetic group row,
							// since these rows come from no single stored record.
							dataMap.put(StringHelper.lowerFirst("RecId"), DataAreaObjectContainer.getCurrentDataAreaInstance(RecIdManagerForTmp.class).getNextRecId());
							dataMap.put(StringHelper.lowerFirst("RecVersion"), 1L);

							dataMaps.put(dataKeyBuilder.toString(), dataMap);
						}

						// The row's pivot column value is matched against each column label by its
						// toString form, so a cell is filled only when mapPivotColumnLabel
						// returned exactly that text. A later row in the same group with the same
						// label overwrites the earlier value.
						Object pivotColumnLabel = DravedorRecordHelper.getFieldValue(record, mainSource.getPivotColumnName());
						Object pivotColumnValue = DravedorRecordHelper.getFieldValue(record, mainSource.getPivotAggregateColumnName());
						if (pivotColumnLabel != null) {
							for (Map<String, Object> pivotColumn : pivotColumns) {
								if (pivotColumn.get("columnLabel").equals(pivotColumnLabel.toString())) {
									dataMaps.get(dataKeyBuilder.toString()).put((String) pivotColumn.get("dataKey"), pivotColumnValue);
								}
							}
						}
					} else if (dataObject instanceof Object[]) {
						// Array rows: the key joins the group-by values of every record element,
						// in alias order.
						Object[] dataArray = (Object[]) dataObject;

						StringBuilder dataKeyBuilder = new StringBuilder();
						for (int i = 0; i < dataArray.length; i++) {
							if (dataArray[i] instanceof DravedorRecord) {
								DravedorRecord record = (DravedorRecord) dataArray[i];

								String entityAliasName = (String) queryObject_i.getOutEntityAliasNames().get(i);
								List<QueryGroupByItem> groupByItems = groupBys.get(entityAliasName);
								if (groupByItems != null && !groupByItems.isEmpty()) {
									for (QueryGroupByItem queryGroupByItem : groupByItems) {
										Object value = DravedorRecordHelper.getFieldValue(record, queryGroupByItem.fieldName);
										dataKeyBuilder.append(value).append("@");
									}
								}
							} else if (dataArray[i] != null) {
								// Elements must be DravedorRecord or null; any other type aborts
								// the query.
								throw new ERPException(ERPExceptionType.WARN, "仅支持GongqiRecord");
							}
						}

						if(!dataMaps.containsKey(dataKeyBuilder.toString())) {
							Map<String, Object> dataMap = new HashMap<>();
							for (int i = 0; i < dataArray.length; i++) {
								if (dataArray[i] != null) {
									DravedorRecord record = (DravedorRecord) dataArray[i];
									String entityAliasName = (String) queryObject_i.getOutEntityAliasNames().get(i);

									List<QueryGroupByItem> groupByItems = groupBys.get(entityAliasName);
									if (groupByItems != null && !groupByItems.isEmpty()) {
										for (QueryGroupByItem queryGroupByItem : groupByItems) {
											Object value = DravedorRecordHelper.getFieldValue(record, queryGroupByItem.fieldName);
											// Main-table group values use lower-first field names.
											// Joined-table values use "<main alias
											// lower-first>_Aggregate_JoinField_<alias>_<field>".
											// Example: main "order", joined alias "Cust", field
											// "Name" gives "order_Aggregate_JoinField_Cust_Name".
											if (queryTable.aliasName.equals(entityAliasName)) {
												dataMap.put(StringHelper.lowerFirst(queryGroupByItem.fieldName), value);
											} else {
												dataMap.put(String.format("%s_Aggregate_JoinField_%s_%s", StringHelper.lowerFirst(queryTable.aliasName), entityAliasName, queryGroupByItem.fieldName), value);
											}
										}
									}
								}
							}
							for (Map<String, Object> pivotColumn : pivotColumns) {
								dataMap.put((String) pivotColumn.get("dataKey"), "");
							}
							dataMap.put(StringHelper.lowerFirst("RecId"), DataAreaObjectContainer.getCurrentDataAreaInstance(RecIdManagerForTmp.class).getNextRecId());
							dataMap.put(StringHelper.lowerFirst("RecVersion"), 1L);

							dataMaps.put(dataKeyBuilder.toString(), dataMap);
						}

						// For array rows the pivot label and value are read from the first element
						// only, so the pivot fields must belong to the first output entity.
						Object pivotColumnLabel = DravedorRecordHelper.getFieldValue((DravedorRecord) dataArray[0], mainSource.getPivotColumnName());
						Object pivotColumnValue = DravedorRecordHelper.getFieldValue((DravedorRecord) dataArray[0], mainSource.getPivotAggregateColumnName());
						if (pivotColumnLabel != null) {
							for (Map<String, Object> pivotColumn : pivotColumns) {
								if (pivotColumn.get("columnLabel").equals(pivotColumnLabel.toString())) {
									dataMaps.get(dataKeyBuilder.toString()).put((String) pivotColumn.get("dataKey"), pivotColumnValue);
								}
							}
						}
					}
				}

				// Every group becomes one row. maxCounts equals recordCounts because all groups
				// are returned at once, with no paging.
				result.dataResult = new ArrayList(dataMaps.values());
				result.recordCounts = dataMaps.values().size();
				result.maxCounts = result.recordCounts;

			} else {

				// 获取行列转置的转置值列
				GOT_Table.TableField pivotAggregateColumnRefTableField = mainSourceNode
						.getPivotAggregateColumnRefTableField();
				// Non-Concat path: the pivot value column must exist, and a component value column
				// also needs an array item.
				if (pivotAggregateColumnRefTableField == null) {
					throw new ERPException(ERPExceptionType.WARN, String.format(
							"画面【%s】数据源【%s】为行列转置类型，未设置转置值列或转置值列关联表字段不存在",
							mainSourceNode.getForm().getName(), mainSourceNode.getName()));
				}

				// 获取行列转置的转置值列字段 + 数组值
				String pivotAggregateColumnName = null;
				if (pivotAggregateColumnRefTableField.getDravedorDataType() == DravedorDataType.TypeComponent) {
					GOT_DataTypeComponent.DataTypeArrayItem pivotAggregateColumnRefArrayItem = mainSourceNode
							.getPivotAggregateColumnRefArrayItem();
					if (pivotAggregateColumnRefArrayItem == null) {
						throw new ERPException(ERPExceptionType.WARN,
								String.format("画面【%s】数据源【%s】为行列转置类型，转置值列关联维度项不存在",
										mainSourceNode.getForm().getName(), mainSourceNode.getName()));
					}
					pivotAggregateColumnName = String.format("%s.%s", pivotAggregateColumnRefTableField.getName(),
							pivotAggregateColumnRefArrayItem.getName());

				} else {
					pivotAggregateColumnName = pivotAggregateColumnRefTableField.getName();
				}

				// 检查行列转置值列的聚合方式
				QueryAggregationType pivotAggregateType = null;
				// The pivot aggregate setting maps one-to-one onto Min, Max, Avg, Sum or Concat;
				// Empty, null or any other value is rejected.
				if (mainSourceNode.getPivotAggregateType() == null
						|| mainSourceNode.getPivotAggregateType() == GOT_Property_PivotAggregateType.Empty) {
					throw new ERPException(ERPExceptionType.WARN,
							String.format("画面【%s】数据源【%s】为行列转置类型，未设置转置列值聚合类型",
									mainSourceNode.getForm().getName(), mainSourceNode.getName()));
				} else {
					if (mainSourceNode.getPivotAggregateType() == GOT_Property_PivotAggregateType.Min) {
						pivotAggregateType = QueryAggregationType.Min;
					} else if (mainSourceNode.getPivotAggregateType() == GOT_Property_PivotAggregateType.Max) {
						pivotAggregateType = QueryAggregationType.Max;
					} else if (mainSourceNode.getPivotAggregateType() == GOT_Property_PivotAggregateType.Avg) {
						pivotAggregateType = QueryAggregationType.Avg;
					} else if (mainSourceNode.getPivotAggregateType() == GOT_Property_PivotAggregateType.Sum) {
						pivotAggregateType = QueryAggregationType.Sum;
					} else if (mainSourceNode.getPivotAggregateType() == GOT_Property_PivotAggregateType.Concat) {
						pivotAggregateType = QueryAggregationType.Concat;
					} else {
						throw new ERPException(ERPExceptionType.WARN,
								String.format("画面【%s】数据源【%s】为行列转置类型，不支持的转置列值聚合类型：%s",
										mainSourceNode.getForm().getName(), mainSourceNode.getName(),
										mainSourceNode.getPivotAggregateType().name()));
					}
				}

				// One selected field per column. Example: Sum, source "S", pivot column "Kind",
				// value column "Qty" and column value "A" give Sum(case when S.Kind='A' then S.Qty
				// end), aliased to that column's dataKey.
				for (Map<String, Object> pivotColumnValueItem : pivotColumns) {
					// 聚合类型：Min Max Avg Sum Concat
					QueryField queryField = new QueryField(
							String.format("%s(case when %s.%s='%s' then %s.%s end)", pivotAggregateType.name(),
									pivotDataSource.getName(), pivotColumnName,
									escapeHqlStringLiteral(pivotColumnValueItem.get("columnValue").toString()), pivotDataSource.getName(),
									pivotAggregateColumnName), (String) pivotColumnValueItem.get("dataKey"));
					queryTable.queryFields.add(queryField);
				}

				// 更新
				queryObject_i = QueryBuilder.createQueryHqlObject(queryTable);
				result = executeQueryPage(queryObject_i, dataPaging, startIndex, pageSize, fromFirst, false);
				result.groupAlias = groupAlias;
				result.aliasList = this.aliasList;
			}

			// Clients receive the column list under mainSource.alias, keyed by the value column
			// name, and only when at least one column was found.
			if (pivotColumns.size() > 0) {
				Map<String, Object> formDataSourceDynamicColumns = new HashMap<>();
				formDataSourceDynamicColumns.put(mainSource.getPivotAggregateColumnName(), pivotColumns);
				result.dynamicColumns.put(mainSource.alias, formDataSourceDynamicColumns);
			}
		} else if (mainSource.getFormDataSourceType() == GOT_Property_FormDataSourceType.Temporary) {
			// Temporary sources are read through TemporaryDataManager with the same paging
			// arguments instead of the database path.
			result = ObjectContainer.getInstance(TemporaryDataManager.class)
					.executeQuery(mainSource.getRootDataSourceNode(), queryTable, dataPaging, startIndex, pageSize, fromFirst);
			result.groupAlias = groupAlias;
			result.aliasList = this.aliasList;
		} else {
			// Normal sources use the shared paging routine with no distinct option.
			result = executeQueryPage(queryObject_i, dataPaging, startIndex, pageSize, fromFirst, false);
			result.groupAlias = groupAlias;
			result.aliasList = this.aliasList;
		}

		//转换成map
		if (mainSource.getFormDataSourceType() != GOT_Property_FormDataSourceType.Aggregate
				&& mainSource.getFormDataSourceType() != GOT_Property_FormDataSourceType.Pivot) {

			// When the HQL reports output entity aliases, each record row becomes a map and each
			// array row becomes an array of maps. Otherwise RecordUtil converts the rows using the
			// alias list and the query's field names.
			if (queryObject_i.getOutEntityAliasNames().size() > 0) {
				List<String> outAliasNames = queryObject_i.getOutEntityAliasNames();

				GOTManager gm = ObjectContainer.getInstance(GOTManager.class);
				GOT_Form formNode = gm.getForm(mainSource.formId);
				List dataMapList = new ArrayList<>();
				List<Object> dataResult = (List) result.dataResult;
				for (Object object : dataResult) {
					if (object instanceof DravedorRecord) {
						DravedorRecord record = (DravedorRecord)object;
						Map dataMap = record.castToMap();
						dataMapList.add(dataMap);
					} else if (object instanceof Object[]) {
						Object[] datas = (Object[]) object;
						List dataItems = new ArrayList<>();
						for (int i = 0; i < datas.length; i++) {
							Object dataObject = datas[i];
							if (dataObject instanceof DravedorRecord) {
								DravedorRecord record = (DravedorRecord)dataObject;
								Map dataMap = record.castToMap();

								GOT_Form.FormDataSource formDataSourceNode = formNode
										.getFormDataSourceByName((String) outAliasNames.get(i));
								// For joined sources only, fields not marked fetch are removed
								// from the row map, except the eight record system fields (RecId,
								// RecVersion, and the created and modified by, date and time
								// fields).
								if (formDataSourceNode instanceof GOT_Form.FormDataSourceJoin) {
									// 处理system数据返回问题
									List<GOT_Form.FormDataSource.FormDataSourceField> dataSourceFields = formDataSourceNode
											.getDataSourceFields();
									for (GOT_Form.FormDataSource.FormDataSourceField formDataSourceField : dataSourceFields) {
										if (!formDataSourceField.isFetch() && !"RecId".equals(formDataSourceField.getName())
												&& !"RecVersion".equals(formDataSourceField.getName())
												&& !"CreatedBy".equals(formDataSourceField.getName())
												&& !"CreatedDate".equals(formDataSourceField.getName())
												&& !"CreatedTime".equals(formDataSourceField.getName())
												&& !"ModifiedBy".equals(formDataSourceField.getName())
												&& !"ModifiedDate".equals(formDataSourceField.getName())
												&& !"ModifiedTime".equals(formDataSourceField.getName())) {
											String dataKey=StringHelper.lowerFirst(formDataSourceField.getName());
											// A dotted field removes the entry inside the
											// component map. Example: "Dim.Dept" removes "dept"
											// from the map under "dim", and only if that map
											// exists and holds the key.
											if (dataKey.contains(".")) {
												String dataKeys[]=dataKey.split("\\.");
												Map componentValue = (Map) dataMap.get(dataKeys[0]);
												if (componentValue != null && 
														componentValue.containsKey(StringHelper.lowerFirst(dataKeys[1]))) {
													componentValue.remove(StringHelper.lowerFirst(dataKeys[1]));
												}
											} else {
												dataMap.remove(dataKey);
											}
										}
									}
								}
								dataItems.add(dataMap);
							} else {
								// Array elements that are not records, such as plain property
								// values, are passed through unchanged.
								dataItems.add(dataObject);
							}
						}
						dataMapList.add(dataItems.toArray(new Object[dataItems.size()]));
					} else {
						dataMapList.add(object);
					}
				}
				result.dataResult = dataMapList;
			} else {
				result.dataResult = RecordUtil.convertRecordListToMapList((List<DravedorRecord>) result.dataResult,
						result.aliasList, queryObject_i.names);
			}

		} else {

		
		// Aggregate and Pivot rows are always converted by RecordUtil with the single group alias.
		result.dataResult = RecordUtil.convertRecordListToMapList((List<DravedorRecord>) result.dataResult, result.aliasList, queryObject_i.names);
		}

		// Data methods compute extra columns for each row. Each key is a Method and each value is
		// the object it is called on.
		if(mainSource.dataMethods!=null&&mainSource.dataMethods.size()>0) {
			
			// Outside debug mode, non-Aggregate rows go through RecordUtil conversion again, so
			// the data methods below see the maps it produces.
			if(!FrameworkEnvironment.isDebug()) {
				if (mainSource.getFormDataSourceType() != GOT_Property_FormDataSourceType.Aggregate) {
				// dataResult值为map
				result.dataResult = RecordUtil.convertRecordListToMapList((List<DravedorRecord>) result.dataResult,
						result.aliasList, queryObject_i.names);

				}
			}
			  List<Object> dataList = (List<Object>)result.dataResult;
			  for(Object dataObject:dataList) {
				  try {
				  Map dataMap=null;
				  // With one alias the row itself is the map; with two or more, the first element
				  // of the row array is used, so data methods fill only the first source's values.
				  if(result.aliasList.size() == 1)
				  {
					  dataMap =(Map)dataObject;
				  }else if(result.aliasList.size() >= 2)
				  {
					  dataMap = (Map)((Object[])dataObject)[0];
				  }
				  for (Map.Entry dataMethodEntry: mainSource.dataMethods.entrySet()) {
					  Method dataMethod = (Method) dataMethodEntry.getKey();
							
					String dataKey=null;
					// The column key is the method name after its first 11 characters. If that
					// remainder is Amount_Tax$Rate, the part before $ has "_" turned into "." and
					// the part after is appended, giving Amount.Tax.Rate. Without $, the remainder
					// is lower-firsted, so Total becomes total.
					if (dataMethod.getName().contains("$")) {
						dataKey=String.format("%s.%s", dataMethod.getName().substring(11,dataMethod.getName().indexOf("$")).replace("_", "."),dataMethod.getName().substring(dataMethod.getName().indexOf("$")+1));
					} else {
						dataKey=StringHelper.lowerFirst(dataMethod.getName().substring(11));
					}
					
					// Non-Aggregate rows (Pivot included) are cast back to the table's record
					// class, and a method is called only if it takes exactly one DravedorRecord.
					// Aggregate rows call only methods that take exactly one Map. Either way the
					// returned value is stored under the derived key.
					if (mainSource.getFormDataSourceType() != GOT_Property_FormDataSourceType.Aggregate) {
						DravedorRecord record = DravedorRecordHelper.castRecordWithoutDoFieldFormat(dataMap,mainSource.getTableClass());

						if(dataMethod.getParameterCount()==1 && dataMethod.getParameterTypes()[0]==DravedorRecord.class) {
							Object dataValue=dataMethod.invoke(dataMethodEntry.getValue(), record);
							dataMap.put(dataKey, dataValue);
						}
					}else {
						if(dataMethod.getParameterCount()==1 && dataMethod.getParameterTypes()[0]==Map.class) {
							dataMap.put(dataKey, dataMethod.invoke(dataMethodEntry.getValue(),dataMap));
						}
					}
				}
				  } catch (Exception e) {
				  // Any failure stops the whole query. An ERPException passes through as is; other
				  // exceptions, including reflection wrappers, are wrapped.
				  if(e instanceof ERPException) {
					  throw (ERPException)e; 
				  }else {
					  throw new ERPException(e);
				  }
				 }
			  }
		  }
		
		}
		

		// The main source's after-hook result becomes the result's command list. Plugin
		// after-hooks follow under the same layer and override rules as the before-hooks.
		result.commandResult = mainSource.afterExecuteQuery(arg, (List<Object>) result.dataResult);

		if ("app".equals(mainSource.getRootDataSourceNode().getCreatedLayer())) {

			boolean overrideMethod = false;

			try {
				if ("ext".equals(mainSource.getRootDataSourceNode().getForm().getModifiedLayer())) {

					Method afterExecuteQueryMethod = ClassUtils.getProxyActualClass(mainSource.getClass()).getDeclaredMethod("afterExecuteQuery",
							CommandArg.class, List.class);
					if (afterExecuteQueryMethod != null) {
						overrideMethod = true;
					}
				}
			} catch (NoSuchMethodException e) {
			} catch (SecurityException e) {
			}

			if (!overrideMethod) {
				// 如果未改写，获取插件方法集，检查
				for(Map.Entry<?, ? extends FormDataSource> entry : mainSource.getSolutionPluginFormDataSources().entrySet()) {
					Method afterRecordMethod = null;
					try {
						// As before, the method is looked up only among the plugin's own declared
						// methods, so a plugin that does not declare afterExecuteQuery is skipped.
						afterRecordMethod = ClassUtils.getProxyActualClass(entry.getValue().getClass()).getDeclaredMethod("afterExecuteQuery", CommandArg.class, List.class);
					} catch (NoSuchMethodException e) {
					} catch (SecurityException e) {
					}
					if (afterRecordMethod != null && afterRecordMethod.getDeclaringClass() != FormDataSource.class) {
						try {
							afterRecordMethod.setAccessible(true);
							CommandResult proxyResult = (CommandResult) afterRecordMethod.invoke(entry.getValue(), arg, (List<Object>) result.dataResult);
							// A plugin's tasks are appended after the main source's tasks; a null
							// plugin result adds nothing.
							if (proxyResult != null) {
								result.commandResult.getTasks().addAll(proxyResult.getTasks());
							}
						} catch (IllegalAccessException e) {
							throw new ERPException(ERPExceptionType.ERROR, String.format("执行插件方法错误：%s.%s", entry.getValue().getClass().getName(), "afterExecuteQuery"), e);
						} catch (IllegalArgumentException e) {
							throw new ERPException(ERPExceptionType.ERROR, String.format("执行插件方法错误：%s.%s", entry.getValue().getClass().getName(), "afterExecuteQuery"), e);
						} catch (InvocationTargetException e) {
							if (e.getTargetException() instanceof ERPException) {
								throw (ERPException) e.getTargetException();
							}
							throw new ERPException(e.getTargetException());
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * 分页执行查询
	 *
	 * @param queryObject
	 * @param dataPaging
	 * @param startIndex
	 * @param pageSize
	 * @param fromFirst
	 * @param isDistinct
	 * @return
	 */
	private FormDataSourceGroupResult executeQueryPage(QueryHqlObject queryObject,
			boolean dataPaging, int startIndex, int pageSize, boolean fromFirst, boolean isDistinct) {
		// Uses the root node's countTotalRecords setting to decide whether a separate count query
		// runs.
		FormDataSourceGroupResult dataResult=new FormDataSourceGroupResult();
		GOT_Form.FormDataSourceRoot dataSourceNode = this.mainSource.getRootDataSourceNode();
		// The shared static routine fills dataResult in place.
		executeQueryPage(dataResult, dataSourceNode.isCountTotalRecords(), queryObject, dataPaging, startIndex, pageSize, fromFirst, isDistinct);
		return dataResult;
	}

	/**
	 * 分页执行查询，结果写入dataResult（供无数据源组的查询如lookup复用）
	 *
	 * @param dataResult
	 * @param countTotalRecords
	 * @param queryObject
	 * @param dataPaging
	 * @param startIndex
	 * @param pageSize
	 * @param fromFirst
	 * @param isDistinct
	 */
	static void executeQueryPage(FormDataSourceGroupResult dataResult, boolean countTotalRecords, QueryHqlObject queryObject,
			boolean dataPaging, int startIndex, int pageSize, boolean fromFirst, boolean isDistinct) {

		// The count query applies only when paging. When counting is off, maxCounts is left
		// untouched and counts stays 0.
		if (dataPaging) {
			int counts = 0;
			if (countTotalRecords) {

				String hql = queryObject.hql;
				// Everything from the first "from" onward (case-insensitive) is kept and prefixed
				// with a count, and a trailing " order by" clause is dropped. Example: "select a
				// from T a where a.x=1 order by a.RecId" becomes "SELECT COUNT(*) from T a where
				// a.x=1".
				String totalHql = hql.substring(hql.toLowerCase().indexOf("from"), hql.length());
				totalHql = "SELECT COUNT(*) " + totalHql;

				try {
					if (totalHql.toLowerCase().indexOf(" order by ") != -1) {
						totalHql = totalHql.substring(0, totalHql.toLowerCase().lastIndexOf(" order by "));
					}
					// Every value the count query returns is added to counts.
					List<Object> recordCounts = DAOHelper.getPropertiesList(totalHql, queryObject.params);
					for (Object recordCount : recordCounts) {
						counts += (long) recordCount;
					}
				} catch (Exception e) {
					// A count failure is only logged at debug level; counts keeps what was summed
					// so far, 0 if the query itself failed, and the page query still runs.
					Logger.getLogger(FormDataSourceGroup.class).debug("获取数据总行数错误：" + totalHql, e);
				}
				dataResult.maxCounts = counts;
			}
			// The sentinel start index asks for the last page. Example: 95 counted rows and page
			// size 20 give start 75. Without counting, counts is 0 and the start becomes 0.
			if (startIndex == -999999) {// 如果勾选获取末尾数据，设置第1P开始索引
				startIndex = counts - pageSize;
				if (startIndex < 0) {
					startIndex = 0;
				}
				fromFirst = true;
			}
		}

		// Without paging, a row at offset getMaxListSize() means more rows than allowed and fails.
		// Otherwise one page of getMaxListSize() rows is read from the given start index.
		if (!dataPaging) {
			List<Object> tmp = DataAreaObjectContainer.getCurrentDataAreaInstance(DAO.class).getList(queryObject.hql, queryObject.params, DAOHelper.getMaxListSize(), 1);
			boolean dataOverflow = tmp != null && tmp.size() == 1;
			if (dataOverflow) {// 查询数据量超过管理员设置的数据上限，请与管理员联系
				throw new ERPException(ERPExceptionType.WARN, String.format("查询数据量超过管理员设置的数据上限%s条，请与管理员联系", DAOHelper.getMaxListSize()));
			}
			pageSize = DAOHelper.getMaxListSize();
		}

		List<Object> dataList=null;
		// Properties queries return one alias map per row. Keys holding "$" are renamed with ".",
		// so "dim$dept" becomes "dim.dept".
		if (queryObject.queryType == QueryType.Properties) {
			dataList = (List) DAOHelper.getPropertiesListAliasMap(queryObject.hql, queryObject.params, startIndex,
					pageSize);

			for (Object dataObject : dataList) {
				if (dataObject instanceof Map) {
					Map dataMap = (Map) dataObject;
					// The keys are copied to an array first so entries can be removed and re-added
					// without iterating the live key set.
					String[] keys = (String[]) dataMap.keySet().toArray(new String[dataMap.size()]);
					for (String key : keys) {
						if (key.contains("$")) {
							dataMap.put(key.replace("$", "."), dataMap.remove(key));
						}
					}
				}
			}
			
		} else {
			dataList = DataAreaObjectContainer.getCurrentDataAreaInstance(DAO.class)
					.getList(queryObject.hql, queryObject.params, startIndex,
					pageSize);
		}
		dataResult.dataResult=dataList;
		// recordCounts is the size of this page, not the total row count.
		dataResult.recordCounts=dataList.size();
		
		// Without paging, the page is the whole result, so its size is also the maximum count.
		if (!dataPaging) {
			dataResult.maxCounts = dataResult.recordCounts;
		}
	}

	/**
	 *
	 * @param listResult
	 * @param groupAlias
	 * @return
	 */
	private ArrayList<String> buildAliasList(List<Object> listResult, String groupAlias) {
		ArrayList<String> list = new ArrayList<String>();

		// Only the first element is inspected. A null or empty list gives an empty list, not null,
		// and elements of any other type add nothing.
		if (listResult != null && listResult.size() > 0) {

			Object obj = listResult.get(0);

			// A record, or a map holding "recId", is one source's row and maps to the group alias
			// alone.
			if (obj instanceof DravedorRecord) {
				list.add(groupAlias);
			} else if (obj instanceof Map) {
				Map mapObj = (Map) obj;
				// A map without "recId" is taken to be keyed by alias, one entry per source in a
				// multi-source row, so its keys become the alias list in the map's iteration
				// order.
				if (mapObj.containsKey("recId")) {
					list.add(groupAlias);
				} else {
					Iterator itObj = mapObj.keySet().iterator();
					while (itObj.hasNext()) {
						list.add((String) itObj.next());
					}
				}
			}
		}
		return list;
	}

	/**
	 * 检查 queryTable 是否以聚合类型 输出 RecId、RecVersion
	 *
	 * @param queryTable
	 */
	private void ensureRecFieldAggregations(QueryTable queryTable) {
		// 如果为聚合类型，强制输出 RecId - Max 、 RecVersion - Const = 1
		QueryAggregationItem recIdAggregationItem = null, recVersionAggregationItem = null;
		// Existing items are matched by alias ("recId", "recVersion"), so an aggregation the
		// caller already set for these names is kept as is.
		for (QueryAggregationItem aggregationItem : queryTable.queryAggregation) {
			if (StringHelper.lowerFirst("RecId").equals(aggregationItem.aliasName)) {
				recIdAggregationItem = aggregationItem;
			} else if (StringHelper.lowerFirst("RecVersion").equals(aggregationItem.aliasName)) {
				recVersionAggregationItem = aggregationItem;
			}
		}
		// Missing items are added: RecId as the group's Max, RecVersion as the constant 1.
		if (recIdAggregationItem == null) {
			recIdAggregationItem = queryTable.createAggregationItem(QueryAggregationType.Max, "RecId");
			recIdAggregationItem.aliasName = StringHelper.lowerFirst("RecId");
		}
		if (recVersionAggregationItem == null) {
			recVersionAggregationItem = queryTable.createAggregationItem(QueryAggregationType.Const, "RecVersion");
			recVersionAggregationItem.constValue = 1L;
			recVersionAggregationItem.aliasName = StringHelper.lowerFirst("RecVersion");
		}
	}

	

	/**
	 * 命令任务中含有指定指令时，关闭自动保存记录
	 *
	 * @param result
	 */
	private void disableAutoSaveOnTasks(FormDataSourceGroupResult result) {

		// A null result, null commandResult or null task list leaves autoSaveRecord as it was.
		if (result == null) {
			return;
		}

		CommandResult cr = result.commandResult;

		if (cr != null && cr.getTasks() != null) {
			// The first task whose command is on this list turns off auto-save and ends the scan;
			// tasks with other commands have no effect.
			for (CommandTask task : cr.getTasks()) {
				if (task.getCmd().equals("alert")
						|| task.getCmd().equals("fadeInfo")
						|| task.getCmd().equals("openForm")
						|| task.getCmd().equals("closeForm")
						|| task.getCmd().equals("doCloseForm")
						|| task.getCmd().equals("recordSave")
						|| task.getCmd().equals("recordDelete")
						|| task.getCmd().equals("recordNew")
						|| task.getCmd().equals("recordRestore")
						|| task.getCmd().equals("executeQuery")
						|| task.getCmd().equals("fetchAll")
						|| task.getCmd().equals("restoreParent") || task.getCmd().equals("openURL")
						|| task.getCmd().equals("openResource") || task.getCmd().equals("formCmd")
						|| task.getCmd().equals("js") || task.getCmd().equals("npapi")
						|| task.getCmd().equals("showDialog") || task.getCmd().equals("tmpRecordAdd")
						|| task.getCmd().equals("tmpRecordClear") || task.getCmd().equals("tmpRecordDelete")
						|| task.getCmd().equals("updateQuery") || task.getCmd().equals("showImage")
						|| task.getCmd().equals("fileUpload") || task.getCmd().equals("fileDownload")
						|| task.getCmd().equals("focusIn") || task.getCmd().equals("switchToTabPage")
						|| task.getCmd().equals("parentCmdResult")
						|| task.getCmd().equals("clientRecordRemove")
						|| task.getCmd().equals("showClipboard") || task.getCmd().equals("locateRecord")
						|| task.getCmd().equals("buttonOk")) {
					result.autoSaveRecord = false;
					break;
				}
			}
		}
	}

	/**
	 * 字段修改
	 *
	 * @param editorName
	 * @param fieldName
	 * @param oldValue
	 * @param newValue
	 * @param commandArg
	 * @param arg
	 * @return
	 */
	public final FormDataSourceGroupResult doFieldModified(String editorName, String fieldName, Object oldValue, Object newValue, CommandArg commandArg, FormDataSourceGroupArg arg) {

		FormDataSourceGroupResult result = new FormDataSourceGroupResult();
		result.groupAlias = arg.groupAlias;

		// Field modification works on exactly one record; any other count is rejected before the
		// source is called.
		if (arg.recordCounts == 1) { // fieldModified只发生在一行数据中，如果不是1行则报错
			Map<String, Object> map = (Map<String, Object>) arg.arg;

			List<Object> listResult = new ArrayList<Object>();

			for (Object recordMap : map.values()) {
				Object _result = mainSource.doFieldModified(commandArg, editorName, fieldName, oldValue, newValue, recordMap, result.commandResult);
				listResult.add(_result);
			}

			// Auto-save is checked only after every record's modification handler has added its
			// tasks to result.commandResult.
			disableAutoSaveOnTasks(result);

			result.dataResult = listResult;
			if (result.dataResult == null) {
				result.aliasList = null;
			} else {
				result.aliasList = buildAliasList(listResult, result.groupAlias);
			}

			result.recordCounts = 1;
		} else {
			throw new ERPException(ERPExceptionType.WARN, "当执行fieldModified时，recordCounts必须为1");
		}

		return result;
	}

	/**
	 * 检索（数据源为主体，如果要更明确应该使用FormIndex）
	 *
	 * @param arg
	 * @param fieldName
	 * @param filterFieldName
	 * @param baseFilter
	 * @param baseRecord
	 * @param queryObject
	 * @param dataPaging
	 * @param startIndex
	 * @param pageSize
	 * @param fromFirst
	 * @return
	 */
	public final FormDataSourceGroupResult doLookup(
			CommandArg arg,
			String fieldName,
			String filterFieldName,
			String baseFilter,
			Object baseRecord,
			Object queryObject,
			boolean dataPaging, int startIndex, int pageSize,
			boolean fromFirst) {
		// Passes the lookup straight to the main source; baseRecord must be a Map<String, Object>,
		// or the cast fails.
		return mainSource.doLookup(arg, fieldName, filterFieldName, baseFilter, (Map<String, Object>) baseRecord, queryObject, dataPaging, startIndex, pageSize, fromFirst);
	}

	public final FormDataSourceGroupResult doLookupRefresh(
			CommandArg arg
			, String baseTableName
			, DravedorRecord baseRecord
			, String filterFieldName
			, String baseFilter
			, QueryTable queryTable
			, String fieldName
			, boolean dataPaging
			, int pageSize) {

		// Like doLookup, this goes straight to the main source without using the group's query
		// tree.
		return mainSource.doLookupRefresh(arg, baseTableName, baseRecord, filterFieldName, baseFilter, queryTable, fieldName, dataPaging, pageSize);
	}
}
