package dravedor.erp.framework.spring;

/**
 * Web应用管理器：注册Spring MVC和各层的Web组件
 */
public interface WebManager {
	void initialize();

	void destroy();
}
