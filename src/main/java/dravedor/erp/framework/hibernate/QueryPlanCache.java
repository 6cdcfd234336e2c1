package dravedor.erp.framework.hibernate;

import org.hibernate.impl.SessionFactoryImpl;

/**
 * 会话工厂的查询计划缓存：表映射动态增删后，以新的实例替换会话工厂中原有的缓存，使已缓存的HQL查询计划失效
 */
public class QueryPlanCache extends org.hibernate.engine.query.QueryPlanCache {
	private static final long serialVersionUID = 1L;

	public QueryPlanCache(SessionFactoryImpl sessionFactory) {
		super(sessionFactory);
	}
}
