/*
 * Provides static functions that query conditions invoke as #(name,arg1,...), each returning its
 * result as a string. The date functions delegate to SysDateHelper and print the result with
 * toString(). The user functions read the current UserSession.
 */
package dravedor.erp.gotmodel.sqlquery;

import dravedor.erp.framework.security.UserSession;
import dravedor.erp.gotmodel.util.SysDateHelper;

import java.sql.Date;
import java.util.List;

/**
 *  自定义方法(条件用的格式为#(方法名,参数1,参数2,...)，视作其返回值)
 *
 */
public class QueryConditionMethodImpl implements QueryConditionMethod{
	
	public static String today(){
		return SysDateHelper.today().toString();
	}
	
	public static String dateNull(){
		return SysDateHelper.dateNull().toString();
	}
	
	/**
	 * baseDate must be in the yyyy-[m]m-[d]d form that java.sql.Date.valueOf accepts; other text
	 * throws IllegalArgumentException. The same applies to the three date functions below.
	 */
	public static String beginMth(String baseDate){		
		return SysDateHelper.beginMth(Date.valueOf(baseDate)).toString();
	}
	
	public static String endMth(String baseDate){
		return SysDateHelper.endMth(Date.valueOf(baseDate)).toString();
	}
	
	public static String beginYear(String baseDate){
		return SysDateHelper.beginYear(Date.valueOf(baseDate)).toString();
	}
	
	public static String endYear(String baseDate){
		return SysDateHelper.endYear(Date.valueOf(baseDate)).toString();
	}
	
	public static String currentUser(){
		return UserSession.current().getUserId();
	}
	
	@SuppressWarnings("unchecked")
	public static String currentUserGroup(){
		// Joins group names with commas, and quoteAndJoinGroups then splits them again to quote
		// each one: groups A and B give "'A','B'", and no groups gives "". A group name that
		// contains a comma is split into two quoted parts.
		List<String> list = UserSession.current().getUserGroups();
		StringBuilder tmp = null;
		for(String t:list){
			if(tmp==null){
				tmp = new StringBuilder(t);
			}else{
				tmp.append(",").append(t);
			}
		}
		
		return QueryConditionMethodImpl.quoteAndJoinGroups(tmp == null ? null : tmp.toString());
	}
	
	public static String concat(String str1,String str2){
		// If either argument is null, the result is "" rather than the other string.
		if(str1 == null || str2 == null){
			return "";
		}else{
			return str1.concat(str2);
		}
	}
	
	/**将逗号分隔的用户组列表转换为带单引号的列表后返回
	 */
	private static String quoteAndJoinGroups(String input) {
		if(input == null || "".equals(input)){
			return "";
		}
	    String[] ss = input.split(",");
	    StringBuilder builder = new StringBuilder();
	    for (int i = 0; i < ss.length; i++) {
	        if (builder.length() == 0) {
	            builder.append("'").append(ss[i]).append("'");
	        } else {
	            builder.append(",").append("'").append(ss[i]).append("'");
	        }
	    }
	    return builder.toString();
	}
	

}
