/*
 * Serves stored resources over HTTP through the ResourceManager found in ObjectContainer, and
 * lists resource names as JSON. GET and POST both go to doGet, which sends path info "/list" to
 * writeResourceList and every other path to serveFile. HEAD also goes to serveFile, but a body is
 * written only for include dispatches. serveFile checks for a login or a matching public pattern,
 * checks that the resource exists, sets MIME type, length, ETag and Last-Modified, then copies the
 * first listed item to the response. The static pattern list and date format are shared by all
 * requests, and patterns are added through addPublicReadPath.
 */
package dravedor.erp.framework.resource;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.UserSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * 资源文件访问端点
 */
public class ResourceServlet extends HttpServlet {
    private static final Logger logger = Logger.getLogger(ResourceServlet.class);
    /**
     * Shared by all requests; SimpleDateFormat keeps mutable state, so each use below is wrapped
     * in synchronized (format). The pattern gives the HTTP date form with US month and day names.
     */
    protected static final SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    // 无需登录即可访问的资源路径（正则表达式）
    private static List<String> publicReadPaths = new ArrayList<>();

    /**
     * 实现HTTP请求GET请求
     *
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Exact match only, so "/list/" or "/list/x" falls through to serveFile.
        if ("/list".equals(request.getPathInfo())) {
            writeResourceList(request, response);
        } else {
            serveFile(request, response, true);
        }
    }

    /**
     * 实现HTTP请求POST请求
     *
     * @param request
     * @param response
     * @throws java.io.IOException
     * @throws ServletException
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doGet(request, response);
    }

    /**
     * 实现HTTP请求HEAD请求
     *
     * @param request
     * @param response
     * @throws java.io.IOException
     * @throws ServletException
     */
    @Override
    protected void doHead(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // Only serve the data content when the request is an include dispatch
        boolean serveContent = DispatcherType.INCLUDE.equals(request.getDispatcherType());
        serveFile(request, response, serveContent);
    }

    /**
     * 输出资源文件
     *
     * @param request
     * @param response
     * @param content
     * @throws java.io.IOException
     * @throws ServletException
     */
    private void serveFile(HttpServletRequest request, HttpServletResponse response, boolean content) throws IOException, ServletException {
        // 文件路径
        String path = request.getPathInfo();
        // 定义资源输出策略
        boolean serveContent = content;

        // Anonymous requests pass only when some pattern matches the whole path, since
        // String.matches anchors both ends: pattern "/public/.*" accepts "/public/a.png" but not
        // "/img/public/a.png". A request with a session skips the pattern check entirely.
        if (UserSession.current() == null && (publicReadPaths == null || publicReadPaths.stream().filter(pathPolicy -> path.matches(pathPolicy)).count() == 0)) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            // The message echoes the request URI minus the context path, e.g. "/app/res/a.png"
            // with context "/app" gives "/res/a.png".
            response.getOutputStream().write(String.format("%s 资源文件%s不支持匿名访问", HttpServletResponse.SC_FORBIDDEN, request.getRequestURI().substring(request.getContextPath().length())).getBytes());
            return;
        }

        ResourceManager resourceManager = ObjectContainer.getInstance(ResourceManager.class);

        if (!resourceManager.exists(path)) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            response.getOutputStream().write(String.format("%s 资源文件%s不存在", HttpServletResponse.SC_NOT_FOUND, request.getRequestURI().substring(request.getContextPath().length())).getBytes());
            return;
        }

        // A second lookup after exists: an empty non-recursive listing is also answered with 404,
        // so the findFirst below always has an element to take.
        Collection<ResourceItem> listItems = resourceManager.listItems(path, false);
        if (listItems.isEmpty()) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            response.getOutputStream().write(String.format("%s 资源文件%s不存在", HttpServletResponse.SC_NOT_FOUND, request.getRequestURI().substring(request.getContextPath().length())).getBytes());
            return;
        }

        // Only the first item the manager returns is served; its name picks the MIME type, and its
        // size, modification time and path drive the headers and the stream.
        ResourceItem resourceItem = listItems.stream().findFirst().get();

        // Identify the MIME type of the file
        String contentType = getServletContext().getMimeType(resourceItem.getName());
        if (contentType != null) {
            response.setContentType(contentType);
        }

        // Set content length
        long contentLength = resourceItem.size();
        // A size of zero or less sends the headers with no body. Below Integer.MAX_VALUE
        // (2147483647) the int setter is used; from that value up, e.g. 3000000000 bytes, the
        // length goes out as a raw header string because the int cast would overflow.
        if (contentLength > 0) {
            if (contentLength < Integer.MAX_VALUE) {
                response.setContentLength((int) contentLength);
            } else {
                // Set the corresponding HTTP header
                response.setHeader("content-length", "" + contentLength);
            }
        } else {
            serveContent = false;
        }

        // Set the ETag and Last-Modified headers
        response.setHeader("ETag", String.format("T-%s-%s", resourceItem.size(), resourceItem.lastModified()));
        synchronized (format) {
            response.setHeader("Last-Modified", format.format(new Date(resourceItem.lastModified())));
        }

        // Get the output stream
        ServletOutputStream ostream = null;
        PrintWriter writer = null;

        if (serveContent) {
            try {
                // getOutputStream throws IllegalStateException when getWriter was already used on
                // this response, as can happen in an include; text-like or unknown types then fall
                // back to the writer, and all other types rethrow.
                ostream = response.getOutputStream();
            } catch (IllegalStateException e) {
                // If it fails, we try to get a Writer instead if we're
                // trying to serve a text file
                if (contentType == null || contentType.startsWith("text") || contentType.endsWith("xml")
                        || contentType.contains("/javascript")) {
                    writer = response.getWriter();
                } else {
                    throw e;
                }
            }

            // Set buffer size for output, which is used for copying files
            try {
                // setBufferSize fails once content has been written or the response committed; the
                // copy still works with the existing buffer, so the failure is ignored.
                response.setBufferSize(2048);
            } catch (IllegalStateException e) {
                // Silent catch
            }

            // Copy the input stream to our output stream (if requested)
            try (InputStream istream = resourceManager.getItemStream(resourceItem.getPath())) {
                // 将文件输出到响应流
                if (ostream != null) {
                    // Optimized for byte requests
                    byte[] bytes = new byte[2048];
                    int length = -1;
                    // Copies 2048-byte chunks until read returns -1; the try-with-resources closes
                    // the input stream but leaves the response stream open.
                    while ((length = istream.read(bytes)) != -1) {
                        ostream.write(bytes, 0, length);
                    }
                } else if (writer != null) {
                    // Optimized for character requests

                    InputStreamReader reader = new InputStreamReader(istream);

                    // The reader decodes the bytes with the platform default charset before they
                    // reach the writer.
                    char[] buffer = new char[2048];
                    int length = buffer.length;
                    while ((length = reader.read(buffer)) != -1) {
                        writer.write(buffer, 0, length);
                    }
                }
            }
        }
    }

    /**
     * 以JSON形式输出请求参数path所指路径下的资源文件名称列表
     *
     * @param request
     * @param response
     */
    private void writeResourceList(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Always answers with HTTP 200 and reports failure inside the JSON: errcode 403 without a
        // session, 404 for a blank path parameter, otherwise 0 with data holding item names, e.g.
        // {"errcode":0,"errmsg":"","data":["a.png","b.txt"]}. Unlike serveFile, public patterns do
        // not allow anonymous listing.
        JSONObject resultJson = new JSONObject();
        resultJson.put("errcode", 0);
        resultJson.put("errmsg", "");

        if (UserSession.current() == null) {
            resultJson.put("errcode", 403);
            resultJson.put("errmsg", "获取资源列表失败：当前请求未登录");
        } else {
            String resourcePath = request.getParameter("path");
            if (StringUtils.isBlank(resourcePath)) {
                resultJson.put("errcode", 404);
                resultJson.put("errmsg", "获取资源列表失败：资源路径为空");
            } else {
                JSONArray resourceArrays = new JSONArray();

                // Non-recursive, so only names from the single level the manager lists are
                // returned; an empty listing still gives errcode 0 with an empty array.
                ObjectContainer.getInstance(ResourceManager.class).listItems(resourcePath, false).forEach((resourceItem) -> {
                    resourceArrays.add(resourceItem.getName());
                });

                resultJson.put("data", resourceArrays);
            }
        }

        response.setContentType("application/json;charset=" + "utf-8");

        ServletOutputStream ostream = response.getOutputStream();
        ostream.write(resultJson.toJSONString().getBytes("UTF-8"));
        ostream.flush();
    }

    /**
     * 添加公共可读路径
     *
     * @param path
     */
    synchronized static void addPublicReadPath(String path) {
        // Blank and duplicate patterns are ignored. synchronized serialises additions, and each
        // entry is later used as a full-match regex in serveFile.
        if (StringUtils.isBlank(path)) {
            return;
        }

        if (!publicReadPaths.contains(path)) {
            publicReadPaths.add(path);
        }
    }
}
