/*
 * Wraps the shared ResourceManager to delete, rename, create, list and count attachments, and to
 * bundle several of them into one zip in a temporary folder. Each method looks up the
 * ResourceManager from ObjectContainer on every call, so no state is kept between calls. Most
 * methods log failures and return false or an empty list, while sizeOfAttachments and
 * batchDownload let errors reach the caller.
 */
package dravedor.erp.gotmodel.services;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.resource.ResourceItem;
import dravedor.erp.framework.resource.ResourceManager;
import dravedor.erp.framework.tools.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

/**
 * <p>
 * 附件服务实现
 * </p>
 */
public class AttachmentServiceImpl implements AttachmentService {
	/**
	 * 日志
	 */
	private static Logger log = Logger.getLogger(AttachmentServiceImpl.class);

	@Override
	public boolean deleteFile(String path) {
		ResourceManager resourceManager = ObjectContainer.getInstance(ResourceManager.class);
		try {
			// Returns true even when nothing existed at the path, so false means only that the
			// check or removal threw.
			if(resourceManager.exists(path)) {
				resourceManager.removeItem(path);
			}
			return true;
		}catch(Exception e) {
			log.warn(String.format("附件删除错误：%s",path),e);
			return false;
		}
	}

	@Override
	public boolean renameFile(String path, String name) {
		ResourceManager resourceManager = ObjectContainer.getInstance(ResourceManager.class);
		try {
			// Rejecting separators and "." or ".." keeps the item in its current directory.
			if(!isPlainName(name)) {
				log.warn(String.format("附件重命名失败：%s - > %s",path,name));
				return false;
			}
			// Keeps everything up to and including the last "/" and swaps the final segment:
			// "attachments/a/x.txt" with "y.txt" gives "attachments/a/y.txt". With no "/",
			// lastIndexOf gives -1, so the prefix is empty.
			resourceManager.moveItem(path,
					path.substring(0, path.lastIndexOf("/") + 1) + name
					);
			return true;
		}catch(Exception e) {
			log.warn(String.format("附件重命名失败：%s - > %s",path,name),e);
			return false;
		}
	}

	@Override
	public boolean createFile(String path, byte[] fileBytes) {
		ResourceManager resourceManager = ObjectContainer.getInstance(ResourceManager.class);
		try {
			resourceManager.putItem(path,fileBytes);
			return true;
		}catch(Exception e) {
			log.warn(String.format("附件创建失败：%s",path),e);
			return false;
		}
	}

	@Override
	public List<String> listAttachments(String path) {
		ResourceManager resourceManager = ObjectContainer.getInstance(ResourceManager.class);
		try {
			// The path is wrapped as "attachments/<path>/", and only item names are returned.
			return resourceManager.listItems("attachments/" + path + "/",false)
					.stream().map(ResourceItem::getName)
					.collect(Collectors.toList());
		}catch(Exception e) {
			log.warn(String.format("获取附件列表失败：%s",path),e);
			return Collections.emptyList();
		}
	}

	@Override
	public int sizeOfAttachments(String path) {
		ResourceManager resourceManager = ObjectContainer.getInstance(ResourceManager.class);
		// Unlike listAttachments, exceptions here are not caught and reach the caller.
		return resourceManager.listItems("attachments/" + path + "/",false).size();
	}
	


	@Override
	public String batchDownload(String path, List<String> attachments) {
		// A random UUID folder keeps concurrent downloads from mixing files.
		File baseTemplatePath = new File(FrameworkEnvironment.getTmpDir(),UUID.randomUUID().toString());
		baseTemplatePath.mkdirs();

		ResourceManager resourceManager = ObjectContainer.getInstance(ResourceManager.class);
		for(int i = 0;i < attachments.size();i ++) {
			// One bad name aborts the whole batch before the zip is built.
			if(!isPlainName(attachments.get(i))) {
				throw new ERPException(ERPExceptionType.ERROR
						, String.format("附件名称无效：%s", attachments.get(i)));
			}
			String relativePath = path + "/" + attachments.get(i);
			// Names with no stored item are skipped silently.
			if(resourceManager.exists(relativePath)) {
				File target = new File(baseTemplatePath,attachments.get(i));
				try {
					FileUtils.writeByteArrayToFile(target, resourceManager.getItemBytes(relativePath));
				} catch (IOException e) {
					throw new ERPException(ERPExceptionType.ERROR
							, String.format(
									"附件写入失败：%s"
									, attachments.get(i)
									)
							,e
							);
				}
			}
		}
		File zipFile = new File(baseTemplatePath,System.currentTimeMillis() + ".zip");
		try {
			// listFiles() runs before the zip exists, so the archive does not include itself.
			ZipUtil.zipFiles(zipFile, null, baseTemplatePath.listFiles());
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR
					, "批量附件下载压缩错误：" + zipFile.getAbsolutePath()
					,e
					);
		}

		// The returned "@tmp/<uuid>/<millis>.zip" names the zip relative to the temp directory.
		return "@tmp/" + baseTemplatePath.getName() + "/" + zipFile.getName();
	}

	/**
	 * 判断是否为不含路径的单一文件名
	 */
	private static boolean isPlainName(String name) {
		return !name.contains("/") && !name.contains("\\")
				&& !name.equals(".") && !name.equals("..");
	}

}
