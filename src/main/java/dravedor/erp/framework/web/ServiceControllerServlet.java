/*
 * Serves the service-call endpoint: GET is handled exactly like POST, which passes the raw
 * "request" parameter to the ServiceController from ObjectContainer and writes the returned string
 * back as a UTF-8 JSON body.
 */
package dravedor.erp.framework.web;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.Logger;

import java.io.IOException;
import java.nio.charset.Charset;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ServiceControllerServlet extends HttpServlet {
    private static final long serialVersionUID = 1582890088857210541L;
    
    private static Logger log = Logger.getLogger(ServiceControllerServlet.class);
    
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doPost(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // getSession(false) never creates a session; the id is used only in the debug log and
        // stays null when the client has none.
        HttpSession httpSession = req.getSession(false);
        String httpSessionId = null;
        if (httpSession != null) {
            httpSessionId = httpSession.getId();
        }
        log.debug("进入ServiceControllerServlet，httpSession："+httpSessionId);
        // The result is passed directly to getBytes, so a null return from call would throw
        // NullPointerException before anything is written.
        String result = ObjectContainer.getInstance(ServiceController.class).call(req.getParameter("request"));
        // The declared charset matches the UTF-8 encoding used for the bytes on the next line.
        resp.setContentType("application/json;charset=utf-8");
        resp.getOutputStream().write(result.getBytes(Charset.forName("utf-8")));
        log.debug("ServiceControllerServlet doPost执行完成");
    }
    
}
