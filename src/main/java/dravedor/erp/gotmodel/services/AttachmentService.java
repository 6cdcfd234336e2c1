package dravedor.erp.gotmodel.services;

import java.util.List;

/**
 * <p>
 * 附件服务
 * </p>
 */
public interface AttachmentService {

	boolean deleteFile(String path);

	boolean renameFile(String path, String name);

	boolean createFile(String path, byte[] fileBytes);

	List<String> listAttachments(String path);

	int sizeOfAttachments(String path);

	/**
	 * 打包下载，返回临时文件路径 @tmp/&lt;uuid&gt;/&lt;millis&gt;.zip
	 */
	String batchDownload(String path, List<String> attachments);
}
