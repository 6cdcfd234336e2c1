package dravedor.erp.framework.core;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 当前线程的HTTP请求上下文，由请求过滤器在每次请求时绑定、请求结束后清除
 */
public final class HttpContext {
	private static final ThreadLocal<HttpContext> holder = new ThreadLocal<HttpContext>();

	/**
	 * 非HTTP请求线程（后台任务、WebSocket等）使用的空上下文
	 */
	private static final HttpContext EMPTY = new HttpContext(null, null);

	private final HttpServletRequest request;
	private final HttpServletResponse response;

	private HttpContext(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
	}

	/**
	 * 获取当前线程的HTTP上下文，未绑定时返回请求和响应都为null的上下文
	 */
	public static HttpContext current() {
		HttpContext context = holder.get();
		return context == null ? EMPTY : context;
	}

	/**
	 * 为当前线程绑定请求和响应
	 */
	public static void bind(HttpServletRequest request, HttpServletResponse response) {
		holder.set(new HttpContext(request, response));
	}

	/**
	 * 清除当前线程绑定的上下文
	 */
	public static void clear() {
		holder.remove();
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	/**
	 * 获取当前请求已存在的HttpSession，不创建新的会话
	 */
	public HttpSession getSession() {
		return request == null ? null : request.getSession(false);
	}
}
