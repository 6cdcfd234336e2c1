/*
 * Accepts a multipart upload from a logged-in session and stores each file part either on disk
 * under the environment's temp directory or in the ResourceManager. The proccess method takes a
 * target directory and an optional file name from the URL-decoded path parameter, then parses the
 * request with commons-fileupload. It then names and writes every non-form part. isWithin checks
 * both the target directory and each resolved file against leaving their base directory.
 */
package dravedor.erp.framework.tools.io;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.resource.ResourceManager;
import dravedor.erp.framework.security.UserSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;

/** 
 * 文件上传实现类
 */
public class FileUpLoadManagerImpl implements FileUpLoadManager {
	
	/**
	 * Passed to setSizeMax, so it caps the whole multipart request in bytes, not each file
	 * separately.
	 */
	private int maxUploadSize=1744830464;
	
	/**
	 * A requested name ending in this marker takes its extension from the uploaded file's own
	 * name.
	 */
	private String placeholderSuffix = ".{suffix}";
	/**
	 * HTTP 请求处理方法
	 */
	@Override
	public void proccess(HttpServletRequest request, HttpServletResponse response)
			throws UnsupportedEncodingException {
		String queryStringutf8;
		String fileName = null;
		int lastPathSeparatorIndex;
		File storageAbsolutePath = null;
		boolean temporary = false;
		//设置字符集为utf-8，防止出现中文乱码现象
		request.setCharacterEncoding("utf-8");
		queryStringutf8 = request.getParameter("path");
		if(queryStringutf8 == null){
			throw new ERPException(ERPExceptionType.ERROR, "上传失败：缺少路劲信息");
		}
		if(UserSession.current() == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("上传失败：当前请求未登录，不允许上传：%s", queryStringutf8));
		}
		String path = URLDecoder.decode(queryStringutf8, "UTF-8").trim();
		// The last segment counts as a file name only if the slash is neither first nor last and
		// the segment holds a dot; e.g. "docs/a/report.pdf" gives directory "docs/a" and name
		// "report.pdf", while "docs/a/" keeps the whole path as the directory.
		if((lastPathSeparatorIndex = path.lastIndexOf("/")) != -1 && lastPathSeparatorIndex != 0 && lastPathSeparatorIndex != path.length() - 1) {
			String lastPathSegment = path.substring(path.lastIndexOf("/") + 1);
			if(lastPathSegment.lastIndexOf(".") != -1) {
				fileName = path.substring(lastPathSeparatorIndex + 1);
				path = path.substring(0, lastPathSeparatorIndex);
			}
		}
		// The five-character "@tmp/" prefix is stripped and the rest resolved under the temp dir;
		// a path such as "@tmp/../x" that canonicalises outside it is rejected before any parsing.
		if(path.startsWith("@tmp/")) {
			File tmpDir = ObjectContainer.getInstance(DravedorEnvironment.class).getTmpDir();
			storageAbsolutePath = new File(tmpDir, path.substring(5));
			if(!isWithin(tmpDir, storageAbsolutePath)) {
				throw new ERPException(ERPExceptionType.ERROR, "上传失败：路径超出允许范围：" + queryStringutf8);
			}
			temporary = true;
		}
		response.setContentType("text/html;charset=UTF-8");
		//创建文件项目工程类
		DiskFileItemFactory factory = new DiskFileItemFactory();
		//设置阈值：文件不超过4K时放于内存中，否则放于硬盘中的临时路径下
		factory.setSizeThreshold(4096);
		//创建上传组件
		ServletFileUpload upload = new ServletFileUpload(factory);
		//设置请求的最大大小
		upload.setSizeMax(maxUploadSize);
		try {
			//使用request解析器，解析结果放在List
			List<FileItem> fileItems = upload.parseRequest(request);
			// Counted first so that, with several file parts, each keeps its own uploaded name
			// instead of all sharing the name taken from the path.
			int fileItemCount = 0;
			for(FileItem item : fileItems) {
				if(!item.isFormField()) {
					fileItemCount++;
				}
			}
			//遍历文件
			for(FileItem fileItem : fileItems) {
				//判断是否是文件项目
				if (!fileItem.isFormField()) {
					try {
						if(StringUtils.isBlank(fileName) || fileItemCount > 1) {
							//获取上传的文件名
							fileName = fileItem.getName();
						}
						// E.g. "report.{suffix}" with uploaded "scan.PDF" becomes "report.PDF"; if
						// the uploaded name has no dot, the marker is simply dropped, leaving
						// "report".
						if(fileName != null && fileName.endsWith(placeholderSuffix) && fileName.length() > placeholderSuffix.length()) {
							String name = fileItem.getName();
							if(name.lastIndexOf(".") != -1) {
								String actualSuffix = name.substring(name.lastIndexOf(".") + 1);
								fileName = fileName.substring(0, fileName.length() - placeholderSuffix.length()) + "." + actualSuffix;
							} else {
								fileName = fileName.substring(0, fileName.length() - placeholderSuffix.length());
							}
						}
						if(temporary) {
							File storageFile = new File(storageAbsolutePath, fileName);
							// Checked per file because the name may come from the client's upload
							// and can contain separators or ".." that would leave the directory.
							if(!isWithin(storageAbsolutePath, storageFile)) {
								throw new ERPException(ERPExceptionType.WARN, "文件名无效：" + fileName);
							}
							File storeageParentDir = storageFile.getParentFile();
							if(storeageParentDir.exists()) {
								if(storeageParentDir.isFile()) {
									throw new ERPException(ERPExceptionType.WARN, "无法创建父目录，因为已存在与父目录同名的文件：" + storeageParentDir.getAbsolutePath());
								}
							} else {
								if(! storeageParentDir.mkdirs()) {
									throw new ERPException(ERPExceptionType.WARN, "创建父目录失败：" + storeageParentDir.getAbsolutePath());
								}
							}
							// Names without a dot are written from the item's bytes through a
							// stream; names with a dot go through FileItem.write.
							if(fileName.indexOf(".") == -1) {
								try(FileOutputStream outStream = new FileOutputStream(storageFile)){
									outStream.write(fileItem.get());
								}
							} else {
								fileItem.write(storageFile);
							}
						} else {
							// Non-temporary uploads are stored under the key directory plus "/"
							// plus name and passed over as an input stream.
							ObjectContainer.getInstance(ResourceManager.class).putItem( path + "/" + fileName, fileItem.getInputStream());
						}
					} catch (Exception e) {
						// ERPExceptions, such as those from the name and directory checks, pass
						// unchanged; any other failure is wrapped with an upload-failed message.
						if(e instanceof ERPException) {
							throw (ERPException) e;
						} else {
							throw new ERPException("上传文件失败", e);
						}
					}
				}
			}
		} catch (Throwable e) {
			// Whatever escapes parsing or the loop, ERPException included, is rethrown as a new
			// ERPException built from it.
			throw new ERPException(e);
		}
	
	}

	/**
	 * Compares canonical paths, so ".." and links are resolved first; the appended separator stops
	 * "/tmp/ab" from matching base "/tmp/a". An equal path counts as within, and any IOException
	 * counts as outside.
	 */
	private static boolean isWithin(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
}
