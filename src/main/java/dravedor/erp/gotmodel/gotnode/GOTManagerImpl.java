/*
 * Keeps an in-memory registry of parsed model entities, stored by entity type and then by id, with
 * a matching name-to-id index, and rebuilds it from XML document strings. initialize reads
 * documents from the base layers. reInitializeGlobal and reInitializeSolution add solution, plugin
 * and extension documents on top of those, and reInitializeForm reparses a single form. The bulk
 * paths end in loadEntitys or unloadEntitys, which keep both maps in step and add or remove table
 * mappings on the session factory of each initialized data area. Those two also call
 * refreshGlobalCaches, which rebuilds the compressed JSON bytes and the list of one-to-many table
 * relations.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.cache.CacheHelper;
import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServerListener;
import dravedor.erp.framework.core.ServerListenerManager;
import dravedor.erp.framework.core.ServerStat;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionEntityCombiner;
import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DataAreaRunningStatus;
import dravedor.erp.framework.data.DravedorHibernateSessionFactory;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.ExecutorServiceUtils;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.framework.util.ReflectUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.core.Relation1N;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.form.load.FormObjectStandard;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

public class GOTManagerImpl implements GOTManager {
	private Logger log = Logger.getLogger(GOTManagerImpl.class);

	/**
	 * Entity objects for each type, keyed by entity id. initialize replaces this map with an empty
	 * one, and loadEntitys and unloadEntitys fill or trim it.
	 */
	private Map<EntityType, Map<String, GOT_Entity>> entitiesByType = new HashMap<>();
	/**
	 * For each type, maps entity name to entity id. Name lookups pass through here and then
	 * through entitiesByType, so the two maps must change together. Because loadEntitys puts by
	 * name, a later entity of the same type with the same name takes over the name entry.
	 */
	private Map<EntityType, Map<String, String>> entityIdsByName = new HashMap<>();

	/**
	 * Starts from empty maps, so every entity loaded earlier is dropped; solution-level entities
	 * come back only when the caller loads them afterwards, as reInitializeGlobal does.
	 */
	@Override
	public synchronized void initialize() {
		log.debug("GOT initialize...");
		entitiesByType = new HashMap<EntityType, Map<String, GOT_Entity>>();
		entityIdsByName = new HashMap<EntityType, Map<String, String>>();

		// The LinkedHashMap keeps entity types in EntityType stream order when the documents are
		// flattened below.
		Map<EntityType, Map<String, String>> entityTypeDocumentMap = new LinkedHashMap<EntityType, Map<String, String>>();
		EntityType.stream().forEach(entityType -> {
			Map<String, String> documentMap = new ConcurrentHashMap<>();

			// Layers are read in the fixed order sys, obj, iny, ent, and missing layers are
			// skipped. Because putAll is used, a document key present in a later layer replaces
			// the earlier layer's document: a key defined in both sys and ent ends up with the ent
			// document.
			Arrays.asList("sys", "obj", "iny", "ent").forEach(layerName -> {
				LayerDefinationManager layerDefinationManager = ObjectContainer
						.getInstance(LayerDefinationManager.class);
				if (!layerDefinationManager.layerExists(layerName)) {
					return;
				}
				LayerDefination layerDefination = layerDefinationManager.getLayer(layerName);

				documentMap.putAll(layerDefination.getEntityDocumentMap(entityType));
			});

			entityTypeDocumentMap.put(entityType, documentMap);
		});

		// Only the document strings go on to parsing; the keys served only to let later layers
		// override earlier ones.
		List<String> entityDocumentList = new ArrayList<String>();
		entityTypeDocumentMap.values().forEach(entityDocumentMap -> entityDocumentList.addAll(entityDocumentMap.values()));
		loadEntitys(entityDocumentList);

		// Loads made before the server has started skip the non-forced cache refresh, so this
		// listener forces one once the server reports started. A new listener is added on every
		// call, including the call made from reInitializeGlobal.
		ObjectContainer.getInstance(ServerListenerManager.class).addListener(new ServerListener() {
			@Override
			public void serverStopping() {
			}

			@Override
			public void serverStarted() {
				GOTManagerImpl.this.refreshGlobalCaches(true);
			}
		});
	}

	/**
	 * Removes the table mappings for every currently known table name from the current data area's
	 * session factory, then rebuilds the registry from the base layers and every solution.
	 */
	@Override
	public void reInitializeGlobal() {
		// 重扫描清理全部JSON缓存
		DravedorHibernateSessionFactory sessionFactory = DataAreaObjectContainer
				.getCurrentDataAreaInstance(DravedorHibernateSessionFactory.class);
		sessionFactory.removeTableMapping(new ArrayList<>(entityIdsByName.get(EntityType.Table).keySet()));
		
		// Derived caches are cleared before the base layers are reloaded. The class locator is
		// reset again at the end, after all solution entities are in.
		ObjectContainer.getInstance(LayerClassLocator.class).resetAll();
		ObjectContainer.getInstance(LayeredGOTEntityManager.class).clearFormsCache();
		ReflectUtils.clearCache();
		this.initialize();

		SolutionDefinitionManager solutionDefinitionManager = ObjectContainer
				.getInstance(SolutionDefinitionManager.class);
		// For each solution, documents are merged in this order: the solution's own, then each
		// plugin's increment merged into them by mergeSolutionPluginIncrement, then each plugin's
		// own documents by key, then the solution extension's. On equal keys the extension
		// therefore wins over plugins, and plugins win over the solution.
		solutionDefinitionManager.getSolutions().forEach(solutionDefinition -> {
			Map<EntityType, Map<String, String>> entityDocuments = new HashMap<>();
			EntityType.stream()
					.forEach(entityType -> entityDocuments.put(entityType, new HashMap<String, String>()));
			EntityType.stream().forEach(entityType -> entityDocuments.get(entityType)
					.putAll(solutionDefinition.getEntityDocumentMap(entityType)));

			List<SolutionPluginDefinition> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
					.getSolutionPlugins(solutionDefinition.getSolutionName());
			// 先按内容覆盖
			for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
				// 业务方案扩展插件实体覆盖业务方案原有实体
				EntityType.stream().forEach(entityType -> solutionDefinition.mergeSolutionPluginIncrement(entityDocuments.get(entityType),
						solutionPluginDefinition));
			}
			// 然后按覆盖增量
			solutionPlugins.stream().forEach(solutionPluginDefinition -> EntityType.stream().forEach(
					entityType -> entityDocuments.get(entityType).putAll(solutionPluginDefinition.getEntityDocumentMap(entityType))));

			SolutionExtensionDefinition solutionExtension = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class)
					.getSolutionExtension(solutionDefinition.getSolutionName());
			if (solutionExtension != null) {
				// 业务方案扩展覆盖业务方案原有实体
				EntityType.stream().forEach(entityType -> entityDocuments.get(entityType).putAll(solutionExtension.getEntityDocumentMap(entityType)));
			}

			List<String> entityXmls = new ArrayList<>();
			entityDocuments.entrySet().forEach(entry -> entityXmls.addAll(entry.getValue().values()));
			// loadEntitys runs once per solution, and each call attempts a non-forced cache
			// refresh of its own.
			loadEntitys(entityXmls);
		});

		// Non-forced, so it does nothing until the server has started; the listener added by
		// initialize covers the startup case.
		refreshGlobalCaches(false);
		ObjectContainer.getInstance(LayerClassLocator.class).resetAll();
	}

	/**
	 * An unknown solution name raises an INFO-level error. Entities belonging to the solution are
	 * first unloaded, then reloaded from the solution, its plugins and its extension.
	 */
	@Override
	public void reInitializeSolution(String solutionName) {
		SolutionDefinitionManager solutionDefinitionManager = ObjectContainer
				.getInstance(SolutionDefinitionManager.class);
		if (!solutionDefinitionManager.solutionExists(solutionName)) {
			throw new ERPException(ERPExceptionType.INFO, String.format("初始化方案%s不存在", solutionName));
		}

		// Every entity type gets an entry, possibly an empty set, and unloadEntitys handles an
		// empty set by doing nothing for it.
		Map<EntityType, Set<String>> unloadEntityIds = new HashMap<>();
		EntityType.stream().forEach(entityType -> unloadEntityIds.put(entityType, collectSolutionEntityIds(solutionName, entityType)));
		unloadEntitys(unloadEntityIds);

		Map<EntityType, Map<String, String>> entityTypeDocumentMap = new LinkedHashMap<>();
		EntityType.stream().forEach(entityType -> entityTypeDocumentMap.put(entityType, new HashMap<String, String>()));
		
		SolutionDefinitionManager solutionDefinitionManager1 = ObjectContainer.getInstance(SolutionDefinitionManager.class);
		SolutionDefinition solutionDefinition = solutionDefinitionManager1.getSolution(solutionName);

		// For each type, starts from the solution's own documents and merges every plugin's
		// increment into them through mergeSolutionPluginIncrement.
		EntityType.stream().forEach(entityType -> {
			Map<String, String> documentMap = new HashMap<>();
			documentMap.putAll(solutionDefinition.getEntityDocumentMap(entityType));
			SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
			List<SolutionPluginDefinition> solutionPluginDefinitions1 = solutionPluginDefinitionManager.getSolutionPlugins(solutionName);
			solutionPluginDefinitions1.stream().forEach(solutionPluginDefinition -> {
				solutionDefinition.mergeSolutionPluginIncrement(documentMap, solutionPluginDefinition);
			});			
			entityTypeDocumentMap.get(entityType).putAll(documentMap);
		});

		// 先按内容覆盖
		SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
		List<SolutionPluginDefinition> solutionPluginDefinitions = solutionPluginDefinitionManager.getSolutionPlugins(solutionName);
		// Plugin documents then replace matching keys, and the extension's documents replace them
		// after that.
		solutionPluginDefinitions.forEach(solutionPluginDefinition -> {
			// 扩展覆盖结果
			EntityType.stream().forEach(entityType -> {
				entityTypeDocumentMap.get(entityType).putAll(solutionPluginDefinition.getEntityDocumentMap(entityType));
			});
		});

		// 然后按覆盖增量
		SolutionExtensionDefinitionManager solutionExtensionDefinitionManager1 = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
		SolutionExtensionDefinition solutionExtension = solutionExtensionDefinitionManager1.getSolutionExtension(solutionName);
		if (solutionExtension != null) {
			EntityType.stream().forEach(entityType -> entityTypeDocumentMap.get(entityType).putAll(solutionExtension.getEntityDocumentMap(entityType)));
		}

		List<String> entityDocumentList = new ArrayList<>();
		entityTypeDocumentMap.values().forEach(entityDocumentMap -> {
			entityDocumentList.addAll(entityDocumentMap.values());
		});
		this.loadEntitys(entityDocumentList);
		// Forced, so the JSON and relation caches are rebuilt even when the server is not marked
		// as started.
		refreshGlobalCaches(true);
	}

	/**
	 * Ids are read as a namespace, a dot, then the rest; the part before the last dot is the
	 * namespace. For entities created in the app or ext layer, that namespace is compared with the
	 * solution name: id "sales.Order" from app belongs to solution "sales". For the plg layer, the
	 * namespace is a plugin name whose solution is compared instead. Entities from other layers
	 * are never collected.
	 */
	private Set<String> collectSolutionEntityIds(String solutionName, EntityType entityType) {
		Set<String> entityIds = new HashSet<>();
		Collection<GOT_Entity> entitys = ObjectContainer.getInstance(GOTManager.class).getEntitys(entityType);
		for (GOT_Entity entity : entitys) {
			String entityId = entity.getId();
			if ("app".equals(entity.getCreatedLayer()) || "ext".equals(entity.getCreatedLayer())) {
				String entitySolutionName = entityId.substring(0, entityId.lastIndexOf("."));
				if (solutionName.equals(entitySolutionName)) {
					entityIds.add(entityId);
				}
			} else if ("plg".equals(entity.getCreatedLayer())) {
				String entittySolutionPluginName = entityId.substring(0, entityId.lastIndexOf("."));
				SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(entittySolutionPluginName);
				if (solutionPluginDefinition.getSolutionName().equals(solutionName)) {
					entityIds.add(entityId);
				}
			}
		}
		return entityIds;
	}

	/**
	 * An unknown form id returns without doing anything. The form's XML file is located by its
	 * name and read again. If the form was created in app and not modified in ext, each plugin's
	 * file with the same name is combined into it before parsing.
	 */
	@Override
	public void reInitializeForm(String formId) {
		GOT_Form form = getForm(formId);
		if (form == null) {
			return;
		}
		
		File formXmlFile = ObjectContainer.getInstance(GOTLocator.class).getEntityFile(EntityType.Form, form.getName());
		
		GOTEntityParser entityParser = ObjectContainer.getInstance(GOTEntityParser.class);
		
		Document formEntityDocument;
		// Any read or parse failure is rethrown as an ERROR-level exception naming the file's
		// absolute path.
		try {
			formEntityDocument = FileUtils.readFileToDocument(formXmlFile);
		} catch (Exception e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("解析Form对应XML文件错误：%s", formXmlFile.getAbsolutePath()), e);
		}
		
		if ("app".equals(GOTDom4jUtils.getCreatedLayer(formEntityDocument.getRootElement())) && !"ext".equals(GOTDom4jUtils.getModifiedLayer(formEntityDocument.getRootElement()))) {
			// The namespace of the form id is used as the solution name to find its plugins.
			String solutionName = GOTDom4jUtils.getNamespaceById(formId);
			//业务方案
			SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
			SolutionDefinition solutionDefinition = solutionDefinitionManager.getSolution(solutionName);
			//如果业务方案使用了扩展插件，所有扩展插件
			SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
			List<SolutionPluginDefinition> solutionPluginDefinitions = solutionPluginDefinitionManager.getSolutionPlugins(solutionName);
			solutionPluginDefinitions.forEach(solutionPluginDefinition -> {
				// The plugin copy is looked up at the plugin model dir, then got, then the form
				// type's relative path, under the same file name as the base form.
				File solutionPluginEntityTypeDir = new File(solutionPluginDefinition.getPluginModelDir(), "/got/" + GOTDom4jUtils.getEntityTypeRelativePath(EntityType.Form));
				File solutionPluginFormXmlFile = new File(solutionPluginEntityTypeDir, formXmlFile.getName());
				if (solutionPluginFormXmlFile.exists()) {
					// Each existing plugin file is combined into the same base root element in
					// plugin list order, before the single parse below.
					Element solutionPluginFormElement = FileUtils.readFileToDocument(solutionPluginFormXmlFile).getRootElement();
					ObjectContainer.getInstance(SolutionEntityCombiner.class).combineEntity(formEntityDocument.getRootElement(), solutionPluginFormElement);
				}
				
			});
		}

		// The parsed form replaces the entry by id directly. entityIdsByName and the global caches
		// are not touched here. The form cache is then cleared and getFormById is called with
		// true, so the layered form is rebuilt from this entity.
		form = (GOT_Form) entityParser.parser(formEntityDocument.asXML());
		entitiesByType.get(EntityType.Form).put(formId, form);
		ObjectContainer.getInstance(LayerClassLocator.class).resetAll();
		ObjectContainer.getInstance(LayeredGOTEntityManager.class).clearFormCache(formId);
		CacheHelper.removeGlobalCache(FormObjectStandard.class, formId);
		ObjectContainer.getInstance(LayeredGOTEntityManager.class).getFormById(formId, true);
	}

	/**
	 * Reads the entry that refreshGlobalCaches stores under the GOTBytes key.
	 */
	@Override
	public byte[] getGOTJSONByte() {
		return (byte[]) CacheHelper.getGlobalCache(GOTManager.class, "GOTBytes");
	}

	/**
	 * A blank or null id returns null. Otherwise the entity type is resolved from the id by
	 * LayeredGOTEntityManager and looked up in entitiesByType.
	 */
	@Override
	public GOT_Entity getEntity(String entityId) {
		if (StringUtils.isBlank(entityId)) {
			return null;
		}
		EntityType entityType = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityType(entityId);
		return entitiesByType.get(entityType).get(entityId);
	}

	/**
	 * The class is mapped to a type through getEntityType. A missing id or a type with no map yet
	 * gives null, but an entity of an unrelated class stored under that id raises an ERROR instead
	 * of returning null.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends GOT_Entity> T getEntity(Class<T> entityClass, String entityId) {
		EntityType entityType = getEntityType(entityClass);
		Map<String, GOT_Entity> entitys = entitiesByType.get(entityType);
		if (entitys != null) {
			GOT_Entity entity = entitys.get(entityId);
			if (entity == null) {
				return null;
			} else {
				if (!entityClass.isAssignableFrom(entity.getClass())) {
					throw new ERPException(ERPExceptionType.ERROR, String.format("%s实体%s节点实际类型%s与预期类型%s不一致", entityType.name(), entityId, entity.getClass().getName(), entityClass.getName()));
				}
			}
			return (T) entity;
		}

		return null;
	}

	/**
	 * An unknown name yields a null id, which getEntity turns into a null result.
	 */
	@Override
	public GOT_Entity getEntityByName(EntityType entityType, String entityName) {
		Map<String, String> nameIdMapping = entityIdsByName.get(entityType);
		if (nameIdMapping != null) {
			return this.getEntity(nameIdMapping.get(entityName));
		}
		return null;
	}

	/**
	 * An unknown name passes a null id on, and the HashMap lookup then returns null.
	 */
	@Override
	public <T extends GOT_Entity> T getEntityByName(Class<T> entityClass, String entityName) {
		EntityType entityType = getEntityType(entityClass);
		Map<String, String> nameIdMapping = entityIdsByName.get(entityType);
		if (nameIdMapping != null) {
			return this.getEntity(entityClass, nameIdMapping.get(entityName));
		}
		return null;
	}

	/**
	 * Returns a read-only copy, so later loads or unloads do not change a collection already
	 * handed out.
	 */
	@Override
	public Collection<GOT_Entity> getEntitys(EntityType entityType) {
		Map<String, GOT_Entity> entitys = entitiesByType.get(entityType);
		if (entitys == null || entitys.isEmpty()) {
			return Collections.emptyList();
		}
		return Collections.unmodifiableCollection(new ArrayList<GOT_Entity>(entitys.values()));
	}

	/**
	 * Filters by isAssignableFrom because one entity type can hold several classes, for example
	 * GOT_DataTypeString among the data types.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends GOT_Entity> List<T> getEntitys(Class<T> entityClass) {
		List<T> entityList = new ArrayList<T>();
		Collection<GOT_Entity> entitys = this.getEntitys(getEntityType(entityClass));
		for (GOT_Entity entity : entitys) {
			if (entityClass.isAssignableFrom(entity.getClass())) {
				entityList.add((T) entity);
			}
		}
		return entityList;
	}

	@Override
	public GOT_Table getTable(String tableId) {
		return getEntity(GOT_Table.class, tableId);
	}

	@Override
	public GOT_Form getForm(String formId) {
		return getEntity(GOT_Form.class, formId);
	}

	@Override
	public GOT_DataType getDataType(String dataTypeId) {
		return getEntity(GOT_DataType.class, dataTypeId);
	}

	@Override
	public GOT_Enum getEnum(String enumId) {
		return getEntity(GOT_Enum.class, enumId);
	}

	@Override
	public GOT_Menu getMenu(String menuId) {
		return getEntity(GOT_Menu.class, menuId);
	}

	@Override
	public GOT_MenuItem getMenuItem(String menuItemId) {
		return getEntity(GOT_MenuItem.class, menuItemId);
	}

	@Override
	public GOT_Class getClass(String classId) {
		return getEntity(GOT_Class.class, classId);
	}

	/**
	 * The first matching check wins, so a class assignable to two of these gets the earlier type;
	 * GOT_MenuItem is tested before GOT_Menu. A class matching none raises an ERROR.
	 */
	private EntityType getEntityType(Class<? extends GOT_Entity> entityClass) {
		EntityType entityType;
		if (GOT_Enum.class.isAssignableFrom(entityClass)) {
			entityType = EntityType.Enum;
		} else if (GOT_DataType.class.isAssignableFrom(entityClass)) {
			entityType = EntityType.DataType;
		} else if (GOT_Table.class.isAssignableFrom(entityClass)) {
			entityType = EntityType.Table;
		} else if (GOT_Form.class.isAssignableFrom(entityClass)) {
			entityType = EntityType.Form;
		} else if (GOT_MenuItem.class.isAssignableFrom(entityClass)) {
			entityType = EntityType.MenuItem;
		} else if (GOT_Menu.class.isAssignableFrom(entityClass)) {
			entityType = EntityType.Menu;
		} else if (GOT_Class.class.isAssignableFrom(entityClass)) {
			entityType = EntityType.Class;
		} else if (GOT_Report.class.isAssignableFrom(entityClass)) {
			entityType = EntityType.Report;
		} else {
			throw new ERPException(ERPExceptionType.ERROR, String.format("不支持的实体节点类%s", entityClass.getName()));
		}
		return entityType;
	}

	/**
	 * Documents are parsed in parallel, then registered one by one under the lock. An entity whose
	 * id is already present replaces the old object, and the per-type maps are created on first
	 * use.
	 */
	@Override
	public synchronized void loadEntitys(Collection<String> entityDocuments) {
		long timeMillis = System.currentTimeMillis();
		List<GOT_Entity> entitys = entityDocuments.parallelStream()
				.map(ObjectContainer.getInstance(GOTEntityParser.class)::parser)
				.collect(Collectors.toList());
		
		// New tables are collected so their mappings can be added to the session factories in one
		// call.
		List<GOT_Table> tableEntitys = new ArrayList<>();
		for (GOT_Entity entity : entitys) {
			EntityType entityType = entity.getEntityType();
			Map<String, GOT_Entity> entityMap = entitiesByType.get(entityType);
			if (entityMap == null) {
				entityMap = new HashMap<String, GOT_Entity>();
				entitiesByType.put(entityType, entityMap);
			}
			Map<String, String> entityNameIdMap = entityIdsByName.get(entityType);
			if (entityNameIdMap == null) {
				entityNameIdMap = new HashMap<String, String>();
				entityIdsByName.put(entityType, entityNameIdMap);
			}
			entityMap.put(entity.getId(), entity);
			entityNameIdMap.put(entity.getName(), entity.getId());

			if (entityType == EntityType.Table) {
				GOT_Table tableEntity = (GOT_Table) entity;
				tableEntitys.add(tableEntity);
			}
		}

		// Table mappings are added before the non-forced cache refresh.
		this.registerTableMappings(tableEntitys);
		this.refreshGlobalCaches(false);

		log.debug(String.format("解析层模型耗时%sms", System.currentTimeMillis() - timeMillis));
	}

	/**
	 * Adds the given tables to the session factory of every data area except those whose running
	 * status is Uninitialized.
	 */
	private void registerTableMappings(Collection<GOT_Table> tableEntitys) {
		if (tableEntitys == null || tableEntitys.isEmpty()) {
			return;
		}

		Collection<DataArea> dataAreas = ObjectContainer.getInstance(DataAreaManager.class).getDataAreas();
		for (DataArea dataArea : dataAreas) {
			if (dataArea.getRunningStatus() == DataAreaRunningStatus.Uninitialized) {
				continue;
			}
			DravedorHibernateSessionFactory sessionFactory = ObjectContainer
					.getInstance(DravedorHibernateSessionFactory.class, dataArea.getName());
			sessionFactory.addTableMapping(tableEntitys);
		}
	}

	/**
	 * Every table id must resolve to a table, or an exception is raised before any mapping or
	 * entity is removed. Other ids that are not found are only logged and skipped.
	 */
	@Override
	public synchronized void unloadEntitys(Map<EntityType, Set<String>> entityIds) {
		List<String> tableNames = new ArrayList<>();
		// 删除对象
		if (entityIds.containsKey(EntityType.Table) && entityIds.get(EntityType.Table).size() > 0) {
			Set<String> tableIdSet = entityIds.get(EntityType.Table);
			for (String tableId : tableIdSet) {
				GOT_Table table = this.getTable(tableId);
				if (table == null) {
					throw new ERPException(String.format("表%s实体不存在", tableId));
				}
				tableNames.add(table.getName());
			}

			// Mappings are removed by table name on every data area that is not Uninitialized.
			Collection<DataArea> dataAreas = ObjectContainer.getInstance(DataAreaManager.class).getDataAreas();
			for (DataArea dataArea : dataAreas) {
				if (dataArea.getRunningStatus() == DataAreaRunningStatus.Uninitialized) {
					continue;
				}
				DravedorHibernateSessionFactory sessionFactory = ObjectContainer
						.getInstance(DravedorHibernateSessionFactory.class, dataArea.getName());
				sessionFactory.removeTableMapping(tableNames);
			}
		}
		
		for (Map.Entry<EntityType, Set<String>>  entry : entityIds.entrySet()) {
			Set<String> entityIdSet = entry.getValue();
			for (String entityId : entityIdSet) {
				// getEntity resolves the type from the id, while removal uses the type given as
				// the map key.
				GOT_Entity entity = this.getEntity(entityId);
				if (entity == null) {
					log.warn(String.format("%s实体节点%s不存在", entry.getKey().name(), entityId));
					continue;
				}
				entitiesByType.get(entry.getKey()).remove(entity.getId());
				entityIdsByName.get(entry.getKey()).remove(entity.getName());
			}
		}

		// Derived caches are cleared after removal so they are rebuilt from the remaining
		// entities, then a non-forced refresh runs.
		ObjectContainer.getInstance(LayerClassLocator.class).resetAll();
		ObjectContainer.getInstance(LayeredGOTEntityManager.class).clearFormsCache();
		ReflectUtils.clearCache();
		this.refreshGlobalCaches(false);
	}

	/**
	 * Does nothing unless the server has started or force is set. The JSON translation is handed
	 * to ExecutorServiceUtils.submit, so the GOTBytes entry holds what submit returns rather than
	 * bytes computed here. The relation list is built synchronously.
	 */
	private void refreshGlobalCaches(boolean force) {
		if (!ServerStat.getStat().isStarted() && !force) {
			return;
		}
		CacheHelper.removeGlobalCache(GOTManager.class, "GOTBytes");
		// The task translates the whole model to JSON through GOTJSONTranslator, compresses it
		// with ZipUtil and logs the elapsed time.
		CacheHelper.putGlobalCache(GOTManager.class, "GOTBytes", ExecutorServiceUtils.submit(new Callable<byte[]>() {
			public byte[] translateGot() {
				long timeMillis = System.currentTimeMillis();
				String jsonGot = ObjectContainer.getInstance(GOTJSONTranslator.class).translator();
				byte[] bytes = ZipUtil.compress(jsonGot);
				log.debug(String.format("GOT转换JSON完成耗时%sms", System.currentTimeMillis() - timeMillis));
				return bytes;
			}

			@Override
			public byte[] call() throws Exception {
				return translateGot();
			}
		}));
		CacheHelper.removeGlobalCache(GOTManager.class, Relation1N.class);
		CacheHelper.putGlobalCache(GOTManager.class, Relation1N.class, buildRelation1NList());
	}

	private List<Relation1N> buildRelation1NList() {
		long timeMillis = System.currentTimeMillis();
		// Keyed by main table name and related table name joined with "&", so each pair appears
		// once, in first-found order.
		Map<String /* mainTableName&subTableName */, Relation1N> relations = new LinkedHashMap<>();
		Collection<GOT_DataType> dataTypes = ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_DataType.class);
		for (GOT_DataType dataType : dataTypes) {
			// Only string data types that have a main table and a data type relation can produce
			// relations.
			if (dataType.getDravedorDataType() != DravedorDataType.TypeString) {
				continue;
			}
			GOT_DataTypeString dataTypeString = (GOT_DataTypeString) dataType;
			if (!dataTypeString.hasMainTable() || dataTypeString.getDataTypeRelation() == null) {
				continue;
			}
			GOT_Table mainTable = dataTypeString.getRefTable();

			// The data type itself is checked as well as each of its sub data types.
			List<GOT_DataType> subDataTypes = new ArrayList<>();
			subDataTypes.add(dataType);
			subDataTypes.addAll(dataType.getSubDataTypes());
			for (GOT_DataType subDataType : subDataTypes) {
				Collection<GOT_Table> tables = ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_Table.class);
				for (GOT_Table table : tables) {
					// The main table is never listed as related to itself.
					if (table.getId().equals(mainTable.getId())) {
						continue;
					}

					boolean relatedTable = false;
					List<GOT_Table.TableField> tableFields = table.getTableFields();
					// A table is related when any of its extending fields has the same Dravedor
					// data type as the checked data type and extends exactly that data type by id.
					for (GOT_Table.TableField tableField : tableFields) {
						if (!tableField.hasExtends()) {
							continue;
						}
						if (subDataType.getDravedorDataType() == tableField.getDravedorDataType()
								&& tableField.getExtendsEntity() != null
								&& tableField.getExtendsEntity().getId().equals(subDataType.getId())) {
							relatedTable = true;
							break;
						}
					}

					if (relatedTable) {
						// For example, main table "Customer" and table "Order" give the key
						// "Customer&Order". Only the first relation found for a key is kept,
						// filled from the two tables' names and labels.
						String key = mainTable.getName() + "&" + table.getName();
						if (!relations.containsKey(key)) {
							Relation1N relation = new Relation1N();
							relation.name = mainTable.getName();
							relation.label = mainTable.getLabel();
							relation.Nname = table.getName();
							relation.Nlabel = table.getLabel();
							relations.put(key, relation);
						}
					}
				}
			}
		}
		log.debug(String.format("Relation1N计算完成耗时%sms", System.currentTimeMillis() - timeMillis));
		return new ArrayList<>(relations.values());
	}
}
