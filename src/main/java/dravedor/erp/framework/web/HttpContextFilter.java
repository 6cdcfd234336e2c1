package dravedor.erp.framework.web;

import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.ThreadLocalManager;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 为每个请求绑定当前线程的HttpContext，请求结束后清除HttpContext和ThreadLocalManager中的线程数据
 */
public class HttpContextFilter implements Filter {
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// 无需初始化参数
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpContext.bind((HttpServletRequest) request, (HttpServletResponse) response);
		try {
			chain.doFilter(request, response);
		} finally {
			HttpContext.clear();
			ThreadLocalManager.clear();
		}
	}

	@Override
	public void destroy() {
		// 没有需要释放的资源
	}
}
