package dravedor.erp.framework.spring;

/**
 * Web组件的访问策略
 */
public enum AuthorizePolicy {
	/**
	 * 允许匿名访问
	 */
	Anonymous,
	/**
	 * 需要登录后访问
	 */
	Authenticated
}
