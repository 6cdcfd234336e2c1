/*
 * Holds one table node of a query tree: its selected fields, where, group by, having, aggregation,
 * order by and relation items, plus the child tables joined beneath it. The find methods scan a
 * list for a matching field name, and optionally a status, tag or aggregation type. Each create
 * method except addHavingItem stamps the new item with this table's id and appends it. Where items
 * pick up the pending AND/OR connector and left-bracket count left by earlier calls, then reset
 * them. joinQueryTable adds a child that points back to this node; findRelationParent and
 * createRelationItem rely on that link, and copy rebuilds the whole tree recursively.
 */
package dravedor.erp.gotmodel.sqlquery;

import dravedor.erp.gotmodel.query.QueryAggregationType;
import dravedor.erp.gotmodel.query.QueryRelation1N;
import dravedor.erp.gotmodel.query.QueryTableStatus;
import dravedor.erp.gotmodel.query.QueryWhereStatus;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/***
 * Query为ERPFramework提供的查询服务模块
 * 通过收集查询条件，生成查询结果，以满足各种业务对于查询功能定制的要求。
 */
public class QueryTable implements Serializable{
	private static final long SERIAL_VERSION = 1L;
	//初始化时创建所有列表
	private List<QueryField> queryFields = new ArrayList<QueryField>();
	//根据实际情况创建各种集合列表
	private List<QueryWhereItem> whereItems = new ArrayList<QueryWhereItem>();
	private List<QueryGroupByItem> groupByItems = new ArrayList<QueryGroupByItem>();
	private List<QueryHavingItem> havingItems = new ArrayList<QueryHavingItem>();
	private List<QueryAggregationItem> aggregationItems = new ArrayList<QueryAggregationItem>();
	private List<QueryOrderByItem> orderByItems = new ArrayList<QueryOrderByItem>();
	private List<QueryTable> joinedTables = new ArrayList<QueryTable>();
	private List<QueryRelationItem> relationItems = new ArrayList<QueryRelationItem>();
	
	/**
	 * Pending connector for the next where item created; createWhereItem consumes it and resets it
	 * to And.
	 */
	private QueryConditionAndOr andOr = QueryConditionAndOr.And;
	/**
	 * Pending left-bracket count for the next where item; createWhereItem consumes it and resets
	 * it to None.
	 */
	private QueryConditionBracket leftBracket = QueryConditionBracket.None;
	
	//TODO 应该加一个queryFields描述哪些字段用于显示，在增加式查询中，自动添加where项目是否也需要添加字段？
	private String tableId;
	private String tableName;
	private String aliasName;
	/**
	 * Set false by joinQueryTable and true by addQueryField, so a joined table is output only once
	 * a field is added to it.
	 */
	private boolean output;//明细表是否输出
	private QueryRelationJoinMode relationJoinMode;
	private QueryRelation1N relation1N;
	private QueryTableStatus status;
	
	/**
	 * Null for a root table and for the top of a tree built by copy(); joined tables always get
	 * one.
	 */
	QueryParentProperty parentProperty; //用于指向表的父表
	

	public QueryTable() {
	}
	/**
	 * The alias is the part of the name after the last dot, passed through
	 * StringHelper.lowerFirst. With no dot, lastIndexOf returns -1, so substring(0) uses the whole
	 * name.
	 */
	public QueryTable(String tableId) {
		this.tableId = tableId;
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getTable(tableId);
		if(table==null)
			throw new ERPException(String.format("无效的表编号：%s", tableId));
		tableName = table.getName();
		aliasName = StringHelper.lowerFirst(tableName.substring(tableName.lastIndexOf(".") + 1));
	}
	
	
	/**
	 * Creates only when no item matches, so repeated calls with the same key return the same item.
	 */
	public QueryWhereItem findOrCreateWhereItem(String fieldName, QueryWhereStatus status,String tag) {
		QueryWhereItem item = this.findWhereItem(fieldName, status,tag);
		if(item!=null)
			return item;
		return this.createWhereItem(fieldName, status,tag);
	}
	
	public QueryWhereItem findOrCreateWhereItem(String fieldName, QueryWhereStatus status) {
		QueryWhereItem item = this.findWhereItem(fieldName, status);
		if(item!=null)
			return item;
		return this.createWhereItem(fieldName, status);
		
	}
	
	/**
	 * Matches on field name alone, so it may return an item of any status or tag that was created
	 * earlier.
	 */
	public QueryWhereItem findOrCreateWhereItem(String fieldName) {
		QueryWhereItem item = this.findWhereItem(fieldName);
		if(item!=null)
			return item;
		return this.createWhereItem(fieldName);
		
	}
	
	/**
	 * 利用tag区分同一字段的多个查询条件
	 */
	public QueryWhereItem findOrCreateWhereItem(String fieldName,String tag) {
        QueryWhereItem item = this.findWhereItem(fieldName,tag);
        if(item!=null)
            return item;
        return this.createWhereItem(fieldName,tag);
    }
	
	public QueryGroupByItem findOrCreateGroupByItem(String fieldName) {
		QueryGroupByItem item = this.findGroupByItem(fieldName);
		if(item!=null)
			return item;
		return this.createGroupByItem(fieldName);
	}
	
	public QueryAggregationItem findOrCreateAggregationItem(QueryAggregationType aggregationType, String fieldName) {
		QueryAggregationItem item = this.findAggregationItem(aggregationType, fieldName);
		if(item!=null)
			return item;
		return this.createAggregationItem(aggregationType, fieldName);
	}

	/**
	 * fieldName must be non-null, since equals is called on it; the first item in insertion order
	 * that matches wins.
	 */
	public QueryWhereItem findWhereItem(String fieldName , QueryWhereStatus status){
		for(QueryWhereItem item : whereItems){
			if(fieldName.equals(item.fieldName) && status == item.getStatus())
				return item;
		}
		return null;
	}
	
	/**
	 * Both fieldName and tag must be non-null whenever the list has items, because equals is
	 * called on each.
	 */
	public QueryWhereItem findWhereItem(String fieldName , QueryWhereStatus status,String tag){
		if(whereItems == null)
			return null;
		
		for(QueryWhereItem item : whereItems){
			if(fieldName.equals(item.fieldName) && status == item.getStatus() && tag.equals(item.getTag()) )
				return item;
		}
		return null;
	}
	
	public QueryWhereItem findWhereItem(String fieldName){
		if(whereItems == null)
			return null;
		
		for(QueryWhereItem item : whereItems){
			if(fieldName.equals(item.fieldName))
				return item;
		}
		return null;
	}
	
	public QueryWhereItem findWhereItem(String fieldName,String tag){
        if(whereItems == null)
            return null;
        
        for(QueryWhereItem item : whereItems){
            if(fieldName.equals(item.fieldName) && tag.equals(item.getTag()))
                return item;
        }
        return null;
    }
	
	public QueryGroupByItem findGroupByItem(String fieldName){
		
		if(groupByItems == null)
			return null;
		
		for(QueryGroupByItem item:groupByItems){
			if(fieldName.equals(item.fieldName))
				return item;
		}
		
		return null;
	}

	public QueryAggregationItem findAggregationItem(
			QueryAggregationType aggregationType, String fieldName) {
		if(aggregationItems==null)
			return null;
		for(QueryAggregationItem item:aggregationItems){
			if(fieldName.equals(item.fieldName) && aggregationType==item.aggregationType)
				return item;
		}
		return null;
	}
	
	
	/**
	 * 查找当前节点的内联子节点
	 * @param aliasName 
	 * @return a {@link QueryTable}
	 */
	public QueryTable findInnerJoinedQueryTable(String aliasName){

		if(aliasName==null)
			return null;

		if(joinedTables==null)
			return null;
		
		for(QueryTable qt: joinedTables){
			if(qt.relationJoinMode == QueryRelationJoinMode.InnerJoin 
					&& aliasName.equals(qt.aliasName))
				return qt;
		}
		return null;
	}
	
	/**
	 * Searches the whole tree from rootQueryTable for the node this table's parentProperty
	 * describes. It returns null at once for a root table.
	 */
	public QueryTable findRelationParent(QueryTable rootQueryTable){
		if(parentProperty == null)
			return null;
		
		return findMatchingParent(rootQueryTable);
	}
	
	/**
	 * Depth-first, pre-order search: a node matches when tableId, tableName and aliasName all
	 * equal the stored parent values. The first match is returned.
	 */
	private QueryTable findMatchingParent(QueryTable qt) {
		if(parentProperty.tableId.equals(qt.tableId)
				&& parentProperty.tableName.equals(qt.tableName)
				&& parentProperty.aliasName.equals(qt.aliasName))
			return qt;
		
		if(qt.joinedTables == null)
			return null;

		QueryTable result = null;
		for(QueryTable child : qt.joinedTables){
			result = findMatchingParent(child);
			if(result != null)
				return result;
		}
		return null;
	}
	
	/**
	 * The child gets a random alias, output false, status Open and a parent link to this node. Its
	 * id is looked up by name through GOTManager.
	 */
	public QueryTable joinQueryTable(String tableName, QueryRelation1N relation1N, QueryRelationJoinMode joinMode) {
		QueryTable qt = new QueryTable();
		qt.tableName = tableName;
		qt.tableId = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableName).getId();
		qt.aliasName = generateAliasName();
		qt.output = false;
		qt.parentProperty = new QueryParentProperty(this);
		qt.relation1N = relation1N;
		qt.relationJoinMode = joinMode;
		qt.status = QueryTableStatus.Open;
		this.joinedTables.add(qt);
		return qt;
	}
	
	private String generateAliasName(){
		// A 36-character UUID becomes a 38-character alias such as t_xxxxxxxx_xxxx_...; swapping
		// hyphens for underscores leaves only letters, digits and underscores.
		return "t_" + UUID.randomUUID().toString().replace('-', '_');
	}
	
	public QueryField addQueryField(String fieldName) {
		return addQueryField(fieldName, null);
	}
	
	public QueryField addQueryField(String fieldName, String fieldAliasName) {
		QueryField queryField = new QueryField(fieldName, fieldAliasName);
		queryFields.add(queryField);
		// Adding any field marks the table as output.
		this.output = true;
		return queryField;
	}

	/**
	 * Unlike the other item builders, this does not set the item's tableId and does not check for
	 * an existing item.
	 */
	public QueryHavingItem addHavingItem(String fieldName) {
		QueryHavingItem havingItem = new QueryHavingItem();
		havingItem.setFieldName(fieldName);
		havingItems.add(havingItem);
		return havingItem;
	}
	public QueryGroupByItem createGroupByItem(String fieldName) {
		//延迟初始化
		if(groupByItems==null)
			groupByItems = new ArrayList<>();
		
		QueryGroupByItem item = new QueryGroupByItem();
		item.tableId = this.tableId;
		item.fieldName = fieldName;
		item.init();
		groupByItems.add(item);
		return item;
	}
	public QueryAggregationItem createAggregationItem(QueryAggregationType aggregationType,String fieldName) {
		//延迟初始化
		if(aggregationItems==null)
			aggregationItems = new ArrayList<>();
		
		QueryAggregationItem item = new QueryAggregationItem();
		item.tableId = this.tableId;
		item.fieldName = fieldName;
		item.aggregationType = aggregationType;
		item.init();
		aggregationItems.add(item);
		return item;
	}
	

	/**
	 * The new item's value starts as an empty string. For example, after addWhereItem_Or() and two
	 * calls to addWhereItem_LeftBracket(), this item gets Or and LeftBracket1.next(). The item
	 * created after it falls back to And and None.
	 */
	public QueryWhereItem createWhereItem(String fieldName, QueryWhereStatus status) {
		//延迟初始化
		if(whereItems==null)
			whereItems = new ArrayList<QueryWhereItem>();
		
		QueryWhereItem item = new QueryWhereItem();
		item.tableId = this.tableId;
		item.fieldName = fieldName;
		item.init();
		item.setValue("");
		item.setStatus(status);
		
		//设置上一个条件的连接方式
		item.setAndOr(andOr);
		// Resetting here makes the connector apply to one item only; without it, a single Or would
		// carry over to every later condition.
		andOr = QueryConditionAndOr.And;
		
		//设置左括弧
		item.setLeftBracket(leftBracket);
		leftBracket = QueryConditionBracket.None;
		
		//TODO 右括弧赋予None
		item.setRightBracket(QueryConditionBracket.None);
		
		whereItems.add(item);
		return item;
	}
	
	/**
	 * Sets the connector for the next condition, not the last one, since the link is stored on the
	 * item that follows it.
	 */
	public void addWhereItem_And(){
		//先设置连接符，如果连续添加，则中间没有连接符合理
		//在下个条件添加的时候赋予其状态
		andOr = QueryConditionAndOr.And;
	}
	
	public void addWhereItem_Or(){
		andOr = QueryConditionAndOr.Or;
	}
	
	//添加左括弧
	public void addWhereItem_LeftBracket(){
		if(leftBracket == null || leftBracket == QueryConditionBracket.None)
			//左括弧变为1，如果多次点击，左侧括弧数量加1
			leftBracket = QueryConditionBracket.LeftBracket1;
		else {
			leftBracket = leftBracket.next();
		}
	}
	
	/**
	 * A right bracket always attaches to the most recently added where item, and repeated calls
	 * raise its count. With no where items it does nothing.
	 */
	public void addWhereItem_RightBracket(){
		if(whereItems!=null && whereItems.size()!=0){
			QueryWhereItem queryWhereItem = whereItems.get(whereItems.size()-1);
			if(queryWhereItem.getRightBracket()==null||queryWhereItem.getRightBracket() == QueryConditionBracket.None)
				queryWhereItem.setRightBracket(QueryConditionBracket.RightBracket1);
			else {
				queryWhereItem.setRightBracket(queryWhereItem.getRightBracket().next());
			}
		}
	}
	
	/**
	 * 默认创建开状态的queryWhreItem
	 */
	public QueryWhereItem createWhereItem(String fieldName){
		return this.createWhereItem(fieldName, QueryWhereStatus.Open);
	}
	
	/**
	 * 以tag标记查询条件
	 */
	public QueryWhereItem createWhereItem(String fieldName,String tag){
	    // The tag is set after the shared create path, so the item still consumes the pending
	    // connector and left bracket.
	    QueryWhereItem qwi = this.createWhereItem(fieldName, QueryWhereStatus.Open);
	    qwi.setTag(tag);
	    return qwi;
	}
	
	public QueryWhereItem createWhereItem(String fieldName, QueryWhereStatus status,String tag){
        QueryWhereItem qwi = this.createWhereItem(fieldName, status);
        qwi.setTag(tag);
        return qwi;
    }
	
	//不应通过该方法产生查询条件
	public QueryOrderByItem findOrCreateOrderByItem(String fieldName) {
		QueryOrderByItem item = this.findOrderByItem(fieldName);
		if(item!=null)
			return item;
		return this.createOrderByItem(fieldName);
	}

	public QueryOrderByItem findOrderByItem(String fieldName) {
		if(orderByItems==null)
			return null;
		for(QueryOrderByItem item:orderByItems)
			if(fieldName.equals(item.fieldName))
				return item;
		return null;
	}
	
	public QueryOrderByItem createOrderByItem(String fieldName) {
		//延迟初始化
		if(orderByItems==null)
			orderByItems = new ArrayList<QueryOrderByItem>();
		
		QueryOrderByItem item = new QueryOrderByItem();
		item.tableId = this.tableId;
		item.fieldName = fieldName;
		item.init();
		orderByItems.add(item);
		return item;
	}

	public QueryRelationItem findOrCreateRelationItem(String fieldName,
			String relatedFieldName) {
		QueryRelationItem item = this.findRelationItem(fieldName,relatedFieldName);
		if(item!=null)
			return item;
		return this.createRelationItem(fieldName,relatedFieldName);
	}

	/**
	 * Uses null-aware comparison on both names, so a null name matches only an item whose name is
	 * also null.
	 */
	public QueryRelationItem findRelationItem(String fieldName,
			String relatedFieldName) {
		if(relationItems==null)
			return null;
		for(QueryRelationItem item:relationItems){
			if((fieldName==null ? item.fieldName==null : fieldName.equals(item.fieldName)) 
					&& 
			   (relatedFieldName==null ? item.relatedFieldName==null : relatedFieldName.equals(item.relatedFieldName)) ){
				return item;
			}
		}
		return null;
	}

	/**
	 * The related table id comes from parentProperty, so this must be called only on a joined
	 * table. On a root, parentProperty is null and this throws NullPointerException.
	 */
	public QueryRelationItem createRelationItem(String fieldName,
			String relatedFieldName) {
		QueryRelationItem item = new QueryRelationItem();
		item.tableId = this.tableId;
		item.fieldName = fieldName;
		item.relatedTableId = this.parentProperty.tableId;
		item.relatedFieldName = relatedFieldName;
		item.init();
		relationItems.add(item);
		return item;
	}

	/**
	 * Where, group by, aggregation, order by and relation items are copied one by one through each
	 * item's copy(). queryFields and havingItems get new lists that hold the same element objects.
	 * The pending andOr and leftBracket are not carried over and start at their defaults.
	 */
	private QueryTable copyWithParent(QueryTable parent){
		QueryTable queryTable = new QueryTable();
		
		queryTable.tableId = this.tableId;
		queryTable.tableName = this.tableName;
		queryTable.aliasName = this.aliasName;
		queryTable.output = this.output;
		queryTable.relationJoinMode = this.relationJoinMode;
		queryTable.relation1N = this.relation1N;

		//赋予父亲关系表对象
		if(parent == null)
			queryTable.parentProperty = null;
		else 
			queryTable.parentProperty = new QueryParentProperty(parent);
		queryTable.status = this.status;

		//将仓库循环赋值
		if(this.relationItems != null){
			queryTable.relationItems = new ArrayList<QueryRelationItem>();
			for(QueryRelationItem obj : this.relationItems){
				queryTable.relationItems.add(obj.copy());
			}
		}
		
		if(this.orderByItems != null){
			queryTable.orderByItems = new ArrayList<QueryOrderByItem>();
			for(QueryOrderByItem obj : this.orderByItems){
				queryTable.orderByItems.add(obj.copy());
			}
		}
		
		if(this.whereItems != null){
			queryTable.whereItems = new ArrayList<QueryWhereItem>();
			for(QueryWhereItem obj : this.whereItems){
				queryTable.whereItems.add(obj.copy());
			}
		}
		
		if(this.groupByItems != null){
			queryTable.groupByItems = new ArrayList<QueryGroupByItem>();
			for(QueryGroupByItem obj : this.groupByItems){
				queryTable.groupByItems.add(obj.copy());
			}
		}
		
		if(this.aggregationItems != null){
			queryTable.aggregationItems = new ArrayList<QueryAggregationItem>();
			for(QueryAggregationItem obj : this.aggregationItems){
				queryTable.aggregationItems.add(obj.copy());
			}
		}
		
		if(this.queryFields != null){
			queryTable.queryFields = new ArrayList<QueryField>(this.queryFields);
		}
		
		if(this.havingItems != null){
			queryTable.havingItems = new ArrayList<QueryHavingItem>(this.havingItems);
		}
		
		//递归调用子表拷贝，并将自己设置为parent
		if(this.joinedTables != null){
			queryTable.joinedTables = new ArrayList<QueryTable>();
			for(QueryTable obj : this.joinedTables){
				// Passing the new copy as parent makes each child's parentProperty describe the
				// copied node, which findRelationParent on the copied tree needs.
				queryTable.joinedTables.add(obj.copyWithParent(queryTable));
			}
		}
		return queryTable;
	}
	
	/**
	 * 深度拷贝一个QueryTable对象，不复制父亲关系
	 */
	public QueryTable copy(){
		// The top of the copy has no parent link even if this table is itself a joined child.
		return copyWithParent(null);
	}
	
	public String getTableId() {
		return tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * The alias is derived only when the current one is blank, so an alias set earlier or
	 * generated by joinQueryTable is kept.
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
		if(StringUtils.isBlank(aliasName))
			aliasName = StringHelper.lowerFirst(tableName.substring(tableName.lastIndexOf(".") + 1));
	}

	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	public List<QueryOrderByItem> getQueryOrderBy() {
		return orderByItems;
	}

	/**
	 * A null list is replaced with an empty one, so the find and create methods never see null
	 * here.
	 */
	public void setQueryOrderBy(List<QueryOrderByItem> queryOrderBy) {
		if(queryOrderBy==null)
			queryOrderBy = new ArrayList<>();
		this.orderByItems = queryOrderBy;
	}

	public List<QueryHavingItem> getQueryHaving() {
		return havingItems;
	}

	public void setQueryHaving(List<QueryHavingItem> queryHaving) {
		// Unlike the other list setters, this stores null as given.
		this.havingItems = queryHaving;
	}

	public List<QueryWhereItem> getQueryWhere() {
		return whereItems;
	}

	public void setQueryWhere(List<QueryWhereItem> queryWhere) {
		if(queryWhere==null){
			queryWhere = new ArrayList<>();
		}
		this.whereItems = queryWhere;
	}

	public List<QueryGroupByItem> getQueryGroupBy() {
		return groupByItems;
	}

	public void setQueryGroupBy(List<QueryGroupByItem> queryGroupBy) {
		if(queryGroupBy==null)
			queryGroupBy = new ArrayList<>();
		this.groupByItems = queryGroupBy;
	}

	public List<QueryAggregationItem> getQueryAggregation() {
		return aggregationItems;
	}

	public void setQueryAggregation(List<QueryAggregationItem> queryAggregation) {
		if(queryAggregation==null)
			queryAggregation = new ArrayList<>();
		this.aggregationItems = queryAggregation;
	}

	public boolean isOutput() {
		return output;
	}

	public void setOutput(boolean output) {
		this.output = output;
	}

	public List<QueryField> getQueryFields() {
		return queryFields;
	}

	public void setQueryFields(List<QueryField> queryFields) {
		if(queryFields==null)
			queryFields = new ArrayList<>();
		this.queryFields = queryFields;
	}

	public QueryRelationJoinMode getRelationJoinMode() {
		return relationJoinMode;
	}

	public void setRelationJoinMode(QueryRelationJoinMode relationJoinMode) {
		this.relationJoinMode = relationJoinMode;
	}

	/**
	 * Returns the live list, so changes a caller makes to it change this table's joins.
	 */
	public List<QueryTable> getQueryJoins() {
		return joinedTables;
	}

	public void setQueryJoins(List<QueryTable> queryJoins) {
		if(queryJoins==null)
			queryJoins = new ArrayList<>();
		this.joinedTables = queryJoins;
	}

	public List<QueryRelationItem> getQueryRelations() {
		return relationItems;
	}

	public void setQueryRelations(List<QueryRelationItem> queryRelations) {
		if(queryRelations==null)
			queryRelations = new ArrayList<>();
		this.relationItems = queryRelations;
	}

	public QueryTableStatus getStatus() {
		return status;
	}
	public void setStatus(QueryTableStatus status) {
		this.status = status;
	}
}
