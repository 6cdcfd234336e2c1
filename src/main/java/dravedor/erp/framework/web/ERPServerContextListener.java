package dravedor.erp.framework.web;

import dravedor.erp.framework.core.ERPServer;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Web应用的启动和关闭：在web.xml中声明，应用启动时启动数字域服务，关闭时停止
 */
public class ERPServerContextListener implements ServletContextListener {
	@Override
	public void contextInitialized(ServletContextEvent sce) {
		ERPServer.start(sce.getServletContext());
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		ERPServer.stop();
	}
}
