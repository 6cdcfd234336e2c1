/*
 * Pairs a SQL statement with its string-keyed parameter map; passing a null map to the constructor
 * keeps an empty HashMap.
 */
package dravedor.erp.gotmodel.sqlquery;

import java.util.HashMap;
import java.util.Map;

public class SQLQueryObject {
	
	private String sql;
	
	private Map<String,Object> params = new HashMap<String,Object>();
	
	public SQLQueryObject(String sql,Map<String,Object> params){
		this.sql = sql;
		if(params!=null)
			this.params = params;
	}
	
	public String getQueryStatement(){
		return this.sql;
	}
	
	public Map<String,Object> getQueryParams(){
		return this.params;
	}
}
