/*
 * Servlet entry point for file uploads that handles GET and POST the same way. It stamps the
 * current thread with a fresh random id under the session-id key, binds the default data area to
 * that id when there is no HTTP session, and then passes the request and response to the
 * container-managed FileUpLoadManager.
 */
package dravedor.erp.framework.tools.io;

import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.exception.ExceptionConstants;
import dravedor.erp.framework.exception.ExceptionPolicy;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 文件上传功能的Servlet接口，在线程中完成基本参数设置后交由FileUpLoadManager处理。
 */
public class FileUpLoad extends HttpServlet {
	
	private static final long serialVersionUID = -2490011423720767160L;
	/**
	 * HTTP 请求处理方法
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		try {	
			// A new UUID is made for every request, so each request thread gets its own key for
			// thread-local state.
			String dravedorSessionId = UUID.randomUUID().toString();
			ThreadLocalManager.setProperty(ThreadConstants.DRAVEDOR_SESSION_ID, dravedorSessionId);
			HttpSession httpSession = HttpContext.current().getSession();
			// Without an HTTP session, the per-request id is mapped to the default data area, so
			// later code still finds one.
			if(httpSession == null) {
				ThreadLocalManager.setProperty(dravedorSessionId, DataAreaHelper.getDefaultDataArea());
			}
			ObjectContainer.getInstance(FileUpLoadManager.class).proccess(request, response);
		} catch(Exception e) {
			// Failures are given to the upload exception policy and not rethrown, so the servlet
			// container sees a normal return.
			ExceptionPolicy.handleException(e, ExceptionConstants.FILE_UPLOAD_EXCEPTION_POLICY);
		}
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
	IOException {
		// POST uploads take the same path as GET.
		doGet(request,response);
	}
	
}
