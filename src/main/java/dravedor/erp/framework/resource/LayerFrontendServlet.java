/*
 * Serves static front-end files over HTTP GET by mapping a request path that starts with a layer
 * name onto a directory on disk and streaming the named file back. doGet reads the path one
 * segment at a time and picks the front-end directory by layer ("app", "plg", "ext" or any other
 * registered layer) and by whether the matching definition is deployed as Source. It keeps the
 * target file inside that directory before handing it to serveResource. serveResource sets content
 * headers, runs checkIfNoneMatch and then checkIfModifiedSince for conditional requests, and
 * copies the file in 2048-byte chunks.
 */
package dravedor.erp.framework.resource;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class LayerFrontendServlet extends HttpServlet {
	
	private static Logger log = Logger.getLogger(LayerFrontendServlet.class);
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String pathInfo = req.getPathInfo();
		if(StringUtils.isBlank(pathInfo)) {
			resp.sendError(404, "资源路径不允许为空");
			return;
		}
		// The container's path info starts with "/", so dropping one character gives e.g.
		// "app/sales/js/main.js", whose layer name is "app".
		pathInfo = pathInfo.substring(1);
		// The layer name must be followed by a slash, so a bare "/app" is rejected here.
		if(pathInfo.indexOf("/") == -1) {
			resp.sendError(404, "资源路径格式错误");
			return;
		}
		String layerName = pathInfo.substring(0, pathInfo.indexOf("/"));
		LayerDefination layerDefination = null;
		// Any exception from the lookup leaves layerDefination null, so it gets the same 404 as an
		// unknown layer.
		try {
			layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layerName);
		}
		catch(Exception e) {
		}
		if(layerDefination == null) {
			resp.sendError(404, String.format("资源路径格式错误，不存在%s层", layerName));
			return;
		}
		// The leading slash is kept, e.g. "/sales/js/main.js", so the branches below strip it
		// before reading the next segment.
		pathInfo = pathInfo.substring(pathInfo.indexOf("/"));
		File frontendDir;
		if("app".equals(layerName)) {
			if(pathInfo.indexOf("/") == -1) {
				resp.sendError(404, "资源路径格式错误");
				return;
			};
			pathInfo = stripLeadingSlash(pathInfo);
			String solutionName = pathInfo.substring(0, pathInfo.indexOf("/"));
			SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
			if(solutionDefinition == null) {
				resp.sendError(404, String.format("资源路径格式错误，不存在%s应用", solutionName));
				return;
			}
			// Source deployments read from the client project tree under the Dravedor directory;
			// other modes read from the "frontend" folder of the solution's own directory.
			if(solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source) {
				frontendDir = new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s/%s", layerName, solutionName));
			}
			else {
				frontendDir = new File(solutionDefinition.getSolutionDir(), "frontend");
			}
			// The remainder, e.g. "/js/main.js", becomes the file path relative to frontendDir.
			pathInfo = pathInfo.substring(pathInfo.indexOf("/"));
		}
		else if("plg".equals(layerName)) {
			if(pathInfo.indexOf("/") == -1) {
				resp.sendError(404, "资源路径格式错误");
				return;
			};
			pathInfo = stripLeadingSlash(pathInfo);
			String solutionName = pathInfo.substring(0, pathInfo.indexOf("/"));
			SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
			if(solutionDefinition == null) {
				resp.sendError(404, String.format("资源路径格式错误，不存在%s应用", solutionName));
				return;
			}
			pathInfo = pathInfo.substring(pathInfo.indexOf("/"));
			if(pathInfo.indexOf("/") == -1) {
				resp.sendError(404, "资源路径格式错误");
				return;
			}
			pathInfo = stripLeadingSlash(pathInfo);
			String pluginName = pathInfo.substring(0, pathInfo.indexOf("/"));
			SolutionPluginDefinition pluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(pluginName);
			if(pluginDefinition == null) {
				resp.sendError(404, String.format("资源路径格式错误，不存在%s插件", pluginName));
				return;
			}
			if(pluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
				frontendDir = new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s/%s/%s", layerName, solutionName, pluginName));
			}
			else {
				frontendDir = new File(pluginDefinition.getSolutionPluginDir(), "frontend");
			}
			pathInfo = pathInfo.substring(pathInfo.indexOf("/"));
		}
		else if("ext".equals(layerName)) {
			if(pathInfo.indexOf("/") == -1) {
				resp.sendError(404, "资源路径格式错误");
				return;
			};
			pathInfo = stripLeadingSlash(pathInfo);
			String solutionName = pathInfo.substring(0, pathInfo.indexOf("/"));
			// For the extension layer, the segment after "ext" is looked up as an extension name,
			// not as a solution.
			SolutionExtensionDefinition extensionDefinition = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
			if(extensionDefinition == null) {
				resp.sendError(404, String.format("资源路径格式错误，不存在%s扩展", solutionName));
				return;
			}
			if(extensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Source) {
				frontendDir = new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s/%s", layerName, solutionName));
			}
			else {
				frontendDir = new File(extensionDefinition.getSolutionExtensionDir(), "frontend");
			}
			pathInfo = pathInfo.substring(pathInfo.indexOf("/"));
		}
		else if(layerDefination.getDeploymentMode() == LayerDeploymentMode.Source) {
			frontendDir = new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s", layerName));
		}
		else {
			frontendDir = new File(layerDefination.getLayerDir(), "frontend");
		}
		File resourceFile = new File(frontendDir, pathInfo);
		Path frontendPath = frontendDir.toPath().toAbsolutePath().normalize();
		// Both paths are normalized, so ".." segments that climb out of frontendDir fail here.
		// Path.startsWith compares whole name elements, so a sibling such as "frontend2" does not
		// match "frontend".
		if(!resourceFile.toPath().toAbsolutePath().normalize().startsWith(frontendPath)) {
			resp.sendError(404, req.getPathInfo());
			return;
		}
		// Directories and unreadable files are answered with the same 404 as missing files.
		if(Files.exists(resourceFile.toPath()) && !Files.isDirectory(resourceFile.toPath()) && Files.isReadable(resourceFile.toPath())) {
			serveResource(req, resp, resourceFile);
		}
		else {
			resp.sendError(404, req.getPathInfo());
		}
	}
	
	protected void serveResource(HttpServletRequest request, HttpServletResponse response, File resource) throws IOException {
		// The MIME type comes from the container's mapping by file name; if it has none, no
		// content type is set.
		String contentType = getServletContext().getMimeType(resource.getName());
		if (contentType != null) {
			response.setContentType(contentType);
		}
		long contentLength = resource.length();
		// An empty file sends no length header. Lengths that do not fit below Integer.MAX_VALUE
		// are sent as a raw header, because setContentLength takes an int.
		if (contentLength > 0) {
			if (contentLength < Integer.MAX_VALUE) {
				response.setContentLength((int) contentLength);
			} 
			else {
				response.setHeader("content-length", "" + contentLength);
			}
		}
		// The ETag joins size and modification time, e.g. a 512-byte file with lastModified 1000
		// gives "T-512-1000", so it changes when either one changes.
		String eTag = String.format("T-%s-%s", resource.length(), resource.lastModified());
		long lastModified = resource.lastModified();
		// The body is written only when both checks return true; a false result means the check
		// has already set 304 or sent 412.
		if (checkIfNoneMatch(request, response, eTag) && checkIfModifiedSince(request, response, lastModified, eTag)) {
			response.setHeader("ETag", eTag);
			// The formatter is a shared static SimpleDateFormat, which is not thread-safe, so
			// concurrent requests must take its lock.
			synchronized (format) {
				response.setHeader("Last-Modified", format.format(new Date(lastModified)));
			}
			ServletOutputStream ostream = null;
			try {
				ostream = response.getOutputStream();
			} 
			catch (IllegalStateException | IOException e) {
				response.sendError(500, String.format("获取响应输出流错误：%s", request.getPathInfo()));
				return;
			}
			try {
				// Changing the buffer size can throw IllegalStateException once content is
				// written; the container's default buffer is then kept.
				response.setBufferSize(2048);
			} 
			catch (IllegalStateException e) {
				
			}
			try(InputStream istream = new FileInputStream(resource)){
				byte[] bytes = new byte[2048];
				for (int length = -1; (length = istream.read(bytes)) != -1;) {
					ostream.write(bytes, 0, length);
				}
			}
			catch(IOException e) {
				response.sendError(500, String.format("响应资源错误：%s", request.getPathInfo()));
				return;
			}
		}
	}
	
	/**
	 * Returns true when the response should go on; "*" matches any tag, otherwise each
	 * comma-separated entry is compared to eTag after trimming. Example: "abc, T-512-1000" matches
	 * on its second entry.
	 */
	protected boolean checkIfNoneMatch(HttpServletRequest request, HttpServletResponse response, String eTag) throws IOException {
		String headerValue = request.getHeader("If-None-Match");
		if (headerValue != null) {
			boolean conditionSatisfied = false;
			if (!headerValue.equals("*")) {
				StringTokenizer commaTokenizer = new StringTokenizer(headerValue, ",");
				while (!conditionSatisfied && commaTokenizer.hasMoreTokens()) {
					String currentToken = commaTokenizer.nextToken();
					if (currentToken.trim().equals(eTag)) {
						conditionSatisfied = true;
					}
				}
			} 
			else {
				conditionSatisfied = true;
			}
			if (conditionSatisfied) {
				// A match on a method other than GET or HEAD is answered with 412 Precondition
				// Failed instead of 304.
				if (!"GET".equals(request.getMethod()) && !"HEAD".equals(request.getMethod())) {
					response.sendError(412);
					return false;
				}
				response.setStatus(304);
				response.setHeader("ETag", eTag);
				return false;
			}
		}
		return true;
	}

	/**
	 * English day and month names come from Locale.US; no time zone is set, so the JVM default
	 * zone is used.
	 */
	protected static final SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
	
	/**
	 * getDateHeader returns -1 when the header is absent and throws IllegalArgumentException when
	 * it cannot be parsed; both cases let the response go on.
	 */
	private boolean checkIfModifiedSince(HttpServletRequest request, HttpServletResponse response, long lastModified, String eTag) {
		try {
			long headerValue = request.getDateHeader("If-Modified-Since");
			if (headerValue != -1) {
				// The header is ignored when If-None-Match is present. The 1000 ms margin covers
				// the header's one-second resolution: a file modified at 5500 ms against a header
				// of 5000 gives 5500 < 6000, so the answer is 304.
				if (request.getHeader("If-None-Match") == null && lastModified < headerValue + 1000) {
					response.setStatus(304);
					return false;
				}
			}
		}
		catch (IllegalArgumentException illegalArgument) {
			return true;
		}
		return true;
	}
	
	/**
	 * Removes at most one leading slash so the next segment starts at index 0.
	 */
	private String stripLeadingSlash(String pathInfo) {
		if(pathInfo.startsWith("/")) {
			pathInfo = pathInfo.substring(1);
		}
		return pathInfo;
	}

}
