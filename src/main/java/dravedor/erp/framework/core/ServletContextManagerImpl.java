/*
 * Registers servlets, filters, listeners and WebSocket endpoints on the ServletContext passed to
 * the constructor, and keeps live HTTP sessions keyed by id so one can be invalidated by id.
 * Overloads that take a class build the instance with its no-arg constructor, then hand it to the
 * same private register method used by the instance overloads. Any registration failure reaches
 * the caller as an ERPException. The session map is filled by sessionCreated and emptied by
 * sessionDestroyed or destroyHttpSession.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.spring.DispatcherWebSocket;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.EventListener;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.MultipartConfigElement;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;
import javax.websocket.server.ServerContainer;

class ServletContextManagerImpl implements ServletContextManager, HttpSessionListener{
	private ServletContext servletContext; 
	/**
	 * Concurrent map, since container session events and destroyHttpSession calls can arrive on
	 * different request threads.
	 */
	private Map<String, HttpSession> httpSessions = new ConcurrentHashMap<>();
	public ServletContextManagerImpl(ServletContext servletContext){
		this.servletContext = servletContext;
	}
	
	public void addServlet(String servletName, Class<? extends Servlet> servletClass, String[] urlPatterns){
		addServlet(servletName, servletClass, null, urlPatterns, false, null);
	}
	
	public void addServlet(String servletName, Servlet servlet, String[] urlPatterns){
		registerServlet(servletName, servlet, null, urlPatterns, false, null);
	}
	
	public void addServlet(String servletName, Class<? extends Servlet> servletClass, Map<String,String> initParameters, 
			String[] urlPatterns, boolean isAsyncSupported, MultipartConfigElement multipartConfig){
		Servlet servlet;
		try {
			// Only instantiation and access failures are wrapped here; failures inside
			// registerServlet arrive already wrapped as ERPException.
			servlet = servletClass.newInstance();
			registerServlet(servletName, servlet, initParameters, urlPatterns, isAsyncSupported, multipartConfig);
		} catch (InstantiationException | IllegalAccessException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("注册Servlet异常：实例构造失败，servletName=%s", servletName), e);
		}
	}
	
	private void registerServlet(String servletName, Servlet servlet, Map<String,String> initParameters, 
			String[] urlPatterns, boolean isAsyncSupported, MultipartConfigElement multipartConfig){
		try{
			// ServletContext.addServlet returns null when the name is already registered, so a
			// duplicate name fails on the next dynamic call and ends up in the catch below.
			ServletRegistration.Dynamic dynamic = servletContext.addServlet(servletName, servlet);
			if(initParameters!=null && !initParameters.isEmpty()){
				dynamic.setInitParameters(initParameters);
			}
			dynamic.addMapping(urlPatterns);
			// Always set explicitly; the short overloads pass false.
			dynamic.setAsyncSupported(isAsyncSupported);
			if(multipartConfig!=null){
				dynamic.setMultipartConfig(multipartConfig);
			}
		}catch(Exception e){
			throw new ERPException(ERPExceptionType.ERROR, String.format("注册Servlet异常：servletName=%s", servletName), e);
		}
	}
	
	public void addFilter(String filterName, Class<? extends Filter> filterClass, String[] urlPatterns){
		addFilter(filterName, filterClass, null, urlPatterns, true);
	}
	
	public void addFilter(String filterName, Filter filter, String[] urlPatterns){
		registerFilter(filterName, filter, null, urlPatterns, true);
	}
	
	public void addFilter(String filterName, Class<? extends Filter> filterClass, Map<String,String> initParameters, String[] urlPatterns, boolean isMatchAfter){
		Filter filter;
		try {
			filter = filterClass.newInstance();
			registerFilter(filterName, filter, initParameters, urlPatterns, isMatchAfter);
		} catch (InstantiationException | IllegalAccessException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("注册Filter异常：实例构造失败，filterName=%s", filterName), e);
		}
	}
	
	private void registerFilter(String filterName, Filter filter, Map<String,String> initParameters, String[] urlPatterns, boolean isMatchAfter){
		try{
			FilterRegistration.Dynamic dynamic = servletContext.addFilter(filterName, filter);
			if(initParameters!=null && !initParameters.isEmpty()){
				dynamic.setInitParameters(initParameters);
			}
			boolean hasUriAsync = Arrays.stream(urlPatterns).anyMatch(urlPattern -> {
				return urlPattern.equals("/*") || urlPattern.equals("/web") || urlPattern.startsWith("/web");
			});
			if(hasUriAsync){
				dynamic.setAsyncSupported(true);
			}
			// Mapped for REQUEST dispatch only, so forwards, includes and async dispatches skip
			// this filter; with isMatchAfter true, which the short overloads pass, it runs after
			// descriptor-declared filters.
			dynamic.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), isMatchAfter, urlPatterns);
		}catch(Exception e){
			throw new ERPException(ERPExceptionType.ERROR, String.format("注册Filter异常：filterName=%s", filterName), e);
		}
	}
	
	public void addListener(Class<? extends EventListener> listenerClass){
		EventListener listener;
		try {
			// Unlike servlets and filters, listeners have no instance overload; the class must
			// have a no-arg constructor.
			listener = listenerClass.newInstance();
			servletContext.addListener(listener);
		} catch (InstantiationException | IllegalAccessException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("注册Listener异常：实例构造失败，listenerClass=%s", listenerClass.getName()), e);
		}
	}

	@Override
	public void addServerEndpoint(Class<?> type) {
		try {
			// Attribute name fixed by the Java WebSocket API; if the container does not provide
			// it, the null container fails on addEndpoint and is wrapped.
			ServerContainer serverContainer = (ServerContainer)servletContext.getAttribute("javax.websocket.server.ServerContainer");
			serverContainer.addEndpoint(type);
		} catch (Exception e) {
			throw new ERPException("添加WebSocket端点失败", e);
		}
	}

	@Override
	public void addServerEndpoint(Class<?> type, boolean isProxy) {
		// Proxied endpoints go through DispatcherWebSocket instead of the container's
		// ServerContainer.
		if(isProxy) {
			DispatcherWebSocket.addServerEndpoint(type);
		}else {
			addServerEndpoint(type);
		}
	}
	
	public ServletContext getServletContext(){
		return servletContext;
	}

	@Override
	public void destroyHttpSession(String httpSessionId) {
		// Removed before invalidating; invalidate then fires sessionDestroyed, whose second remove
		// is a no-op. An unknown id does nothing.
		HttpSession httpSession = this.httpSessions.remove(httpSessionId);
		if(httpSession!=null){
			httpSession.invalidate();
		}
	}

	@Override
	public void sessionCreated(HttpSessionEvent se) {
		// The session object is kept so destroyHttpSession can invalidate it later.
		this.httpSessions.put(se.getSession().getId(), se.getSession());
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent se) {
		// Keeps the map from holding sessions the container has already expired or invalidated.
		this.httpSessions.remove(se.getSession().getId());
	}	
}
