/*
 * Describes one solution plugin as metadata plus its model directory, and reads the plugin's
 * entity XML files from the got subfolder of that directory. Setters are package-private, so code
 * in this package fills an instance before it is handed out. Entity files are split by the part of
 * the base name before the last dot: files prefixed with the plugin name count as plugin entities,
 * and files prefixed with the solution name count as solution entities. For plugins in Package
 * deployment mode, entity bytes are read once per entity type and then served from a cache.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.vtd.EntityNode;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

/**
 * 方案插件定义
 */
public class SolutionPluginDefinition {
	private static Logger log = Logger.getLogger(SolutionPluginDefinition.class);

	/**
	 * 方案插件ID
	 */
	private String id;

	/**
	 * 方案插件名称
	 */
	private String name;
	
	/**
	 * 方案插件的标签
	 */
	private String label;

	/**
	 * 方案插件的版本
	 */
	private String version;

	/**
	 * 所属的方案的名称
	 */
	private String solutionName;

	/**
	 * 所属的方案的版本号
	 */
	private String solutionVersion;
	
	/**
	 * 方案插件需要依赖的插件层次
	 */
	private List<SolutionPluginLayerDependency> layerDependencies;
	
	/**
	 * 方案插件的发布方式
	 */
	private SolutionPluginDeploymentMode deploymentMode;

	/**
	 * 方案插件资源的根目录
	 */
	private String solutionPluginDir;

	/**
	 * 方案插件内的model目录
	 */
	private String pluginModelDir;

	/**
	 * 方案插件内的model目录，编译后的目录
	 */
	private String pluginBinaryDir;

	/**
	 * Holds byte lists per entity type only in Package deployment mode. An entry is filled on the
	 * first getEntityBytes call for that type and is never cleared, so later changes to the files
	 * are not seen.
	 */
	private Map<EntityType, List<byte[]>> packageEntityBytesCache = new HashMap<>();

	public SolutionPluginDefinition() {
		// Starts empty so that addSolutionPluginLayerDependency can append without a null check.
		this.layerDependencies = new ArrayList<>();
	}
	
	/**
	 * 获取插件ID，不建议使用Deprecated关注插件的名称，而不是ID
	 */
	@Deprecated
	public String getId() {
		return this.id;
	}

	@Deprecated
	void setId(String id) {
		this.id = id;
	}
	
	/**
	 * 方案插件名称
	 */
	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}
	
	/**
	 * 方案插件的标签
	 */
	public String getLabel() {
		return label;
	}

	void setLabel(String label) {
		this.label = label;
	}
	
	/**
	 * 方案插件的版本号
	 */
	public String getVersion() {
		return version;
	}

	void setVersion(String version) {
		this.version = version;
	}
	
	/**
	 * 所属的方案的名称
	 */
	public String getSolutionName() {
		return solutionName;
	}
	
	/**
	 * 获取依赖的方案定义
	 * @return 方案定义
	 */
	public SolutionDefinition getSolutionDefinition() {
		// Looked up by solution name on each call, so it returns whatever the
		// SolutionDefinitionManager in the ObjectContainer holds at that moment.
		return ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(this.solutionName);
	}

	void setSolutionName(String solutionName) {
		this.solutionName = solutionName;
	}
	
	/**
	 * 所属的方案的版本号
	 */
	public String getSolutionVersion() {
		return solutionVersion;
	}

	void setSolutionVersion(String solutionVersion) {
		this.solutionVersion = solutionVersion;
	}
	
	/**
	 * 方案插件需要依赖的插件层次
	 */
	public List<SolutionPluginLayerDependency> getSolutionPluginLayerDependencies() {
		// Read-only view over the live list, so dependencies added later through
		// addSolutionPluginLayerDependency show through it.
		return Collections.unmodifiableList(this.layerDependencies);
	}
	
	/**
	 * 增加插件依赖
	 * @param layerDependency 依赖的插件层次定义
	 */
	void addSolutionPluginLayerDependency(SolutionPluginLayerDependency layerDependency) {
		this.layerDependencies.add(layerDependency);
	}

	/**
	 * 方案插件实现类的名称
	 */
	public String getSolutionPluginClass() {
		// Built from the plugin name rather than read from metadata: a plugin named sales gives
		// sales.layers.plg.core.ApplicationPlugin, with getBaseName stripping the .java extension.
		String solutionPluginClassFullName = String.format("%s.layers.%s.core.%s", this.name, "plg", FilenameUtils.getBaseName("ApplicationPlugin.java"));
		return solutionPluginClassFullName;
	}

	/**
	 * 方案插件在系统文件目录的根目录
	 */
	public String getSolutionPluginDir() {
		return solutionPluginDir;
	}

	void setSolutionPluginDir(String dir) {
		this.solutionPluginDir = dir;
	}
	
	/**
	 * 获取方案插件的Model目录
	 */
	public String getPluginModelDir() {
		return pluginModelDir;
	}

	/**
	 * 获取方案插件的Model目录下的资源目录
	 */
	public File getPluginResourceDir() {
		// If the model directory is unset, java.io.File treats the null parent as absent, which
		// gives a relative resource path.
		return new File(getPluginModelDir(), "resource");
	}
	
	void setPluginModelDir(String pluginModelDir) {
		this.pluginModelDir = pluginModelDir;
	}

	/**
	 * 获取方案插件编译后的二进制目录
	 */
	public String getPluginBinaryDir() {
		return pluginBinaryDir;
	}

	void setPluginBinaryDir(String pluginBinaryDir) {
		this.pluginBinaryDir = pluginBinaryDir;
	}
	
	/**
	 * 方案插件的发布方式
	 */
	public SolutionPluginDeploymentMode getDeploymentMode() {
		return this.deploymentMode;
	}
	
	void setDeploymentMode(SolutionPluginDeploymentMode deploymentMode) {
		this.deploymentMode = deploymentMode;
	}
	
	/**
	 * 根据实体类型和实体名称获取实体文件
	 * @param entityType 实体类型
	 * @param entityName 实体名称
	 * @return 实体文件，如果没有找到则返回NULL
	 */
	public File getEntityFile(EntityType entityType, String entityName) {
		// Keys are base names such as sales.Order, so entityName must include the plugin-name
		// prefix; a bare Order finds nothing and yields null.
		return getEntityFiles(entityType).get(entityName);
	}
	
	/**
	 * 根据实体的ID获取实体文件
	 * @param entityId
	 * @return 实体文件，如果没有找到则返回NULL
	 */
	public File getEntityFile(String entityId) {
		// An id that the helper cannot map to a type yields null before any file is read.
		EntityType entityType = GOTHelper.getEntityType(entityId);
		if (entityType == null) {
			return null;
		}
		// Unlike getEntityFiles, this scans every XML file of the type, solution entities
		// included, and parses each one until an id matches. Files that cannot be read or parsed
		// are skipped as non-matches and do not fail the search.
		Optional<File> enttiyFileOptional = listEntityXmlFiles(entityType).stream().filter(entityFile -> {
			try {
				EntityNode entityNode = EntityNode.parse(entityFile);
				return entityId.equals(entityNode.getId());
			} catch (Exception e) {
				return false;
			}
		}).findFirst();
		return enttiyFileOptional.isPresent() ? enttiyFileOptional.get() : null;
	}
	
	/**
	 * 获取方案插件中指定类型的实体文件
	 * @param entityType 实体类型
	 * @return 实体类型的XML文件的映射(APP插件名称.实体名称 ->实体文件)
	 */
	public Map<String, File> getEntityFiles(EntityType entityType) {
		// The path is <model dir>/got/<type-relative path>. A missing directory is logged and
		// yields an empty map rather than an exception.
		File entityDir = new File(new File(getPluginModelDir(), "got"), GOTDom4jUtils.getEntityTypeRelativePath(entityType));
		if (entityDir.exists() == false || entityDir.isDirectory() == false) {
			log.warn(String.format("【%s】应用【%s】插件【%s】类型实体目录不存在", getSolutionName(), getName(), entityType.name()));
			return Collections.emptyMap();
		}
		// FalseFileFilter on directories keeps the listing to this one folder. File names, and
		// therefore map keys, are then unique, so toMap cannot meet a duplicate.
		Map<String, File> entityFileMap = FileUtils.listFiles(entityDir, new SuffixFileFilter("xml"), FalseFileFilter.FALSE).stream().filter(xmlFile -> {
			String baseName = FilenameUtils.getBaseName(xmlFile.getName());
			// Keeps only names whose text before the last dot equals the plugin name. For
			// sales.Order.xml the base name sales.Order has the prefix sales and is kept;
			// sales.sub.Order (prefix sales.sub) and Order (no dot) are dropped.
			if (baseName.indexOf(".") == -1 || baseName.substring(0, baseName.lastIndexOf(".")).equals(this.getName()) == false) {
				return false;
			} else
				return true;
		}).collect(Collectors.toMap(xmlFile -> {
			String baseName = FilenameUtils.getBaseName(xmlFile.getName());
			return baseName;
		}, xmlFile -> {
			return xmlFile;
		}));
		return Collections.unmodifiableMap(entityFileMap);
	}
	
	/**
	 * 获取方案插件中指定类型的实体文件中非插件实体的文件
	 * @param entityType 实体类型
	 * @return 实体类型的XML文件的映射(APP插件名称.实体名称 ->实体文件)
	 */
	public Map<String, File> getSolutionEntityFiles(EntityType entityType) {
		// Same listing as getEntityFiles, but the prefix must match the solution name, which
		// selects the solution's own entities stored in the plugin folder.
		File entityDir = new File(new File(getPluginModelDir(), "got"), GOTDom4jUtils.getEntityTypeRelativePath(entityType));
		if (entityDir.exists() == false || entityDir.isDirectory() == false) {
			log.warn(String.format("【%s】应用【%s】插件【%s】类型实体目录不存在", getSolutionName(), getName(), entityType.name()));
			return Collections.emptyMap();
		}
		Map<String, File> entityFileMap = FileUtils.listFiles(entityDir, new SuffixFileFilter("xml"), FalseFileFilter.FALSE).stream().filter(xmlFile -> {
			String baseName = FilenameUtils.getBaseName(xmlFile.getName());
			if (baseName.indexOf(".") == -1 || baseName.substring(0, baseName.lastIndexOf(".")).equals(this.getSolutionName()) == false) {
				return false;
			} else
				return true;
		}).collect(Collectors.toMap(xmlFile -> {
			String baseName = FilenameUtils.getBaseName(xmlFile.getName());
			return baseName;
		}, xmlFile -> {
			return xmlFile;
		}));
		return Collections.unmodifiableMap(entityFileMap);
	}
	
	/**
	 * 根据实体类型获取指定实体的字节内容
	 * @param entityType
	 * @return
	 */
	public List<byte[]> getEntityBytes(EntityType entityType) {
		List<byte[]> entityBytes = new ArrayList<>();
		// The stream is lazy, so building it reads nothing. Files are read only when it is
		// collected below, which in Package mode happens only on a cache miss.
		Stream<byte[]> entityByteStream = getEntityFiles(entityType).values().parallelStream().filter(entityFile -> {
			String entityName = FilenameUtils.getBaseName(entityFile.getName());
			// Applies the same plugin-name prefix rule as getEntityFiles.
			if (entityName.contains(".") == false || this.getName().equals(entityName.substring(0, entityName.lastIndexOf("."))) == false) {
				return false;
			} else
				return true;
		}).sorted((o1, o2) -> o1.getName().compareTo(o2.getName())).map(entityFile -> {
			try {
				return Files.readAllBytes(entityFile.toPath());
			} catch (IOException e) {
				// A read failure aborts the whole call with an unchecked exception that names the
				// file.
				throw new RuntimeException(String.format("解析实体Xml文件错误：%s", entityFile.getAbsolutePath()), e);
			}
		});
		// Package mode checks the cache, then locks and checks again, so only one thread fills the
		// entry for a type. Other modes reread the files on every call.
		if (this.deploymentMode == SolutionPluginDeploymentMode.Package) {
			if (this.packageEntityBytesCache.get(entityType) == null) {
				synchronized (this.packageEntityBytesCache) {
					if (this.packageEntityBytesCache.get(entityType) == null) {
						this.packageEntityBytesCache.put(entityType, entityByteStream.collect(Collectors.toList()));
					}
				}
			}
			entityBytes.addAll(this.packageEntityBytesCache.get(entityType));
		} else {
			entityBytes.addAll(entityByteStream.collect(Collectors.toList()));
		}
		// The list is read-only, but in Package mode it holds the same byte arrays as the cache,
		// so callers must not change those arrays.
		return Collections.unmodifiableList(entityBytes);
	}
	
	/**
	 * 根据实体类型获取指定实体的字节内容中非插件实体的内容
	 * @param entityType
	 * @return
	 */
	public List<byte[]> getSolutionEntityBytes(EntityType entityType) {
		// Reads the solution-prefixed files on each call, with no caching and no sorting, so the
		// order follows the directory listing.
		File entityDir = new File(new File(getPluginModelDir(), "got"), GOTDom4jUtils.getEntityTypeRelativePath(entityType));
		if (entityDir.exists() == false || entityDir.isDirectory() == false) {
			log.warn(String.format("【%s】应用【%s】插件【%s】类型实体目录不存在", getSolutionName(), getName(), entityType.name()));
			return Collections.emptyList();
		}
		List<byte[]> entityBytes = FileUtils.listFiles(entityDir, new SuffixFileFilter("xml"), FalseFileFilter.FALSE).stream().filter(xmlFile -> {
			String baseName = FilenameUtils.getBaseName(xmlFile.getName());
			if (baseName.indexOf(".") == -1 || baseName.substring(0, baseName.lastIndexOf(".")).equals(this.getSolutionName()) == false) {
				return false;
			} else
				return true;
		}).map(entityFile -> {
			try {
				return Files.readAllBytes(entityFile.toPath());
			} catch (IOException e) {
				throw new RuntimeException(String.format("解析实体Xml文件错误：%s", entityFile.getAbsolutePath()), e);
			}
		}).collect(Collectors.toList());
		return Collections.unmodifiableList(entityBytes);
	}
	
	/**
	 * 获取插件实体文档的映射（实体ID->实体文档）
	 * @param entityType
	 * @return
	 */
	public Map<String, String> getEntityDocumentMap(EntityType entityType) {
		// Goes through getEntityBytes, so in Package mode it parses cached bytes. Keys are the id
		// each parsed entity reports and values are its dumped fragment; Collectors.toMap throws
		// IllegalStateException if two files yield the same id.
		return getEntityBytes(entityType).stream().map(entityBytes -> {
			return EntityNode.parse(entityBytes);
		}).collect(Collectors.toMap(entityNode -> {
			return entityNode.getId();
		}, entityNode -> {
			return entityNode.dumpFragment();
		}));
	}
	
	/**
	 * 获取插件实体文档的映射中非插件定义的实体文档的映射（实体ID->实体文档）
	 * @param entityType
	 * @return
	 */
	public Map<String, String> getSolutionEntityDocuments(EntityType entityType) {
		File entityDir = new File(new File(getPluginModelDir(), "got"), GOTDom4jUtils.getEntityTypeRelativePath(entityType));
		if (entityDir.exists() == false || entityDir.isDirectory() == false) {
			log.warn(String.format("【%s】应用【%s】插件【%s】类型实体目录不存在", getSolutionName(), getName(), entityType.name()));
			return Collections.emptyMap();
		}
		Map<String, String> entityDocuments = FileUtils.listFiles(entityDir, new SuffixFileFilter("xml"), FalseFileFilter.FALSE).stream().filter(xmlFile -> {
			String baseName = FilenameUtils.getBaseName(xmlFile.getName());
			if (baseName.indexOf(".") == -1 || baseName.substring(0, baseName.lastIndexOf(".")).equals(this.getSolutionName()) == false) {
				return false;
			} else
				return true;
		}).map(xmlFile -> {
			// Parsed with the framework's own FileUtils, not the commons-io one imported above.
			// The key is the root element's id attribute and the value is the whole document as
			// XML text; a repeated id makes toMap throw IllegalStateException.
			return dravedor.erp.framework.util.FileUtils.readFileToDocument(xmlFile);
		}).collect(Collectors.toMap(document -> {
			return document.getRootElement().attributeValue("id");
		}, document -> {
			return document.asXML();
		}));
		return Collections.unmodifiableMap(entityDocuments);
	}
	
	/**
	 * 获取实体类型包含的所有XML文件的列表
	 * 
	 * @param entityType 实体类型枚举值
	 * @return XML文件列表
	 */
	public List<File> listEntityXmlFiles(EntityType entityType) {
		// Lists every XML file directly in the type's folder, whatever its name prefix, and
		// returns a new modifiable list.
		File gotDir = new File(this.getPluginModelDir(), "got");
		String relativePath = GOTDom4jUtils.getEntityTypeRelativePath(entityType);
		List<File> entityFiles = new ArrayList<File>();
		entityFiles.addAll(FileUtils.listFiles(new File(gotDir, relativePath), new SuffixFileFilter("xml"), FalseFileFilter.FALSE));
		return entityFiles;
	}
}
