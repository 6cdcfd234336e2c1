package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <pre>
 * GOT模型管理：加载、卸载、重新初始化实体并按编号或名称读取实体
 * </pre>
 *
 */
public interface GOTManager {

	/**
	 * 加载基础层（sys、obj、iny、ent）的实体
	 */
	void initialize();

	/**
	 * 重新初始化全部层与方案的实体
	 */
	void reInitializeGlobal();

	void reInitializeSolution(String solutionName);

	void reInitializeForm(String formId);

	/**
	 * 压缩后的GOT JSON
	 */
	byte[] getGOTJSONByte();

	GOT_Entity getEntity(String entityId);

	<T extends GOT_Entity> T getEntity(Class<T> entityClass, String entityId);

	GOT_Entity getEntityByName(EntityType entityType, String entityName);

	<T extends GOT_Entity> T getEntityByName(Class<T> entityClass, String entityName);

	Collection<GOT_Entity> getEntitys(EntityType entityType);

	<T extends GOT_Entity> List<T> getEntitys(Class<T> entityClass);

	/**
	 * 解析并加载实体XML文本
	 */
	void loadEntitys(Collection<String> entityDocuments);

	/**
	 * 按实体类型卸载指定编号的实体
	 */
	void unloadEntitys(Map<EntityType, Set<String>> entityIds);

	GOT_Table getTable(String tableId);

	GOT_Form getForm(String formId);

	GOT_DataType getDataType(String dataTypeId);

	GOT_Enum getEnum(String enumId);

	GOT_Menu getMenu(String menuId);

	GOT_MenuItem getMenuItem(String menuItemId);

	GOT_Class getClass(String classId);
}
