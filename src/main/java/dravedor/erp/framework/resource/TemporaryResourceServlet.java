/*
 * Serves files from the framework temporary directory, addressed by request path info, through
 * GET. A blank path gives 404, an anonymous request needs a pattern in temporaryPublicReadPaths
 * that matches the whole path, and the file must resolve inside the temporary directory and be a
 * regular file. The servlet then sets MIME type, length, ETag and Last-Modified and copies the
 * file bytes to the response. The pattern list is filled from
 * ResourceUtils.addTemporaryPublicReadPath and shared by all requests.
 */
package dravedor.erp.framework.resource;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.security.UserSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * 临时资源文件访问端点
 */
public class TemporaryResourceServlet extends HttpServlet {
    protected static final SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    /**
     * Package-visible so ResourceUtils can add entries; each entry is a regex matched against the
     * full path info.
     */
    static List<String> temporaryPublicReadPaths = new ArrayList<>();

    /**
     * 实现HTTP请求GET请求
     *
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        serveTemporaryFile(request, response, true);
    }

    /**
     * 处理GET请求
     *
     * @param request
     * @param response
     * @param content
     * @throws java.io.IOException
     * @throws ServletException
     */
    private void serveTemporaryFile(HttpServletRequest request, HttpServletResponse response, boolean content) throws IOException, ServletException {
        // 定义资源输出策略
        boolean serveContent = content;
        String path = request.getPathInfo();

        // Checked before the login test, so a blank path gives 404 even without a session; it also
        // keeps the matches call below from receiving a null path.
        if (StringUtils.isBlank(path)) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            response.getOutputStream().write(String.format("%s 资源文件路径错误：%s", HttpServletResponse.SC_NOT_FOUND, request.getRequestURI().substring(request.getContextPath().length())).getBytes());
            return;
        }

        // String.matches requires the whole path to fit, e.g. "/export/.*\.xlsx" accepts
        // "/export/r.xlsx" but not "/export/r.xlsx.bak".
        if (UserSession.current() == null && (temporaryPublicReadPaths == null || temporaryPublicReadPaths.stream().filter(pathPolicy -> path.matches(pathPolicy)).count() == 0)) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            response.getOutputStream().write(String.format("%s 资源文件%s不支持匿名访问", HttpServletResponse.SC_FORBIDDEN, request.getRequestURI().substring(request.getContextPath().length())).getBytes());
            return;
        }

        // An empty child name yields the temporary directory itself, which serves as the base for
        // the containment check.
        File tmpDir = new File(FrameworkEnvironment.getTmpDir(), "");
        // Path info keeps its leading slash, e.g. "/a/b.txt" under directory T resolves to
        // T/a/b.txt.
        File resourceFile = new File(FrameworkEnvironment.getTmpDir(), path);

        //资源文件不存在
        if (!isWithinDirectory(tmpDir, resourceFile) || !resourceFile.exists() || !resourceFile.isFile()) {
            // A file outside the directory, a missing file and a directory all get the same 404,
            // so the response does not reveal which check failed.
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            response.getOutputStream().write(String.format("%s 资源文件%s不存在", HttpServletResponse.SC_NOT_FOUND, request.getRequestURI().substring(request.getContextPath().length())).getBytes());
            return;
        }

        // Identify the MIME type of the file
        String contentType = getServletContext().getMimeType(resourceFile.getName());
        if (contentType != null) {
            response.setContentType(contentType);
        }

        // Set content length
        long contentLength = resourceFile.length();
        // A zero-length file sends headers only; lengths from Integer.MAX_VALUE up go in a raw
        // header because the int setter cannot hold them.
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
        response.setHeader("ETag", String.format("T-%s-%s", resourceFile.length(), resourceFile.lastModified()));
        // SimpleDateFormat holds mutable state and is shared across requests, so formatting
        // happens under its lock.
        synchronized (format) {
            response.setHeader("Last-Modified", format.format(new Date(resourceFile.lastModified())));
        }

        // Get the output stream
        ServletOutputStream ostream = null;
        PrintWriter writer = null;

        if (serveContent) {
            try {
                // When a writer already owns the response, the code falls back to the writer only
                // for text, XML, JavaScript or unknown types; other types rethrow the exception.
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
                // Ignored when the response is already committed; the copy does not depend on the
                // buffer size.
                response.setBufferSize(2048);
            } catch (IllegalStateException e) {
                // Silent catch
            }

            // Copy the input stream to our output stream (if requested)
            try (InputStream istream = new FileInputStream(resourceFile)) {
                // 将文件输出到响应流
                if (ostream != null) {
                    // Optimized for byte requests
                    byte[] bytes = new byte[2048];
                    int length = -1;
                    // Copies the bytes in 2048-byte chunks; the try block closes the file stream,
                    // and the response stream is left open.
                    while ((length = istream.read(bytes)) != -1) {
                        ostream.write(bytes, 0, length);
                    }
                } else if (writer != null) {
                    // Optimized for character requests

                    InputStreamReader reader = new InputStreamReader(istream);

                    // The character path decodes the file with the platform default charset.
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
     * 判断文件是否位于指定目录之内
     *
     * @param baseDir
     * @param file
     * @return
     * @throws java.io.IOException
     */
    private static boolean isWithinDirectory(File baseDir, File file) throws IOException {
        // Canonical forms resolve ".." and symbolic links before the comparison, and
        // Path.startsWith compares whole name elements: T/../etc/x resolves outside T and fails,
        // and a sibling directory T2 does not count as inside T.
        return file.getCanonicalFile().toPath().startsWith(baseDir.getCanonicalFile().toPath());
    }
}
