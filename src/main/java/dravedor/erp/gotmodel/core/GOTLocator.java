package dravedor.erp.gotmodel.core;

import java.io.File;
import java.util.Map;

/**
 * <pre>
 * GOT实体文件定位：自根层向上逐层查找，上层覆盖下层
 * </pre>
 *
 */
public interface GOTLocator {

	/**
	 * 实体文件，不存在时返回null
	 */
	File getEntityFile(EntityType entityType, String entityName);

	/**
	 * 实体类型的全部实体文件
	 */
	Map<String, File> getEntityFiles(EntityType entityType);

	/**
	 * 实体类型的全部实体XML文本
	 */
	Map<String, String> getEntityDocumentMap(EntityType entityType);
}
