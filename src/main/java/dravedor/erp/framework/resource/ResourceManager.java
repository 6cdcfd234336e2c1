package dravedor.erp.framework.resource;

import dravedor.erp.framework.core.ObjectContainer;

import java.io.InputStream;
import java.util.Collection;

/**
 * 资源文件管理器，路径均为相对资源基准目录的路径
 */
public interface ResourceManager {

	/**
	 * 注册资源文件管理器（文件系统实现）
	 */
	static void registerObjects() {
		ObjectContainer.registerInstance(ResourceManager.class, new ResourceManagerFileSystemImpl());
	}

	Collection<ResourceItem> listItems(String path, boolean recursive);

	InputStream getItemStream(String path);

	byte[] getItemBytes(String path);

	void putItem(String path, byte[] bytes);

	void putItem(String path, InputStream istream);

	void removeItem(String path);

	boolean exists(String path);

	void copyItem(String srcPath, String destPath);

	void moveItem(String srcPath, String destPath);
}
