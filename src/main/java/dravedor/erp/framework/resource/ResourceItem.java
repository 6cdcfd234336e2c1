package dravedor.erp.framework.resource;

/**
 * 资源文件项
 */
public interface ResourceItem {

	/**
	 * 资源文件名称（路径最后一段）
	 */
	String getName();

	/**
	 * 相对资源基准目录的路径
	 */
	String getPath();

	/**
	 * 最后修改时间（毫秒）
	 */
	long lastModified();

	/**
	 * 文件大小（字节）
	 */
	long size();
}
