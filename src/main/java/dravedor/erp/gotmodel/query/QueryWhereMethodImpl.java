package dravedor.erp.gotmodel.query;

import dravedor.erp.gotmodel.sqlquery.QueryConditionMethodImpl;

/**
 *  自定义方法(条件用的格式为#(方法名,参数1,参数2,...)，视作其返回值)
 *  <br/>方法与sqlquery.QueryConditionMethodImpl相同（today、dateNull、beginMth、endMth、beginYear、endYear、
 *  currentUser、currentUserGroup、concat），由其继承
 */
public class QueryWhereMethodImpl extends QueryConditionMethodImpl implements QueryWhereMethod {
}
