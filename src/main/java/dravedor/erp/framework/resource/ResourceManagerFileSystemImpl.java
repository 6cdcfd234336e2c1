/*
 * Stores resources as plain files under one base directory, which is fixed when the object is
 * built and created if it is absent. Each public method first normalises the caller's path the
 * same way: it trims it, turns backslashes into forward slashes and drops one leading slash. It
 * then maps the path through resolveItemPath, which refuses any path that leaves the base
 * directory. Reading, writing, deleting, copying and moving then act directly on the file system.
 * listItems reports files as ResourceItemImpl objects whose paths are relative to the base and use
 * forward slashes.
 */
package dravedor.erp.framework.resource;

import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

class ResourceManagerFileSystemImpl implements ResourceManager {

	private final static Logger log = Logger.getLogger(ResourceManagerFileSystemImpl.class);
	/**
	 * Set once in the constructor; every item path is resolved against it and every listed path is
	 * relativised from it.
	 */
	private Path basePath;
	
	ResourceManagerFileSystemImpl() {
		DravedorEnvironment environment = ObjectContainer.getInstance(DravedorEnvironment.class);
		ConfigurationSection resourceConfigurationSection = environment.getConfiguration().getSection("resource-configuration");
		// The fallback applies when the section is missing or the property is blank; it points to
		// a "Resource" folder beside the container directory.
		if(resourceConfigurationSection == null || StringUtils.isBlank(resourceConfigurationSection.getProperty("dravedor.framework.resource.basePath"))) {
			this.basePath = new File(environment.getContainerDir(), "../Resource").toPath();
		}
		else {
			this.basePath = Paths.get(resourceConfigurationSection.getProperty("dravedor.framework.resource.basePath"));
		}
		// An existing plain file at the base path is an error; a missing base path is created
		// along with any missing parents.
		if(Files.exists(this.basePath) && !Files.isDirectory(basePath)) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("资源路径%s已存在且非文件夹", basePath));
		}
		if(!Files.exists(this.basePath)) {
			try {
				Files.createDirectories(this.basePath);
			} 
			catch (IOException e) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("创建资源基准目录%s错误", basePath), e);
			}
		}
		log.info(String.format("资源文件基准路径：%s", this.basePath.normalize()));
	}
	
	@Override
	public Collection<ResourceItem> listItems(String path, boolean recursive) {
		// Stays an empty list when the target does not exist, so a missing path lists nothing
		// rather than failing.
		Collection<File> files = Collections.emptyList();
		// A blank path, "/" or "\" all mean the whole base directory.
		if(StringUtils.isBlank(path) || "/".equals(path.trim()) || "\\".equals(path.trim())) {
			File baseResourceDir = this.basePath.toFile();
			if(baseResourceDir.exists()) {
				// A null extension filter lists every file; recursive decides whether
				// subdirectories are walked.
				files = FileUtils.listFiles(baseResourceDir, null, recursive);
			}
		}
		else {
			path = path.trim().replace("\\", "/");
			if(path.startsWith("/")) {
				path = path.substring(1);
			}
			File resourceFile = resolveItemPath(path).toFile();
			if(resourceFile.exists()) {
				if(resourceFile.isDirectory()) {
					files = FileUtils.listFiles(resourceFile, null, recursive);
				}
				else {
					// A path naming a single file yields a one-element list.
					files = Arrays.asList(resourceFile);
				}
			}
		}
		
		return files.stream().
				filter(File::isFile).
				map(file -> {
					// For example, base "/data/Resource" and file "/data/Resource/img/a.png" give
					// "img/a.png"; backslashes are replaced so Windows paths look the same.
					String relativePath = this.basePath.relativize(file.toPath()).toString().replace("\\", "/");
					return new ResourceItemImpl(relativePath, file.length(), file.lastModified());
				}).
				collect(Collectors.toList());
	}

	@Override
	public InputStream getItemStream(String path) {
		if(StringUtils.isBlank(path)) {
			throw new IllegalArgumentException("资源路径不允许为空");
		}
		path = path.trim().replace("\\", "/");
		// Only a bare "/" is rejected here; other paths go on to resolveItemPath's range check.
		if("/".equals(path)) {
			throw new IllegalArgumentException("资源路径无效，不允许为根路径");
		}
		Path resourcePath = resolveItemPath(path.startsWith("/") ? path.substring(1) : path);
		// A missing path and a directory both raise IllegalArgumentException, as does a failed
		// open, so callers see one exception type for "not found". The caller owns the returned
		// stream and must close it.
		if(!Files.exists(resourcePath) || Files.isDirectory(resourcePath)) {
			throw new IllegalArgumentException(String.format("资源文件不存在%s", path));
		}
		try {
			return new FileInputStream(resourcePath.toFile());
		} 
		catch (FileNotFoundException e) {
			throw new IllegalArgumentException(String.format("资源文件不存在%s", path));
		}
	}

	@Override
	public void removeItem(String path) {
		if(StringUtils.isBlank(path)) {
			throw new IllegalArgumentException("资源路径不允许为空");
		}
		path = path.trim().replace("\\", "/");
		if("/".equals(path)) {
			throw new IllegalArgumentException("资源路径无效，不允许为根路径");
		}
		Path resourcePath = resolveItemPath(path.startsWith("/") ? path.substring(1) : path);
		// Deleting something that is already gone does nothing; a directory is removed together
		// with its contents.
		if(!Files.exists(resourcePath)) {
			return;
		}
		try {
			if(Files.isDirectory(resourcePath)) {
				FileUtils.deleteDirectory(resourcePath.toFile());
			}
			else {
				resourcePath.toFile().delete();
			}
		} 
		catch (IOException e) {
			throw new RuntimeException(String.format("资源文件%s删除错误", path), e);
		}
	}
	
	@Override
	public void putItem(String path, byte[] bytes) {
		if(StringUtils.isBlank(path)) {
			throw new IllegalArgumentException("资源路径不允许为空");
		}
		path = path.trim().replace("\\", "/");
		if("/".equals(path)) {
			throw new IllegalArgumentException("资源路径无效，不允许为根路径");
		}
		Path resourcePath = resolveItemPath(path.startsWith("/") ? path.substring(1) : path);
		// An existing file at the path is overwritten, but an existing directory blocks the write.
		if(Files.exists(resourcePath) && Files.isDirectory(resourcePath)) {
			throw new RuntimeException(String.format("资源文件已存在且为目录，无法执行数据写入：%s", path));
		}
		// Missing parent folders are created first, so a nested path such as "a/b/c.txt" works on
		// an empty base.
		if(!Files.exists(resourcePath.getParent())) {
			try {
				Files.createDirectories(resourcePath.getParent());
			} 
			catch (IOException e) {
				throw new RuntimeException(String.format("资源文件%s写入错误，父级目录创建失败", path), e);
			}
		}
		try {
			FileUtils.writeByteArrayToFile(resourcePath.toFile(), bytes);
		} 
		catch (IOException e) {
			throw new RuntimeException(String.format("资源文件%s写入错误", path), e);
		}
	}

	@Override
	public byte[] getItemBytes(String path) {
		// try-with-resources closes the stream; errors from getItemStream pass through unchanged,
		// and only read failures are wrapped.
		try (InputStream istream = this.getItemStream(path)) {
			return IOUtils.toByteArray(istream);
		} 
		catch (IOException e) {
			throw new RuntimeException(String.format("资源文件%s读取错误", path), e);
		}
	}

	@Override
	public void putItem(String path, InputStream istream) {
		if(StringUtils.isBlank(path)) {
			throw new IllegalArgumentException("资源路径不允许为空");
		}
		path = path.trim().replace("\\", "/");
		if("/".equals(path)) {
			throw new IllegalArgumentException("资源路径无效，不允许为根路径");
		}
		Path resourcePath = resolveItemPath(path.startsWith("/") ? path.substring(1) : path);
		// Unlike the byte-array overload, this one has no parent-directory step of its own and
		// leaves the copy to commons-io.
		if(Files.exists(resourcePath) && Files.isDirectory(resourcePath)) {
			throw new RuntimeException(String.format("资源文件已存在且为目录，无法执行数据写入：%s", path));
		}
		try {
			FileUtils.copyInputStreamToFile(istream, resourcePath.toFile());
		} 
		catch (IOException e) {
			throw new RuntimeException(String.format("资源文件%s写入错误", path), e);
		}
	}

	@Override
	public boolean exists(String path) {
		if(StringUtils.isBlank(path)) {
			throw new IllegalArgumentException("资源路径不允许为空");
		}
		path = path.trim().replace("\\", "/");
		if("/".equals(path)) {
			throw new IllegalArgumentException("资源路径无效，不允许为根路径");
		}
		Path resourcePath = resolveItemPath(path.startsWith("/") ? path.substring(1) : path);
		// A directory counts as absent, so only regular files are reported.
		return Files.exists(resourcePath) && !Files.isDirectory(resourcePath);
	}

	private Path resolveItemPath(String path) {
		Path resourcePath = this.basePath.resolve(path);
		// Both sides are made absolute and normalised, then compared element by element. From base
		// "/data/Resource", "a/../b" becomes "/data/Resource/b" and is accepted, while "../x"
		// becomes "/data/x" and is rejected. The returned path itself is not normalised.
		if(!resourcePath.toAbsolutePath().normalize().startsWith(this.basePath.toAbsolutePath().normalize())) {
			throw new IllegalArgumentException(String.format("资源路径无效，超出资源基准目录：%s", path));
		}
		return resourcePath;
	}

	@Override
	public void copyItem(String srcPath, String destPath) {
		// exists also runs the blank and root checks. Because it is false for directories, a
		// directory can never be a source, and an existing directory at the destination does not
		// trigger this check.
		if(!this.exists(srcPath)) {
			throw new IllegalArgumentException(String.format("移动资源文件的源资源文件不存在：%s", srcPath));
		}
		if(this.exists(destPath)) {
			throw new IllegalArgumentException(String.format("移动资源文件的目标资源文件已存在：%s", destPath));
		}
		
		srcPath = srcPath.trim().replace("\\", "/");
		if(srcPath.startsWith("/")) {
			srcPath = srcPath.substring(1);
		}
		destPath = destPath.trim().replace("\\", "/");
		if(destPath.startsWith("/")) {
			destPath = destPath.substring(1);
		}
		try {
			// Without copy options, Files.copy fails when the destination already exists or its
			// parent folder is missing. That IOException is wrapped in ERPException.
			Files.copy(resolveItemPath(srcPath), resolveItemPath(destPath));
		} 
		catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("资源复制错误：%s -> %s", srcPath, destPath), e);
		}
	}

	@Override
	public void moveItem(String srcPath, String destPath) {
		// These are the same checks as in copyItem, so directories cannot be moved.
		if(!this.exists(srcPath)) {
			throw new IllegalArgumentException(String.format("移动资源文件的源资源文件不存在：%s", srcPath));
		}
		if(this.exists(destPath)) {
			throw new IllegalArgumentException(String.format("移动资源文件的目标资源文件已存在：%s", destPath));
		}
		
		srcPath = srcPath.trim().replace("\\", "/");
		if(srcPath.startsWith("/")) {
			srcPath = srcPath.substring(1);
		}
		destPath = destPath.trim().replace("\\", "/");
		if(destPath.startsWith("/")) {
			destPath = destPath.substring(1);
		}
		try {
			// Without options, Files.move likewise fails if the destination exists or its parent
			// is missing; such failures are wrapped in ERPException.
			Files.move(resolveItemPath(srcPath), resolveItemPath(destPath));
		} 
		catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("资源移动错误：%s -> %s", srcPath, destPath), e);
		}
	}

}
