/*
 * Routes every connection on the single `/ws` endpoint to an application endpoint class picked by
 * the `wspath` query parameter. `addServerEndpoint` registers each class under its
 * `ServerEndpoint` path and caches its first declared `OnOpen`, `OnClose`, `OnError` and
 * `OnMessage` methods. On open, the session is checked for a user unless the class allows
 * otherwise, and a fresh instance is stored under the session id. Later events look up that
 * instance and reflectively call the cached method, passing arguments chosen by parameter type.
 * Each dispatching callback puts the session into `WebSocketContextHolder` and clears it and other
 * thread-local state in `finally`.
 */
package dravedor.erp.framework.spring;

import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.core.WebSocketContextHolder;
import dravedor.erp.framework.core.WebSocketHttpSessionConfigurator;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.UserSession;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.apache.commons.lang3.StringUtils;

@ServerEndpoint(value = "/ws", configurator = WebSocketHttpSessionConfigurator.class)
public class DispatcherWebSocket {
	private static final Logger logger = Logger.getLogger(DispatcherWebSocket.class);
	/**
	 * Name of the query parameter whose value is looked up in `endpointClasses`.
	 */
	private static final String wsPathParamName = "wspath";
	/**
	 * Maps a registered path to its class; written by `addServerEndpoint` and read by
	 * `resolveMappingClass`.
	 */
	private static final Map<String, Class<?>> endpointClasses = new ConcurrentHashMap<String, Class<?>>();
	/**
	 * Maps each registered class to a map from lifecycle annotation class name to the method
	 * carrying that annotation.
	 */
	private static final Map<Class<?>, Map<String, Method>> annotatedMethods = new ConcurrentHashMap<Class<?>, Map<String, Method>>();
	/**
	 * Maps a session id to its endpoint instance, from a successful open until close; with no
	 * entry, `dispatchEvent` does nothing.
	 */
	private static final Map<String, Object> endpointInstances = new ConcurrentHashMap<String, Object>();
	/**
	 * Maps a session id to the text fragments received so far for a message whose last part has
	 * not arrived.
	 */
	private static final Map<String, StringBuilder> partialMessages = new ConcurrentHashMap<String, StringBuilder>();

	/**
	 * Rejects a null class, a class without `ServerEndpoint`, and a blank path. Registering a
	 * second class on the same path replaces the first. Only declared methods are scanned, so
	 * inherited handlers are not found.
	 */
	public static void addServerEndpoint(final Class<?> endpointClass) {
		Objects.requireNonNull(endpointClass, "WebSocket端点类不允许为空！");
		if (endpointClass.isAnnotationPresent(ServerEndpoint.class)) {
			ServerEndpoint serverEndpoint = endpointClass.getAnnotation(ServerEndpoint.class);
			if (StringUtils.isBlank(serverEndpoint.value())) {
				throw new IllegalArgumentException(
						String.format("WebSocket端点%s注解不允许空路径：%s", ServerEndpoint.class, endpointClass.getName()));
			}
			endpointClasses.put(serverEndpoint.value(), endpointClass);
			final Method[] declaredMethods = endpointClass.getDeclaredMethods();
			for (Method declaredMethod : declaredMethods) {
				// A method carrying several of these annotations is cached under each one.
				Arrays.asList(OnOpen.class, OnClose.class, OnError.class, OnMessage.class).forEach(annotationClass -> {
					if (declaredMethod.isAnnotationPresent(annotationClass)) {
						if (!annotatedMethods.containsKey(endpointClass)) {
							annotatedMethods.put(endpointClass, new HashMap<String, Method>());
						}
						// The first matching method seen is kept; `getDeclaredMethods` has no
						// fixed order, so with two methods for one annotation the one used is not
						// defined.
						if (!annotatedMethods.get(endpointClass).containsKey(annotationClass.getName())) {
							annotatedMethods.get(endpointClass).put(annotationClass.getName(), declaredMethod);
						}
					}
				});
			}
		} else {
			throw new IllegalArgumentException(String.format("WebSocket端点类必须使用%s注解修饰：%s",
					ServerEndpoint.class, endpointClass.getName()));
		}

	}

	@OnOpen
	public void onOpen(Session session, EndpointConfig config) {
		try {
			WebSocketContextHolder.setWSSession(session);
			config.getUserProperties();
			// A null result means the query did not name a registered path; the connection is
			// closed without any event.
			Class<?> mappingClass = resolveMappingClass(session);
			if (mappingClass == null) {
				if (session.isOpen()) {
					try {
						session.close();
					} catch (IOException e) {
					}
				}
				return;
			}
			ServerEndpoint endpoint = mappingClass.getAnnotation(ServerEndpoint.class);
			Authorize authorize = null;
			// An `Authenticated` policy requires a current `UserSession`, while other policies
			// skip the check. A class with no `Authorize` annotation is treated the same as
			// `Authenticated`.
			if (mappingClass.isAnnotationPresent(Authorize.class)) {
				authorize = mappingClass.getAnnotation(Authorize.class);
				if (authorize.policy() == AuthorizePolicy.Authenticated) {
					if (UserSession.current() == null) {
						logger.info(String.format("websocket请求未认证或认证信息已过期，不允许连接", endpoint.value()));
						if (session.isOpen()) {
							try {
								session.close();
							} catch (IOException e) {
							}
						}
						return;
					}
				}
			} else {
				if (UserSession.current() == null) {
					logger.info(String.format("websocket请求未认证或认证信息已过期，不允许连接", endpoint.value()));
					if (session.isOpen()) {
						try {
							session.close();
						} catch (IOException e) {
						}
					}
					return;
				}
			}
			try {
				// Each connection gets its own instance through the no-arg constructor. It is
				// stored before `OnOpen` is dispatched so that `dispatchEvent` can find it.
				Object instance = mappingClass.newInstance();
				endpointInstances.put(session.getId(), instance);
			} catch (InstantiationException | IllegalAccessException e) {
				logger.error(String.format("websocket类实例构造错误，连接关闭：%s", mappingClass.getName()), e);
				try {
					session.close();
				} catch (IOException e1) {
				}
				return;
			}
			// Arguments are keyed by exact type; `dispatchEvent` fills the method parameters whose
			// declared type equals one of these keys.
			Map<Class<?>, Object> params = new HashMap<Class<?>, Object>();
			params.put(Session.class, session);
			params.put(EndpointConfig.class, config);
			dispatchEvent(OnOpen.class, params, session);
		} finally {
			// Cleared in `finally` so the session and any thread-local user state do not remain on
			// a pooled container thread.
			WebSocketContextHolder.clear();
			ThreadLocalManager.clear();
		}
	}

	/**
	 * Parses the raw query by hand, with no URL decoding. For example, `wspath=chat&x=1` gives
	 * `{wspath=chat, x=1}`, and then `endpointClasses.get("chat")`. Keys are trimmed but values
	 * are not. A repeated key such as `wspath=a&wspath=b` makes `Collectors.toMap` throw
	 * `IllegalStateException`.
	 */
	private Class<?> resolveMappingClass(Session session) {
		String queryString = session.getQueryString();
		if (StringUtils.isBlank(queryString)) {
			logger.warn("websocket请求/ws缺少查询参数，无法处理");
			return null;
		}
		String[] queryParamSegments;
		if (queryString.indexOf("&") == -1) {
			queryParamSegments = new String[] { queryString };
		} else {
			queryParamSegments = queryString.split("&");

		}
		// Drops blank segments, segments without `=`, and segments with an empty name such as
		// `=x`.
		Map<String, String> queryParams = Arrays.stream(queryParamSegments).filter(s -> {
			if (StringUtils.isBlank(s)) {
				return false;
			}
			if (s.indexOf("=") == -1) {
				return false;
			}
			if (s.trim().startsWith("=")) {
				return false;
			}
			return true;
		}).collect(Collectors.toMap(paramSegment -> paramSegment.substring(0, paramSegment.indexOf("=")).trim(),
				paramSegment -> {
					if (paramSegment.indexOf("=") == paramSegment.length() - 1) {
						return "";
					}
					return paramSegment.substring(paramSegment.indexOf("=") + 1);
				}));
		if (!queryParams.containsKey(wsPathParamName)) {
			logger.warn(String.format("websocket请求/ws缺少查询参数%s，无法处理", wsPathParamName));
			return null;
		}
		String path = queryParams.get(wsPathParamName);
		// A present but blank value such as `wspath=%20`-free `wspath= ` is rejected here, as is
		// an empty value.
		if (StringUtils.isBlank(path)) {
			logger.warn(String.format("websocket请求/ws查询参数%s值为空，无法处理", wsPathParamName));
			return null;
		}
		Class<?> mappingClass = endpointClasses.get(path);
		if (mappingClass == null) {
			logger.warn(String.format("websocket请求/ws%s未找到映射，无法处理", path));
			return null;
		}
		return mappingClass;
	}

	@OnClose
	public void onClose(Session session, CloseReason closeReason) {
		try {
			WebSocketContextHolder.setWSSession(session);
			Map<Class<?>, Object> params = new HashMap<Class<?>, Object>();
			params.put(Session.class, session);
			params.put(CloseReason.class, closeReason);
			dispatchEvent(OnClose.class, params, session);
		} finally {
			// Removal happens in `finally`, so the instance and any buffered fragments are dropped
			// even if the endpoint's close handler throws.
			endpointInstances.remove(session.getId());
			partialMessages.remove(session.getId());
			WebSocketContextHolder.clear();
			ThreadLocalManager.clear();
		}
	}

	@OnError
	public void onError(Session session, Throwable thr) {
		try {
			WebSocketContextHolder.setWSSession(session);
			Map<Class<?>, Object> params = new HashMap<Class<?>, Object>();
			params.put(Session.class, session);
			params.put(Throwable.class, thr);
			dispatchEvent(OnError.class, params, session);
		} finally {
			WebSocketContextHolder.clear();
			ThreadLocalManager.clear();
		}
	}

	@OnMessage
	public void onMessage(Session session, String message, boolean isLaster) {
		// A non-final fragment is only buffered and nothing is dispatched. For example, parts
		// `ab`, `cd` and then a last part `ef` reach the endpoint as `abcdef`.
		if (!isLaster) {
			partialMessages.computeIfAbsent(session.getId(), k -> new StringBuilder()).append(message);
			return;
		}
		// The buffer is removed, not just read, so the next message starts empty.
		StringBuilder partial = partialMessages.remove(session.getId());
		if (partial != null) {
			message = partial.append(message).toString();
		}
		try {
			WebSocketContextHolder.setWSSession(session);
			Map<Class<?>, Object> params = new HashMap<Class<?>, Object>();
			params.put(Session.class, session);
			params.put(String.class, message);
			dispatchEvent(OnMessage.class, params, session);
		} finally {
			WebSocketContextHolder.clear();
			ThreadLocalManager.clear();
		}

	}

	/**
	 * Returns silently when the session has no instance, for example after a rejected open, or
	 * when the class has no handler for this event.
	 */
	private void dispatchEvent(Class<? extends Annotation> annotation, Map<Class<?>, Object> params, Session session) {
		Object instance = endpointInstances.get(session.getId());
		if (instance == null) {
			return;
		}
		Map<String, Method> methods = annotatedMethods.get(instance.getClass());
		if (methods == null || !methods.containsKey(annotation.getName())) {
			return;
		}
		Method method = methods.get(annotation.getName());
		if (method == null) {
			return;
		}
		Authorize authorize = instance.getClass().getAnnotation(Authorize.class);
		Class<?>[] parameterTypes = method.getParameterTypes();
		if (parameterTypes != null && parameterTypes.length > 0) {
			Object[] args = new Object[parameterTypes.length];
			// The lookup uses the exact type, so a parameter declared as `Exception` in an error
			// handler stays null because the key is `Throwable`; unmatched parameters are passed
			// as null.
			for (int i = 0; i < parameterTypes.length; i++) {
				if (params.containsKey(parameterTypes[i])) {
					args[i] = params.get(parameterTypes[i]);
				}
			}
			// With a current user, the call runs through `ServiceDispatcher.run`. Without one, an
			// `Anonymous` class runs under `runService("admin", ...)`, and any other class is
			// invoked directly.
			if (UserSession.current() != null) {
				ServiceDispatcher.run(() -> {
					invokeMethod(instance, method, args);
				});
			} else {
				if (authorize != null && authorize.policy() == AuthorizePolicy.Anonymous) {
					ServiceDispatcher.runService("admin", () -> {
						invokeMethod(instance, method, args);
					});
				} else {
					invokeMethod(instance, method, args);
				}
			}
		} else {
			if (UserSession.current() != null) {
				ServiceDispatcher.run(() -> {
					invokeMethod(instance, method);
				});
			} else {
				if (authorize != null && authorize.policy() == AuthorizePolicy.Anonymous) {
					ServiceDispatcher.runService("admin", () -> {
						invokeMethod(instance, method);
					});
				} else {
					invokeMethod(instance, method);
				}
			}
		}
	}

	/**
	 * Wraps reflection failures in a `RuntimeException` naming the class and method. The
	 * endpoint's own exception arrives as the cause of the `InvocationTargetException`.
	 */
	private void invokeMethod(Object instance, Method method, Object... args) {
		try {
			method.invoke(instance, args);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new RuntimeException(
					String.format("Websocket方法执行异常：%s.%s", instance.getClass().getName(), method.getName()), e);
		}
	}

}
