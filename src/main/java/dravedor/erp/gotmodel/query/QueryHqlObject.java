/*
 * Carries the result of turning a query into HQL: the query type, HQL text, filter fields, named
 * parameters and the aliases of entities it outputs. calcNames builds result column names from a
 * QueryTable, with group-by items first and aggregation items after them, in list order. The alias
 * list is filled only from inside this package and is handed out as the live list.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.tools.StringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QueryHqlObject {
	public QueryType queryType;
	public String hql;
	public String filterField;
	public String mainTableFilterField;
	public Map<String, Object> params;
	@Deprecated
	public List<String> names;
	private List<String> outEntityAliasNames = new ArrayList<>();	// 支持多个
	// 是否是函数聚合
	@Deprecated
	public boolean isAggregate;
	
	@Deprecated
	public void calcNames(QueryTable qt) {
		// Reset first, so a table with neither group-by nor aggregation items leaves names null
		// rather than empty.
		names = null;
		if(qt.queryGroupBy!=null && qt.queryGroupBy.size()>0) {
			if(names==null)
				names = new ArrayList<String>();
			for(QueryGroupByItem qgbi : qt.queryGroupBy){
				String name;
				// A dotted name keeps only its first two parts, each passed through lowerFirst;
				// for "A.B.C" the third part is dropped.
				if (qgbi.fieldName.indexOf(".") != -1) {
					String[] componentFieldNames = qgbi.fieldName.split("[.]");
					name = StringHelper.lowerFirst(componentFieldNames[0]) + "." + StringHelper.lowerFirst(componentFieldNames[1]);
				}else {
					name = StringHelper.lowerFirst(qgbi.fieldName);
				}
				names.add(name);
			}
		}
		if(qt.queryAggregation!=null && qt.queryAggregation.size()>0) {
			if(names==null)
				names = new ArrayList<String>();
			for(QueryAggregationItem qai : qt.queryAggregation){				
				// A Max over RecId and a Const on RecVersion get fixed names instead of the
				// alias-prefixed pattern.
				if(qai.aggregationType == QueryAggregationType.Max && "RecId".equals(qai.fieldName))
					names.add("recId");
				else if(qai.aggregationType == QueryAggregationType.Const){
					if("RecVersion".equals(qai.fieldName)) {
						names.add("recVersion");
					}else {
						names.add(StringHelper.lowerFirst(qt.aliasName) + "_Aggregate_Const_" + qai.fieldName);
					}
				}else if(qai.aggregationType == QueryAggregationType.JoinField) {
					names.add(StringHelper.lowerFirst(qt.aliasName) + "_Aggregate_JoinField_" + qai.fieldName.replace('.', '_'));
				}else if(qai.aggregationType == QueryAggregationType.Count) {
					names.add(StringHelper.lowerFirst(qt.aliasName) + "_Aggregate_Count");
				}else {
					// For Max on "Line.Amount" under alias "Order", this gives lowerFirst("Order")
					// + "_Aggregate_" + Max's toString + "_Line_Amount".
					String name = qai.fieldName.replace('.', '_');
					names.add(StringHelper.lowerFirst(qt.aliasName) + "_Aggregate_" + qai.aggregationType.toString() + "_" +name);
				}
			}
		}
	}
	
	public List<String> getOutEntityAliasNames() {
		return outEntityAliasNames;
	}
	/**
	 * Package-private, so only code in this package adds aliases; duplicates are kept.
	 */
	void addOutEntityAliasName(String aliasName) {
		outEntityAliasNames.add(aliasName);
	}
}
