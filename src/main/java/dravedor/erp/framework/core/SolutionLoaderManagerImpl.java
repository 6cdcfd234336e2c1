/*
 * Discovers solution packages under the solutions root and loads each one in a fixed order:
 * resolve the solution, plugin and extension definitions, load their JARs, merge and load their
 * GOT entity documents, register objects, then initialize. Unloading runs roughly the reverse
 * path: it destroys objects, unloads the entities owned by the solution and its plugins, detaches
 * and closes their class loaders, then removes the definitions and deletes package-mode temporary
 * directories. Every step looks up its collaborators from ObjectContainer and finds its data
 * through the definition managers by solution name, so those managers are the state the steps
 * share. Events are published after a successful load and before and after an unload.
 */
package dravedor.erp.framework.core;

import edu.emory.mathcs.backport.java.util.Collections;

import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.extension.SolutionExtensionLibraryLoader;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.extension.SolutionExtensionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginLibraryLoader;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionLibraryLoader;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.core.solution.SolutionManager;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationEventManager;
import dravedor.erp.framework.event.SolutionLoadedEvent;
import dravedor.erp.framework.event.SolutionUnLoadedEvent;
import dravedor.erp.framework.event.SolutionUnLoadingEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.framework.util.ReflectUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.CachedIntrospectionResults;
import org.springframework.core.ResolvableType;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ReflectionUtils;

/**
 * 应用加载管理器的标准实现
 */
public class SolutionLoaderManagerImpl implements SolutionLoaderManager {

	private static Logger log = Logger.getLogger(SolutionLoaderManagerImpl.class);

	/**
	 * 加载应用
	 */
	@Override
	public void loadSolutions() {
		// 以应用根目录为起点，扫描应用文件
		File solutionsRootDir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionsRoot();
		// Keeps only entries the resolver accepts, checking files with isSolutionFile and
		// directories with isSolutionDir; an entry that is neither a file nor a directory is
		// rejected.
		File[] files = solutionsRootDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				SolutionResolver solutionResolver = ObjectContainer.getInstance(SolutionResolver.class);
				if (file.isFile()) {
					return solutionResolver.isSolutionFile(file);
				} else if (file.isDirectory()) {
					return solutionResolver.isSolutionDir(file);
				}
				return false;
			}
		});

		// listFiles returns null when the root is not a directory or cannot be read; in that case
		// nothing is loaded.
		if (files == null) {
			return;
		}

		// Each surviving entry becomes one solution name, and the solutions are loaded one at a
		// time in the order listFiles returned them.
		Arrays.stream(files)
				// 过滤
				.filter(solutionFile -> {
					// 如果是文件类型，直接保留
					if (solutionFile.isFile()) {
						return true;
					}

					// 如果是目录，且存在同名的应用文件，则忽略该目录
					for (File file : files) {
						// If a directory and a file share a name, ignoring case, only the file is
						// kept. For example, a directory "Sales" next to a solution file with base
						// name "sales" is dropped, so "sales" is loaded once, from the file.
						if (solutionFile != file && file.isFile()
								&& FilenameUtils.getBaseName(file.getName()).equalsIgnoreCase(solutionFile.getName())) {
							return false;
						}
					}
					return true;
				})
				// 将文件对象转换成字符串对象（微应用名称）
				.map(solutionFile -> {
					// The base name strips only the last extension from the file name, while a
					// directory name is used unchanged.
					if (solutionFile.isFile()) {
						return FilenameUtils.getBaseName(solutionFile.getName());
					} else {
						return solutionFile.getName();
					}
				})
				// 加载应用
				.forEach(solutionNmme -> {
					// In debug mode the first failure is rethrown and ends the stream, so the
					// remaining solutions are not loaded. Otherwise the failure is logged and the
					// next solution is still attempted.
					try {
						loadSolution(solutionNmme);
					} catch (Throwable e) {
						if (FrameworkEnvironment.isDebug()) {
							throw new ERPException(String.format("加载【%s】应用错误", solutionNmme), e);
						} else {
							log.warn(String.format("加载【%s】应用错误", solutionNmme), e);
						}
					}
				});
	}

	/**
	 * 加载指定应用
	 */
	@Override
	public void loadSolution(String solutionName) {
		// Any failure inside the try is rethrown as an ERPException, and SolutionLoadedEvent is
		// published only when every step succeeded.
		log.info(String.format("加载%s应用...", solutionName));

		// 应用定义由本次加载生成后，加载失败才卸载应用（应用已存在时不得卸载已加载的应用）
		boolean resolved = false;
		// The later steps read back the definitions registered here by solution name. They also
		// depend on each other in order: JARs must be on their class loaders before entities are
		// loaded, objects are registered, or initialization runs.
		try {
			// 根据应用名称，获取应用文件
			File solutionFile = ObjectContainer.getInstance(SolutionLocator.class).getSolutionFile(solutionName);
			// A missing file throws while resolved is still false, so nothing is unloaded.
			if (solutionFile == null || !solutionFile.exists()) {
				throw new ERPException(String.format("方案%s文件不存在", solutionName));
			}

			// 解析应用文件，并生成SolutionDefinition定义
			ObjectContainer.getInstance(SolutionDefinitionManager.class).resolveSolution(solutionFile);
			// From this point on, a failure triggers a full unloadSolution, which also removes any
			// plugin and extension definitions resolved below.
			resolved = true;

			// Plugin definitions must be resolved here, because loadLibrary, loadGOTModel,
			// registerObjects and initialize all fetch them with getSolutionPlugins.
			Collection<File> solutionPluginFiles = ObjectContainer.getInstance(SolutionPluginLocator.class)
					.getSolutionPluginFiles(solutionName);
			for (File solutionPluginFile : solutionPluginFiles) {
				// 解析插件文件，并生成SolutionPluginDefinition定义
				ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
						.resolveSolutionPlugin(solutionPluginFile);
			}

			// 获取应用对应的扩展文件，并生成SolutionExtensionDefinition定义
			File solutionExtensionFile = ObjectContainer.getInstance(SolutionExtensionLocator.class)
					.getSolutionExtensionFile(solutionName);
			// An extension is optional; without a readable extension file no extension definition
			// exists, and every later extension step is skipped.
			if (solutionExtensionFile != null && solutionExtensionFile.exists()) {
				ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class)
						.resolveSolutionExtension(solutionExtensionFile);
			}

			// 加载应用JAR包
			loadLibrary(solutionName);

			// 加载应用GOT
			loadGOTModel(solutionName);

			// 注册对象
			registerObjects(solutionName);

			// 初始化
			initialize(solutionName);
		} catch (Throwable e) {
			// An error thrown during the rollback is discarded, so the ERPException below always
			// carries the original load failure as its cause.
			try {
				if (resolved) {
					unloadSolution(solutionName);
				}
			} catch (Throwable e1) {
			}
			throw new ERPException(ERPExceptionType.ERROR, String.format("应用加载错误：%s", solutionName), e);
		}
		// SolutionLoadedEvent
		ApplicationEventHelper.publishApplicationEvent(new SolutionLoadedEvent(solutionName));
	}

	/**
	 * 加载应用JAR包
	 * 
	 * @param solutionName
	 */
	protected void loadLibrary(String solutionName) {
		// 将指定应用对应的JAR包加载到对应的类加载器
		ObjectContainer.getInstance(SolutionLibraryLoader.class).loadSolutionJARs(solutionName);

		// The solution JARs are loaded first, then the JARs of each plugin keyed by plugin name,
		// and finally the extension JARs keyed by solution name.
		List<SolutionPluginDefinition> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
				.getSolutionPlugins(solutionName);
		for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
			// 将指定插件对应的JAR包加载到对应的类加载器
			ObjectContainer.getInstance(SolutionPluginLibraryLoader.class)
					.loadSolutionPluginJARs(solutionPluginDefinition.getName());
		}

		SolutionExtensionDefinition solutionExtension = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class)
				.getSolutionExtension(solutionName);
		// The extension loader is called only when an extension definition was resolved.
		if (solutionExtension != null) {
			// 将指定扩展对应的JAR包加载到对应的类加载器
			ObjectContainer.getInstance(SolutionExtensionLibraryLoader.class).loadSolutionExtensionJARs(solutionName);
		}
	}

	/**
	 * 加载应用GOT
	 * 
	 * @param solutionName
	 */
	protected void loadGOTModel(String solutionName) {
		// Map<entityType,<entityId,entityXml>>
		Map<EntityType, Map<String, String>> entityDocuments = new HashMap<>();
		// Every entity type gets an empty map up front, so each later get(entityType) returns a
		// map instead of null.
		EntityType.stream().forEach(entityType -> {
			entityDocuments.put(entityType, new HashMap<>());
		});

		// 从应用对应的SolutionDefinition定义中，获取所有实体记录，缓存实体内容
		SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
				.getSolution(solutionName);
		// Layers are applied from lowest to highest, and each putAll replaces documents with the
		// same id. The solution's own documents go in first.
		EntityType.stream().forEach(entityType -> {
			entityDocuments.get(entityType).putAll(solutionDefinition.getEntityDocumentMap(entityType));
		});

		List<SolutionPluginDefinition> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
				.getSolutionPlugins(solutionName);
		// Each plugin's increment is merged into the current map of every entity type before any
		// plugin document is copied in.
		for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
			EntityType.stream().forEach(entityType -> {
				solutionDefinition.mergeSolutionPluginIncrement(entityDocuments.get(entityType),
						solutionPluginDefinition);
			});
		}
		// Plugin documents then overwrite solution documents with the same id, and a later plugin
		// in the list overwrites an earlier one.
		solutionPlugins.stream().forEach(solutionPluginDefinition -> {

			EntityType.stream().forEach(entityType -> {
				entityDocuments.get(entityType).putAll(solutionPluginDefinition.getEntityDocumentMap(entityType));
			});
		});

		SolutionExtensionDefinition solutionExtension = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class)
				.getSolutionExtension(solutionName);
		// Extension documents are applied last and win over both. For example, if id "X" exists in
		// the solution, a plugin and the extension, only the extension's XML for "X" is loaded.
		if (solutionExtension != null) {
			EntityType.stream().forEach(entityType -> {
				entityDocuments.get(entityType).putAll(solutionExtension.getEntityDocumentMap(entityType));
			});
		}

		// 加载实体
		List<String> entityXmls = new ArrayList<>();
		// All entity types are flattened into one list and handed to GOTManager in a single call.
		// Because the outer map is a HashMap, the order of the entity types within the list is not
		// defined.
		entityDocuments.entrySet().forEach(entry -> {
			entityXmls.addAll(entry.getValue().values());
		});
		ObjectContainer.getInstance(GOTManager.class).loadEntitys(entityXmls);
	}

	/**
	 * 注册对象
	 * 
	 * @param solutionName
	 */
	protected void registerObjects(String solutionName) {
		// 获取指定的应用SolutionDefinition定义
		SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
				.getSolution(solutionName);
		// 注册应用对象
		ObjectContainer.getInstance(SolutionManager.class).registerObjects(solutionDefinition.getSolutionName());

		// Objects are registered in the same layer order as the JARs were loaded: the solution,
		// then each plugin by name, then the extension by solution name.
		List<SolutionPluginDefinition> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
				.getSolutionPlugins(solutionName);
		for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
			// 注册插件对象
			ObjectContainer.getInstance(SolutionPluginManager.class).registerObjects(solutionPluginDefinition.getName());
		}

		SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
		// The extension manager is called only when an extension definition exists, the same check
		// loadLibrary uses.
		if (solutionExtensionDefinition != null) {
			ObjectContainer.getInstance(SolutionExtensionManager.class).registerObjects(solutionName);
		}
	}

	/**
	 * 初始化
	 * 
	 * @param solutionName
	 */
	protected void initialize(String solutionName) {
		// 获取指定的应用SolutionDefinition定义
		SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
				.getSolution(solutionName);
		// 初始化应用
		ObjectContainer.getInstance(SolutionManager.class).initialize(solutionDefinition.getSolutionName());

		// Initialization follows the same order as registration, so each solution's objects are
		// initialized before its plugins' and extension's objects.
		List<SolutionPluginDefinition> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
				.getSolutionPlugins(solutionName);
		for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
			ObjectContainer.getInstance(SolutionPluginManager.class).initialize(solutionPluginDefinition.getName());
		}

		SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
		// This guard matches the one in registerObjects, so only a registered extension is
		// initialized.
		if (solutionExtensionDefinition != null) {
			ObjectContainer.getInstance(SolutionExtensionManager.class).initialize(solutionName);
		}
	}

	/**
	 * 卸载应用
	 */
	@Override
	public void unloadSolution(String solutionName) {

		// The outer finally runs after every unload, whether it succeeded or threw.
		try {

			// A failing UnLoading listener is only logged, so it cannot stop the unload.
			try {
				// 触发SolutionUnLoadingEvent事件
				ApplicationEventHelper.publishApplicationEvent(new SolutionUnLoadingEvent(solutionName));
			} catch (Throwable e) {
				log.warn("SolutionUnLoadingEvent事件执行错误", e);
			}

			// 定义应用相关插件定义：收集该应用的插件
			Collection<SolutionPluginDefinition> solutionPlugins = Collections.emptyList();

			// These three steps must run before the finally block removes the definitions, because
			// each of them still looks up plugin and extension definitions through the definition
			// managers.
			try {

				// 注销应用对应的实例对象
				destroy(solutionName);

				// 卸载GOT实体
				unloadEntities(solutionName);

				// 移除并关闭应用相关的类加载器
				unloadClassLoaders(solutionName);

			} finally {

				// 卸载扩展对应的SolutionExtensionDefinition对象
				SolutionExtensionDefinition solutionExtension = ObjectContainer
						.getInstance(SolutionExtensionDefinitionManager.class).removeSolutionExtension(solutionName);
				// 从部署目录中删除应用扩展解压缩的临时文件目录
				if (solutionExtension != null
						&& solutionExtension.getDeploymentMode() == SolutionExtensionDeploymentMode.Package
						&& Files.exists(Paths.get(solutionExtension.getSolutionExtensionDir()))
						&& Files.isDirectory(Paths.get(solutionExtension.getSolutionExtensionDir()))) {
					// A directory is deleted only for package-mode definitions, and only when it
					// exists as a directory. A deletion failure is logged at debug level and does
					// not stop the remaining cleanup.
					try {
						FileUtils.deleteDirectory(new File(solutionExtension.getSolutionExtensionDir()));
					} catch (Exception e) {
						log.debug(String.format("卸载应用%s，移除扩展临时目录失败%s", solutionExtension.getSolutionName(),
								solutionExtension.getSolutionExtensionDir()), e);
					}
				}

				// 卸载插件对应的SolutionPluginDefinition对象
				solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
						.removeSolutionPlugins(solutionName);
				// 从部署目录中删除应用插件层解压缩的临时文件目录
				if (solutionPlugins != null && !solutionPlugins.isEmpty()) {
					// Reassigning solutionPlugins here lets the UnLoaded event below list the
					// plugin names. If the try block threw, the exception propagates after this
					// finally block, and the UnLoaded event is not published.
					for (SolutionPluginDefinition solutionPlugin : solutionPlugins) {
						// As with the extension, only a package-mode plugin directory that exists
						// is deleted, and a failure is only logged.
						if (Files.exists(Paths.get(solutionPlugin.getSolutionPluginDir()))
								&& solutionPlugin.getDeploymentMode() == SolutionPluginDeploymentMode.Package
								&& Files.isDirectory(Paths.get(solutionPlugin.getSolutionPluginDir()))) {
							try {
								FileUtils.deleteDirectory(new File(solutionPlugin.getSolutionPluginDir()));
							} catch (Exception e) {
								log.debug(String.format("卸载应用%s，移除插件%s临时目录%s失败", solutionPlugin.getSolutionName(),
										solutionPlugin.getName(), solutionPlugin.getSolutionPluginDir()), e);
							}
						}
					}
				}

				// 卸载SolutionDefinition对象
				SolutionDefinition solutionDefinition = ObjectContainer
						.getInstance(SolutionDefinitionManager.class).removeSolution(solutionName);
				// 从部署目录中删除应用解压缩的临时文件目录
				if (solutionDefinition != null && solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Package
						&& Files.exists(Paths.get(solutionDefinition.getSolutionDir()))
						&& Files.isDirectory(Paths.get(solutionDefinition.getSolutionDir()))) {
					// The solution definition is removed last, after its extension and plugins,
					// and its package-mode directory is deleted last as well.
					try {
						FileUtils.deleteDirectory(new File(solutionDefinition.getSolutionDir()));
					} catch (Exception e) {
						log.debug(String.format("卸载应用%s，移除应用临时目录失败%s", solutionDefinition.getSolutionName(),
								solutionDefinition.getSolutionDir()), e);
					}
				}
			}

			// SolutionUnLoadedEvent
			// 收集插件名
			List<String> solutionPluginNames = solutionPlugins.stream().map(plugin -> plugin.getName())
					.collect(Collectors.toList());
			// 触发SolutionUnLoadedEvent事件
			ApplicationEventHelper
					.publishApplicationEvent(new SolutionUnLoadedEvent(solutionName, solutionPluginNames));
		} finally {

			// This requests a garbage collection and then blocks the calling thread for 100 ms on
			// every unload.
			System.gc();
			try {
				TimeUnit.MILLISECONDS.sleep(100);
			} catch (InterruptedException e) {
			}

		}
	}

	/**
	 * 注销应用对应的实例对象
	 * 
	 * @param solutionName
	 */
	private void destroy(String solutionName) {
		// 获取指定的应用SolutionDefinition定义
		ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
		// 注销应用对象
		ObjectContainer.getInstance(SolutionManager.class).destroy(solutionName);

		// Objects are destroyed in the same order they were registered: the solution, its plugins,
		// then its extension.
		List<SolutionPluginDefinition> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
				.getSolutionPlugins(solutionName);
		for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
			ObjectContainer.getInstance(SolutionPluginManager.class).destroy(solutionPluginDefinition.getName());
		}

		SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
		// The extension manager is called only when the extension definition is still registered.
		if (solutionExtensionDefinition != null) {
			ObjectContainer.getInstance(SolutionExtensionManager.class).destroy(solutionName);
		}
	}

	/**
	 * 卸载GOT实体
	 * 
	 * @param solutionName
	 */
	private void unloadEntities(String solutionName) {
		// Only these eight entity types are collected and unloaded, each as its own set of entity
		// ids.
		Map<EntityType, Set<String>> unloadEntitys = new HashMap<>();
		unloadEntitys.put(EntityType.Enum, collectEntityIds(solutionName, EntityType.Enum));
		unloadEntitys.put(EntityType.DataType, collectEntityIds(solutionName, EntityType.DataType));
		unloadEntitys.put(EntityType.Table, collectEntityIds(solutionName, EntityType.Table));
		unloadEntitys.put(EntityType.Form, collectEntityIds(solutionName, EntityType.Form));
		unloadEntitys.put(EntityType.MenuItem, collectEntityIds(solutionName, EntityType.MenuItem));
		unloadEntitys.put(EntityType.Menu, collectEntityIds(solutionName, EntityType.Menu));
		unloadEntitys.put(EntityType.Class, collectEntityIds(solutionName, EntityType.Class));
		unloadEntitys.put(EntityType.Report, collectEntityIds(solutionName, EntityType.Report));
		ObjectContainer.getInstance(GOTManager.class).unloadEntitys(unloadEntitys);
	}

	/**
	 * Scans every loaded entity of the given type and decides its owner from the part of its id
	 * before the last dot. For example, "sales.Order" has the owner "sales", and "a.b.C" has the
	 * owner "a.b". For the app, ext and plg layers an id must contain a dot, because substring(0,
	 * -1) throws.
	 */
	private Set<String> collectEntityIds(String solutionName, EntityType entityType) {
		Set<String> entityIds = new HashSet<>();

		Collection<GOT_Entity> entitys = ObjectContainer.getInstance(GOTManager.class).getEntitys(entityType);
		for (GOT_Entity entity : entitys) {

			// 获取实体的ID
			String entityId = entity.getId();

			// Entities created in the app or ext layer belong directly to the solution named by
			// their prefix. Entities from any other layer except plg are never collected.
			if ("app".equals(entity.getCreatedLayer()) || "ext".equals(entity.getCreatedLayer())) {
				// 根据实体名称前缀，确定该实体对应的所属应用
				String entitySolutionName = entityId.substring(0, entityId.lastIndexOf("."));
				// 判断所属应用名称是否与被卸载的应用名称匹配，如果匹配，则收集该实体
				if (solutionName.equals(entitySolutionName)) {
					entityIds.add(entityId);
				}
			} else if ("plg".equals(entity.getCreatedLayer())) {
				// 根据实体名称前缀，确定该实体对应的所属插件
				String entittySolutionPluginName = entityId.substring(0, entityId.lastIndexOf("."));
				// 根据实体所属插件名称，找到对应的插件定义
				SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
						.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(entittySolutionPluginName);
				// 插件所属应用与被删除的应用匹配，那么该实体需要被删除掉
				if (solutionPluginDefinition != null && solutionPluginDefinition.getSolutionName().equals(solutionName)) {
					entityIds.add(entityId);
				}
			}

		}
		return entityIds;
	}

	/**
	 * 移除并关闭应用相关的类加载器
	 * 
	 * @param solutionName
	 */
	private void unloadClassLoaders(String solutionName) {

		// app_ext
		SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
		// Every class loader is handled in the same order: remove it from its layer, clear its
		// ObjectContainer entries with the fixed key string, drop its event listeners, clear the
		// reflection caches, then close it. An IOException from close is ignored.
		if (solutionExtensionDefinition != null) {
			LayerClassLoader solutionExtensionLayerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class)
					.getLayerClassLoader("ext");
			LayerAppClassLoader extensionAppClassLoader = solutionExtensionLayerClassLoader
					.removeAppClassLoader(solutionName);
			ObjectContainer.clear(extensionAppClassLoader, "6F9619FF-8B86-D011-B42D-00C04FC964FF");
			ObjectContainer.getInstance(ApplicationEventManager.class).removeApplicationListeners(extensionAppClassLoader);
			clearReflectionCaches(extensionAppClassLoader);
			try {
				extensionAppClassLoader.close();
			} catch (IOException e) {
			}
		}

		// app_plg
		List<SolutionPluginDefinition> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
				.getSolutionPlugins(solutionName);
		// Plugin class loaders are keyed by plugin name in the plg layer, not by solution name.
		if (solutionPlugins != null && !solutionPlugins.isEmpty()) {
			LayerClassLoader solutionPluginLayerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class)
					.getLayerClassLoader("plg");
			for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
				LayerAppClassLoader solutionPluginAppClassLoader = solutionPluginLayerClassLoader
						.removeAppClassLoader(solutionPluginDefinition.getName());
				ObjectContainer.clear(solutionPluginAppClassLoader, "6F9619FF-8B86-D011-B42D-00C04FC964FF");
				ObjectContainer.getInstance(ApplicationEventManager.class).removeApplicationListeners(solutionPluginAppClassLoader);
				clearReflectionCaches(solutionPluginAppClassLoader);
				try {
					solutionPluginAppClassLoader.close();
				} catch (IOException e) {
				}
			}
		}

		// App_App
		LayerClassLoader solutionLayerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class)
				.getLayerClassLoader("app");
		// The app layer loader is removed without checking whether an extension or plugins
		// existed.
		LayerAppClassLoader appClassLoader = solutionLayerClassLoader.removeAppClassLoader(solutionName);
		ObjectContainer.clear(appClassLoader, "6F9619FF-8B86-D011-B42D-00C04FC964FF");
		ObjectContainer.getInstance(ApplicationEventManager.class).removeApplicationListeners(appClassLoader);
		clearReflectionCaches(appClassLoader);
		try {
			appClassLoader.close();
		} catch (IOException e) {
		}

		// If the calling thread still has the closed solution loader as its context loader, it is
		// switched back to the current layer's loader.
		if (Thread.currentThread().getContextClassLoader() == appClassLoader) {
			Thread.currentThread().setContextClassLoader(ClassUtils.getCurrentLayerClassLoader());
		}
	}

	/**
	 * The first four calls clear whole static caches for all class loaders, and they run again for
	 * every loader unloaded. Only CachedIntrospectionResults is cleared for the given loader
	 * alone.
	 */
	private void clearReflectionCaches(LayerAppClassLoader classLoader) {
		ReflectUtils.clearCache();
		ReflectionUtils.clearCache();
		AnnotationUtils.clearCache();
		ResolvableType.clearCache();
		CachedIntrospectionResults.clearClassLoader(classLoader);
	}

}
