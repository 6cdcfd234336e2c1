/*
 * Declares the operations for registering servlets, filters, listeners and WebSocket server
 * endpoints with the servlet container. It also exposes the underlying ServletContext and can end
 * an HTTP session by its id.
 */
package dravedor.erp.framework.core;

import java.util.EventListener;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.MultipartConfigElement;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;

public interface ServletContextManager {
	public void addServlet(String servletName, Class<? extends Servlet> servletClass, String[] urlPatterns);
	public void addServlet(String servletName, Servlet servlet, String[] urlPatterns);
	/**
	 * This is the fullest servlet overload, which adds init parameters, async support and
	 * multipart upload settings.
	 */
	public void addServlet(String servletName, Class<? extends Servlet> servletClass, Map<String,String> initParameters, 
			String[] urlPatterns, boolean isAsyncSupported, MultipartConfigElement multipartConfig);
	public void addFilter(String filterName, Class<? extends Filter> servletClass, String[] urlPatterns);
	public void addFilter(String filterName, Filter filter, String[] urlPatterns);
	/**
	 * Unlike the other filter overloads, this one also takes init parameters and a flag for match
	 * order.
	 */
	public void addFilter(String filterName, Class<? extends Filter> servletClass, Map<String,String> initParameters, String[] urlPatterns, boolean isMatchAfter);
	
	public void addListener(Class<? extends EventListener> listenerClass);
	
	/**************WebSocket***********/
	public void addServerEndpoint(Class<?> type);
	public void addServerEndpoint(Class<?> type, boolean isProxy);
	
	public ServletContext getServletContext();
	
	/***********监控类************/
	public void destroyHttpSession(String httpSessionId);
}
