/*
 * Builds an in-memory tree that describes a query: a table with its fields, its where, group-by,
 * order-by, aggregation and relation items, and the child tables joined beneath it. Find methods
 * scan a list and return the first match; create methods stamp the item with this table's tableId
 * and append it; the findOrCreate methods combine the two. Where items take the AND/OR and left
 * bracket set by the addWhereItem_ calls made before them, and a right bracket goes on the last
 * item already added. Children point to their parent through QueryParentProperty, which
 * findRelationParent resolves against a root tree, and copy() rebuilds the whole tree.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.datatype.DravedorComponent;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.ReflectionUtils;

public class QueryTable implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * joinQueryTable sets these from the GOT_Table it looks up; tableId is stamped on every item
	 * this class creates, and matchParentInTree compares it.
	 */
	public String tableId;
	public String tableName;
	//别名，默认自动生成
	public String aliasName;

	//查询字段
	public List<QueryField> queryFields=new ArrayList<QueryField>();

	//查询条件
	public ArrayList<QueryWhereItem> queryWhere=new ArrayList<QueryWhereItem>();
	public ArrayList<QueryGroupByItem> queryGroupBy=new ArrayList<QueryGroupByItem>();
	public ArrayList<QueryOrderByItem> queryOrderBy=new ArrayList<QueryOrderByItem>();
		
	//聚合函数
	public ArrayList<QueryAggregationItem> queryAggregation=new ArrayList<QueryAggregationItem>();
	
	//关联的查询表
	public ArrayList<QueryTable> queryJoins=new ArrayList<QueryTable>();
	//拓展关联
	public ArrayList<QueryRelationItem> queryRelations=new ArrayList<QueryRelationItem>();
	//关联类型
	public QueryRelationJoinMode relationJoinMode;
	
	//关联属性，1对N，N对1
	public QueryRelation1N relation1N;

	//下一个条件项使用的连接符与左括号
	private QueryWhereAndOr pendingAndOr=QueryWhereAndOr.And;
	/**
	 * createWhereItem takes both values and then resets them to And and None, so each connector or
	 * bracket applies to one item only; copies start again from And and None.
	 */
	private QueryWhereLeftBracket pendingLeftBracket=QueryWhereLeftBracket.None;
	
	//True,输出
	//False,不输出
	public boolean output;
	//临时表标记
	public boolean isTempTable;
	/**
	 * joinQueryTable sets this to Open, and the copy methods carry it over unchanged.
	 */
	public QueryTableStatus status;
	
	//与父亲的关系
	public QueryParentProperty parentProperty;

	
	//查找或创建一个queryWhereItem
	public QueryWhereItem findOrCreateWhereItem(String fieldName, QueryWhereStatus queryWhereStatus,String userConditionTag) {
		// The status and tag must be non-null, because the lookup calls equals on them.
		QueryWhereItem wiItem=this.findWhereItem(fieldName, queryWhereStatus,userConditionTag);
		if(wiItem!=null) {
			return wiItem;
		}else {
			return this.createWhereItem(fieldName, queryWhereStatus,userConditionTag);
		}
	}

	//查找或创建一个queryWhereItem
	public QueryWhereItem findOrCreateWhereItem(String fieldName, QueryWhereStatus queryWhereStatus) {
		QueryWhereItem wiItem=this.findWhereItem(fieldName, queryWhereStatus);
		if(wiItem!=null) {
			return wiItem;
		}else {
			return this.createWhereItem(fieldName, queryWhereStatus);
		}
	}

	//查找或创建一个queryWhereItem
	public QueryWhereItem findOrCreateWhereItem(String fieldName) {
		// Matches the first item with this field name whatever its status or tag, so it can return
		// an item made by a tagged or non-Open overload.
		QueryWhereItem wiItem=this.findWhereItem(fieldName);
		if(wiItem!=null) {
			return wiItem;
		}else {
			return this.createWhereItem(fieldName);
		}
	}
	
	//查找或创建一个queryWhereItem
	public QueryWhereItem findOrCreateWhereItem(String fieldName,String userConditionTag) {
		QueryWhereItem wiItem=this.findWhereItem(fieldName,userConditionTag);
		if(wiItem!=null) {
			return wiItem;
		}else {
			return this.createWhereItem(fieldName,userConditionTag);
		}
	}
	
	//复合类型的where会拆分成为多个QueryWhereItem
	public void findOrCreateWhereItem(GOT_Table.TableFieldComponent tableField,DravedorComponent value) {
		// A null status makes every split item be found by field name alone and created as Open.
		findOrCreateWhereItem(tableField, value, null);
	}

	//复合类型的where会拆分成为多个QueryWhereItem
	public void findOrCreateWhereItem(GOT_Table.TableFieldComponent tableField,DravedorComponent value,QueryWhereStatus queryWhereStatus) {
		Objects.requireNonNull(tableField, "字段不允许为空");
		Objects.requireNonNull(value, "条件值不允许为空");
		
		// The value object's class must map to the same entity that the field extends; otherwise
		// nothing is added and an ERPException is thrown.
		String entityId=GOTHelper.getEntityId(value.getClass());
		GOT_Entity extendsEntity=tableField.getExtendsEntity();
		
		if(!extendsEntity.getId().equals(entityId)) {
			throw new ERPException(ERPExceptionType.ERROR,String.format("字段继承的维度DataType【%s】与值对象类【%s】不匹配", extendsEntity.getName(),value.getClass()));
		}
		
		List<GOT_DataTypeComponent.DataTypeArrayItem> arrayItems=tableField.getDataTypeArrayItems();
		// Each array item of the field's data type becomes its own condition named field_item,
		// whose value is read through a getter named "get" plus the item name. For example, a
		// field Org with items Company and Dept yields Org_Company from getCompany() and Org_Dept
		// from getDept().
		for(GOT_DataTypeComponent.DataTypeArrayItem arrayItem:arrayItems) {
			try {
				Method getMethod=ReflectionUtils.findMethod(value.getClass(), "get"+arrayItem.getName());
				if(getMethod==null) {
					throw new NoSuchMethodException(String.format("维度类【%s】不存在维度项【%s】对应get方法", value.getClass(),arrayItem.getName()));
				}
				Object itemValue=getMethod.invoke(value);
				QueryWhereItem whereItem=null;
				if(queryWhereStatus!=null) {
					whereItem=this.findOrCreateWhereItem(String.format("%s_%s", tableField.getName(),arrayItem.getName()), queryWhereStatus);
				}else {
					whereItem=this.findOrCreateWhereItem(String.format("%s_%s", tableField.getName(),arrayItem.getName()));
				}
				whereItem.setValue(itemValue);
			} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				throw new ERPException(ERPExceptionType.ERROR,String.format("DataType【%s】维度对象不存在维度项【%s】对应的get方法", tableField.getExtendsEntity().getName(),arrayItem.getName()));
			}
			
		}
	}
	
	public QueryGroupByItem findOrCreateGroupByItem(String fieldName) {
		QueryGroupByItem gbItem=this.findGroupByItem(fieldName);
		if(gbItem!=null) {
			return gbItem;
		}else {
			return this.createGroupByItem(fieldName);
		}
	}
	
	public QueryAggregationItem findOrCreateAggregationItem(QueryAggregationType aggregationType,String fieldName) {
		QueryAggregationItem aiItem=this.findAggregationItem(aggregationType, fieldName);
		if(aiItem!=null) {
			return aiItem;
		}else {
			return this.createAggregationItem(aggregationType, fieldName);
		}
	}
	
	public QueryWhereItem findWhereItem(String fieldName,QueryWhereStatus queryWhereStatus) {
		if(this.queryWhere==null) {
			return null;
		}
		
		for (QueryWhereItem item : this.queryWhere) {
			if(fieldName.equals(item.fieldName) && queryWhereStatus.equals(item.status)) {
				return item;
			}
		}
		
		return null;
	}
	
	public QueryWhereItem findWhereItem(String fieldName,QueryWhereStatus queryWhereStatus,String userConditionTag) {
		if(this.queryWhere==null) {
			return null;
		}
		
		for (QueryWhereItem item : this.queryWhere) {
			if(fieldName.equals(item.fieldName) && queryWhereStatus.equals(item.status) && userConditionTag.equals(item.tag)) {
				return item;
			}
		}
		
		return null;
	}
	
	
	public QueryWhereItem findWhereItem(String fieldName) {
		if(this.queryWhere==null) {
			return null;
		}

		for (QueryWhereItem item : this.queryWhere) {
			if(fieldName.equals(item.fieldName)) {
				return item;
			}
		}
		
		return null;
	}
	
	public QueryWhereItem findWhereItem(String fieldName,String userConditionTag) {
		if(this.queryWhere==null) {
			return null;
		}

		for (QueryWhereItem item : this.queryWhere) {
			if(fieldName.equals(item.fieldName) && userConditionTag.equals(item.tag)) {
				return item;
			}
		}
		
		return null;
	}
	
	
	public QueryGroupByItem findGroupByItem(String fieldName) {
		if(this.queryGroupBy==null) {
			return null;
		}

		for (QueryGroupByItem item : this.queryGroupBy) {
			if(fieldName.equals(item.fieldName)) {
				return item;
			}
		}
		
		return null;
	}
	
	
	public QueryAggregationItem findAggregationItem(QueryAggregationType aggregationType,String fieldName) {
		if(this.queryAggregation==null) {
			return null;
		}

		for (QueryAggregationItem item : this.queryAggregation) {
			// aggregationType is an enum compared by identity, so the same field can hold one item
			// per aggregation type.
			if(fieldName.equals(item.fieldName) && aggregationType==item.aggregationType) {
				return item;
			}
		}
		
		return null;
	}
	

	public QueryTable joinQueryTable(String tableName, QueryRelation1N relation1N,QueryRelationJoinMode queryJoinMode) {
		// The table definition is resolved by name through the GOTManager held in ObjectContainer,
		// and the child records its id and canonical name.
		GOTManager gm=ObjectContainer.getInstance(GOTManager.class);
		GOT_Table tableEntity=gm.getEntityByName(GOT_Table.class, tableName);
		QueryTable qt=new QueryTable();
		qt.tableId=tableEntity.getId();
		qt.tableName=tableEntity.getName();
		//别名自动生成
		qt.aliasName=generateAliasName();
		// A joined table starts out hidden from the output and Open, and is returned so the caller
		// can add its fields and conditions.
		qt.output=false;
		// The back reference is what findRelationParent and createRelationItem later read.
		qt.parentProperty=new QueryParentProperty(this);
		
		qt.relation1N=relation1N;
		qt.relationJoinMode=queryJoinMode;
		qt.status=QueryTableStatus.Open;
		
		this.queryJoins.add(qt);
		return qt;
	}
	
	//按别名查找 Inner Join 的表
	public QueryTable findInnerJoinedQueryTable(String aliasName) {
		// A blank alias never matches, and only direct children are searched, not deeper joins.
		if(StringUtils.isBlank(aliasName)) {
			return null;
		}else {
			if(this.queryJoins==null) {
				return null;
			}else {
				for(QueryTable qt:this.queryJoins) {
					if(qt.relationJoinMode==QueryRelationJoinMode.InnerJoin && aliasName.equals(qt.aliasName)) {
						return qt;
					}
				}
				return null;
			}
		}
	}
	
	//按别名查找 Left Join 的表
	public QueryTable findLeftJoinedQueryTable(String aliasName) {
		if(StringUtils.isBlank(aliasName)) {
			return null;
		}else {
			if(this.queryJoins==null) {
				return null;
			}else {
				for(QueryTable qt:this.queryJoins) {
					if(qt.relationJoinMode==QueryRelationJoinMode.LeftJoin && aliasName.equals(qt.aliasName)) {
						return qt;
					}
				}
				return null;
			}
		}
	}
	
	
	//查找拓展关联的Parent
	public QueryTable findRelationParent(QueryTable rootQueryTable) {
		// A table with no parent, such as a root or a table returned by copy(), yields null
		// without walking the tree.
		if(this.parentProperty==null) {
			return null;
		}else {
			return matchParentInTree(rootQueryTable);
		}
	}
	
	//在树中递归查找父表，先匹配当前节点，再逐个查找子节点
	private QueryTable matchParentInTree(QueryTable qt) {
		// A node is the parent only when tableId, tableName and aliasName all match; the random
		// alias tells apart two joins of the same table.
		if(this.parentProperty.tableId.equals(qt.tableId) && this.parentProperty.tableName.equals(qt.tableName) && this.parentProperty.aliasName.equals(qt.aliasName)) {
			return qt;
		}else {
			if(qt.queryJoins==null) {
				return null;
			}else {
				QueryTable re=null;
				
				// Depth-first and pre-order: each child subtree is searched fully before the next
				// child, and the first match wins.
				for(QueryTable child:qt.queryJoins) {
					re=matchParentInTree(child);
					if(re!=null) {
						return re;
					}
				}
				return null;
			}
		}
	}
	
	private String generateAliasName () {
		// A random UUID with its dashes turned into underscores, so the result contains only
		// letters, digits and underscores; 36 UUID characters plus "t_" give 38.
		return "t_"+ UUID.randomUUID().toString().replace('-', '_');
	}
	
	public QueryGroupByItem createGroupByItem(String fieldName) {
		
		if(this.queryGroupBy==null) {
			this.queryGroupBy=new ArrayList<QueryGroupByItem>();
		}
		
		QueryGroupByItem item=new QueryGroupByItem();
		item.tableId=this.tableId;
		item.fieldName=fieldName;
		// Only the first two dot-separated parts are used: "Customer.Name" gives
		// lowerFirst("Customer") + "$" + lowerFirst("Name"), and a third part would be dropped.
		if(fieldName.indexOf(".")!=-1) {
			String[] componentFieldNames=fieldName.split("[.]");
			item.aliasName=StringHelper.lowerFirst(componentFieldNames[0])+"$"+StringHelper.lowerFirst(componentFieldNames[1]);
		}else {
			item.aliasName=StringHelper.lowerFirst(fieldName);
		}
		
		item.init();
		this.queryGroupBy.add(item);
		
		return item;
	}
	
	public QueryAggregationItem createAggregationItem(QueryAggregationType aggregationType,String fieldName) {
		

		if(this.queryAggregation==null) {
			this.queryAggregation=new ArrayList<QueryAggregationItem>();
		}
		
		QueryAggregationItem item=new QueryAggregationItem();
		item.tableId=this.tableId;
		item.fieldName=fieldName;
		// For table alias t_a, type Sum and field "Order.Amount", the alias is lowerFirst("t_a") +
		// "_Aggregate_Sum_Order_Amount", so different aggregates of one field never collide.
		item.aliasName=String.format("%s_Aggregate_%s_%s", StringHelper.lowerFirst(this.aliasName),aggregationType.name(),fieldName.replace(".", "_"));
		item.aggregationType=aggregationType; 
		
		item.init();
		this.queryAggregation.add(item);
		
		return item;
	}
	
	public QueryWhereItem createWhereItem(String fieldName,QueryWhereStatus queryWhereStatus)
	{
		if(this.queryWhere==null) {
			this.queryWhere=new ArrayList<QueryWhereItem>();
		}
		
		QueryWhereItem whereItem=new QueryWhereItem();
		
		whereItem.tableId=this.tableId;
		whereItem.fieldName=fieldName;
		
		// These assignments follow init(), so init() cannot overwrite them; the value and tag
		// start empty.
		whereItem.init();
		whereItem.setValue("");
		whereItem.tag="";
		whereItem.status=queryWhereStatus;

		// The pending connector and left bracket set before this call are taken here, then reset.
		whereItem.andOr=pendingAndOr;
		pendingAndOr=QueryWhereAndOr.And;
		
		whereItem.leftBracket=pendingLeftBracket;
		pendingLeftBracket=QueryWhereLeftBracket.None;
		
		// A closing bracket is added afterwards through addWhereItem_RightBracket.
		whereItem.rightBracket=QueryWhereRightBracket.None;
		
		this.queryWhere.add(whereItem);
		
		return whereItem;
	}
	
	//添加关联关系的AND
	public void addWhereItem_And() {
		pendingAndOr=QueryWhereAndOr.And;
	}

	//添加关联关系的OR
	public void addWhereItem_Or() {
		pendingAndOr=QueryWhereAndOr.Or;
	}
	
	//添加关联关系的LeftBracket:(
	public void addWhereItem_LeftBracket() {
		// A null value starts at Bracket1; otherwise each call moves one step along next(), and
		// createWhereItem takes the result.
		if(pendingLeftBracket==null) {
			pendingLeftBracket=QueryWhereLeftBracket.Bracket1;
		}else {
			pendingLeftBracket=pendingLeftBracket.next();
		}
	}

	//给最后一个条件项添加右括号
	public void addWhereItem_RightBracket() {
		// An empty list is a no-op, so call this only after the item that closes the group has
		// been created.
		if(this.queryWhere==null || this.queryWhere.size()==0) {
			return;
		}else {
			QueryWhereItem queryWhereItem=this.queryWhere.get(this.queryWhere.size()-1);
			if(queryWhereItem.rightBracket==null) {
				queryWhereItem.rightBracket=QueryWhereRightBracket.Bracket1;
			}else {
				queryWhereItem.rightBracket=queryWhereItem.rightBracket.next();
			}				
		}
	}

	public QueryWhereItem createWhereItem(String fieldName)
	{
		// A new item with no tag is Open, and takes the pending connector and bracket like every
		// other overload.
		return this.createWhereItem(fieldName, QueryWhereStatus.Open);
	}
	
	public QueryWhereItem createWhereItem(String fieldName,String userConditionTag)
	{
		// The tag is set after the base create, so the empty tag assigned there is replaced.
		QueryWhereItem qwi=createWhereItem(fieldName, QueryWhereStatus.Open);
		qwi.tag=userConditionTag;
		return qwi;
	}
	
	public QueryWhereItem createWhereItem(String fieldName,QueryWhereStatus queryWhereStatus,String userConditionTag)
	{
		QueryWhereItem qwi=createWhereItem(fieldName, queryWhereStatus);
		qwi.tag=userConditionTag;
		return qwi;
	}
	
	public void removeWhereItem(QueryWhereItem whereItem)
	{
		if(whereItem==null) {
			return;
		}
		
		// Removal relies on QueryWhereItem equality and drops only the first matching element.
		queryWhere.remove(whereItem);
	}
	
	public void removeWhereItems()
	{
			
		// Unlike the create methods, which rebuild a null list, the clear methods expect their
		// list to exist.
		queryWhere.clear();
	}
	
	public void removeGroupByItem(QueryGroupByItem groupByItem)
	{
		if(groupByItem==null) {
			return;
		}
		
		queryGroupBy.remove(groupByItem);
	}
	
	public void removeGroupByItems()
	{
			
		queryGroupBy.clear();
	}
	
	public void removeOrderByItem(QueryOrderByItem orderByItem)
	{
		if(orderByItem==null) {
			return;
		}
		
		queryOrderBy.remove(orderByItem);
	}
	
	public void removeOrderByItems()
	{
			
		queryOrderBy.clear();
	}
	
	public void removeQueryAggregations()
	{
		
		queryAggregation.clear();
	}
	
	public QueryOrderByItem findOrCreateOrderByItem(String fieldName) {
		QueryOrderByItem orderByItem=this.findOrderByItem(fieldName);
		if(orderByItem!=null) {
			return orderByItem;
		}else {
			return this.createOrderByItem(fieldName);
		}
	}
	
	
	public QueryOrderByItem findOrderByItem(String fieldName) {
		if(this.queryOrderBy==null) {
			return null;
		}
		
		for (QueryOrderByItem item : this.queryOrderBy) {
			if(fieldName.equals(item.fieldName)) {
				return item;
			}
		}
		
		return null;
	}
	

	public QueryOrderByItem createOrderByItem(String fieldName)
	{
		if(this.queryOrderBy==null) {
			this.queryOrderBy=new ArrayList<QueryOrderByItem>();
		}
		
		QueryOrderByItem item=new QueryOrderByItem();
		item.tableId=this.tableId;
		item.fieldName=fieldName;
		
		item.init();
		this.queryOrderBy.add(item);
		
		return item;
	}
	
	public QueryRelationItem findOrCreateRelationItem(String fieldName,String relatedFieldName) {
		QueryRelationItem ri=this.findRelationItem(fieldName, relatedFieldName);
		if(ri!=null) {
			return ri;
		}else {
			return this.createRelationItem(fieldName, relatedFieldName);
		}
	}
	
	
	public QueryRelationItem findRelationItem(String fieldName,String relatedFieldName) {
		if(this.queryRelations==null) {
			return null;
		}
		
		for (QueryRelationItem item : this.queryRelations) {
			// Both names are compared null-safely, so a null field name matches only an item whose
			// field name is also null.
			if((fieldName==null ? item.fieldName==null : fieldName.equals(item.fieldName)) && (relatedFieldName==null ? item.relatedFieldName==null : relatedFieldName.equals(item.relatedFieldName))) {
				return item;
			}
		}
		
		return null;
	}
	
	
	public QueryRelationItem createRelationItem(String fieldName,String relatedFieldName)
	{
		if(this.queryRelations==null) {
			this.queryRelations=new ArrayList<QueryRelationItem>();
		}
		
		QueryRelationItem item=new QueryRelationItem();
		item.tableId=this.tableId;
		item.fieldName=fieldName;
		// The table must have a parent, as joined tables do; on a root table parentProperty is
		// null and this line throws.
		item.relatedTableId=this.parentProperty.tableId;
		item.relatedFieldName=relatedFieldName;
		item.init();
		this.queryRelations.add(item);
		
		return item;
	}
	
	/**
	 * Deep-copies this table and its join subtree, pointing each copy's parent reference at the
	 * given parent, which is already a copy.
	 */
	private QueryTable copyWithParent(QueryTable parent) {
		QueryTable queryTable=new QueryTable();

		queryTable.tableId=this.tableId;
		queryTable.tableName=this.tableName;
		queryTable.aliasName=this.aliasName;
		queryTable.output=this.output;
		queryTable.isTempTable=this.isTempTable;
		queryTable.relationJoinMode=this.relationJoinMode;
		queryTable.relation1N=this.relation1N;
		if(parent==null) {
			queryTable.parentProperty=null;
		}else {
			queryTable.parentProperty=new QueryParentProperty(parent);
		}

		queryTable.status=this.status;

		if(this.queryFields!=null) {
			// Only the list is new; the QueryField elements are shared with the source, while the
			// other item lists are copied element by element.
			queryTable.queryFields=new ArrayList<QueryField>(this.queryFields);
		}

		if(this.queryRelations!=null) {
			queryTable.queryRelations=new ArrayList<QueryRelationItem>();
			for(QueryRelationItem obj:this.queryRelations) {
				queryTable.queryRelations.add(obj.copy());
			}
		}

		if(this.queryOrderBy!=null) {
			queryTable.queryOrderBy=new ArrayList<QueryOrderByItem>();
			for(QueryOrderByItem obj:this.queryOrderBy) {
				queryTable.queryOrderBy.add(obj.copy());
			}
		}

		if(this.queryWhere!=null) {
			queryTable.queryWhere=new ArrayList<QueryWhereItem>();
			for(QueryWhereItem obj:this.queryWhere) {
				// Where items are copied with duplicate(), the others with copy().
				queryTable.queryWhere.add(obj.duplicate());
			}
		}

		if(this.queryGroupBy!=null) {
			queryTable.queryGroupBy=new ArrayList<QueryGroupByItem>();
			for(QueryGroupByItem obj:this.queryGroupBy) {
				queryTable.queryGroupBy.add(obj.copy());
			}
		}

		if(this.queryAggregation!=null) {
			queryTable.queryAggregation=new ArrayList<QueryAggregationItem>();
			for(QueryAggregationItem obj:this.queryAggregation) {
				queryTable.queryAggregation.add(obj.copy());
			}
		}

		if(this.queryJoins!=null) {
			queryTable.queryJoins=new ArrayList<QueryTable>();
			for(QueryTable joinQueryTable:this.queryJoins) {
				// Each child is copied against the new table, so parent references inside the copy
				// point at copied nodes and never back at the source tree.
				queryTable.queryJoins.add(joinQueryTable.copyWithParent(queryTable));
			}
		}
		
		return queryTable;
	}
	
	
	public QueryTable copy() {
		// The returned root has no parent even if this table had one, so findRelationParent
		// returns null on it and createRelationItem fails.
		return copyWithParent(null);
	}
}
