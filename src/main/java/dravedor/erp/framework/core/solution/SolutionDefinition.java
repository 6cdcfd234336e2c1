/*
 * Holds the metadata and directory layout of one solution, filled through package-private setters,
 * and reads its entity XML files from <modelDir>/got/<type path>. getEntityFiles selects files by
 * the <solutionName>.<entity>.xml naming rule. getEntityBytes reads those files to bytes, caching
 * them per type in Package mode, and getEntityDocumentMap turns the bytes into an
 * ID-to-XML-fragment map. mergeSolutionPluginIncrement then edits such a map in place, folding
 * plugin-layer changes into matching solution entities.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.vtd.EntityNode;
import dravedor.erp.framework.vtd.GOTNode;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 方案定义
 */
public class SolutionDefinition {

    private static Logger log = Logger.getLogger(SolutionDefinition.class);

    /**
     * 方案ID
     */
    private String id;

    /**
     * 方案名称
     */
    private String name;

    /**
     * 方案显示标签
     */
    private String label;

    /**
     * 方案描述
     */
    private String solutionDescription;

    /**
     * 方案版本
     */
    private String solutionVersion;

    /**
     * 框架版本
     */
    private String frameworkVersion;

    /**
     * 方案层依赖
     */
    private List<SolutionLayerDependency> layerDependencies;

    /**
     * 方案GOT元数据依赖
     */
    private List<SolutionGOTDependency> gotDependencies;

    /**
     * 方案发行模式
     */
    private SolutionDeploymentMode deploymentMode;

    /**
     * 方案目录
     */
    private String solutionDir;

    /**
     * 方案模型目录
     */
    private String solutionModelDir;

    /**
     * 方案二进制目录
     */
    private String solutionBinaryDir;

    /**
     * Per-type cache of file contents, filled only in Package deployment mode; entries are never
     * removed, so files changed on disk after the first load are not read again.
     */
    private Map<EntityType, List<byte[]>> entityBytesCache = new HashMap<>();

    /**
     * The dependency lists start empty and their getters return the lists themselves, so callers
     * fill them in place and never see null.
     */
    public SolutionDefinition() {
        this.layerDependencies = new ArrayList<>();
        this.gotDependencies = new ArrayList<>();
    }

    public String getSolutionId() {
        return id;
    }

    void setSolutionId(String id) {
        this.id = id;
    }

    public String getSolutionName() {
        return name;
    }

    void setSolutionName(String name) {
        this.name = name;
    }

    public String getSolutionLabel() {
        return label;
    }

    void setSolutionLabel(String label) {
        this.label = label;
    }

    public String getSolutionDescription() {
        return solutionDescription;
    }

    void setSolutionDescription(String description) {
        this.solutionDescription = description;
    }

    public String getSolutionVersion() {
        return solutionVersion;
    }

    void setSolutionVersion(String version) {
        this.solutionVersion = version;
    }

    public String getFrameworkVersion() {
        return frameworkVersion;
    }

    void setFrameworkVersion(String frameworkVersion) {
        this.frameworkVersion = frameworkVersion;
    }

    public SolutionDeploymentMode getDeploymentMode() {
        return deploymentMode;
    }

    void setDeploymentMode(SolutionDeploymentMode deploymentMode) {
        this.deploymentMode = deploymentMode;
    }

    /**
     * 获取方案主类全名
     * @return 类全名
     */
    public String getSolutionClass() {
        // Builds the entry class name from the solution name; for example, name "Sales" gives
        // "Sales.layers.app.core.Application", because getBaseName only strips ".java".
        String solutionClassFullName = String.format("%s.layers.%s.core.%s", name, "app", FilenameUtils.getBaseName("Application.java"));
        return solutionClassFullName;
    }

    /**
     * 获取方案目录
     * @return 方案目录
     */
    public String getSolutionDir() {
        return solutionDir;
    }

    void setSolutionDir(File solutionDir) {
        // Stores the absolute path, so a relative File is resolved against the working directory
        // at the time it is set.
        this.solutionDir = solutionDir.getAbsolutePath();
    }

    /**
     * 方案模型目录
     * @return 路径
     */
    public String getSolutionModelDir() {
        return solutionModelDir;
    }

    void setSolutionModelDir(File solutionModelDir) {
        this.solutionModelDir = solutionModelDir.getAbsolutePath();
    }

    public File getSolutionResourceDir() {
        return new File(this.getSolutionModelDir(), "resource");
    }

    /**
     * 方案二进制目录
     * @return 路径
     */
    public String getSolutionBinaryDir() {
        return solutionBinaryDir;
    }

    void setSolutionBinaryDir(File solutionBinaryDir) {
        this.solutionBinaryDir = solutionBinaryDir.getAbsolutePath();
    }

    /**
     * 方案的层依赖
     * @return 层依赖集合
     */
    public List<SolutionLayerDependency> getLayerDependencies() {
        return layerDependencies;
    }

    /**
     * 方案的GOT元数据依赖
     * @return GOT元数据依赖集合
     */
    public List<SolutionGOTDependency> getGOTDependencies() {
        return gotDependencies;
    }

    /**
     * 获取指定的Entity类型且指定名称的Entity定义文件
     *
     * @param entityType Entity类型
     * @param entityName Entity名称
     * @return Entity定义文件
     */
    public File getEntityFile(EntityType entityType, String entityName) {
        // Returns null when no file has that key, and entityName must carry the solution prefix,
        // as in "Sales.Order".
        return this.getEntityFiles(entityType).get(entityName);
    }

    /**
     * 获取指定Entity类型的集合
     *
     * @param entityType Entity类型
     * @return Entity定义文件集合
     */
    public Map<String, File> getEntityFiles(EntityType entityType) {
        File entityDir = new File(new File(this.getSolutionModelDir(), "got"), GOTDom4jUtils.getEntityTypeRelativePath(entityType));
        // A type folder that is missing or not a directory is logged and yields an empty map
        // rather than an error.
        if (!(entityDir.exists() && entityDir.isDirectory())) {
            log.warn(String.format("【%s】方案【%s】类型实体目录不存在", this.getSolutionName(), entityType.name()));
            return Collections.emptyMap();
        }
        // FalseFileFilter stops recursion, so only the top folder is scanned. Keys are base names
        // without ".xml". A file qualifies only if the text before its last dot equals the
        // solution name, so "Sales.Order.xml" matches Sales, while "Order.xml" and
        // "SalesX.Order.xml" do not.
        @SuppressWarnings("unchecked")
        Map<String, File> entityFileMap = (Map<String, File>) FileUtils
                .listFiles(entityDir, new SuffixFileFilter("xml"), FalseFileFilter.FALSE).stream().filter(xmlFile -> {
                    String baseName = FilenameUtils.getBaseName(xmlFile.getName());
                    if (baseName.indexOf(".") != -1) {
                        if (baseName.substring(0, baseName.lastIndexOf(".")).equals(this.getSolutionName())) {
                            return true;
                        }
                    }
                    return false;
                }).collect(Collectors.toMap(xmlFile -> FilenameUtils.getBaseName(xmlFile.getName()), xmlFile -> xmlFile));
        return Collections.unmodifiableMap(entityFileMap);
    }

    /**
     * 获取所有为指定类型的Entity元数据实体
     *
     * @param entityType Entity类型
     * @return Entity元数据实体
     */
    public List<byte[]> getEntityBytes(EntityType entityType) {
        List<byte[]> entityBytes = new ArrayList<>();
        // Sorting by file name gives the result a stable order even on a parallel stream, because
        // collecting to a list keeps encounter order. A read failure becomes a RuntimeException
        // that names the path.
        Stream<byte[]> entityByteStream = this.getEntityFiles(entityType).values().parallelStream()
                .sorted((o1, o2) -> o1.getName().compareTo(o2.getName())).map(File::toPath).map(entityPath -> {
                    try {
                        return Files.readAllBytes(entityPath);
                    } catch (IOException e) {
                        throw new RuntimeException(String.format("解析实体Xml文件错误：%s", entityPath.toString()), e);
                    }
                });
        // The stream is lazy, so no file is read until it is collected; in Package mode, when the
        // type is already cached, the stream is never consumed.
        if (deploymentMode == SolutionDeploymentMode.Package) {
            // Package模式下缓存实体内容
            if (entityBytesCache.get(entityType) == null) {
                // The second check inside the lock keeps two threads from both reading the files
                // for the same type; the outer check skips locking once the type is cached.
                synchronized (entityBytesCache) {
                    if (entityBytesCache.get(entityType) == null) {
                        entityBytesCache.put(entityType, entityByteStream.collect(Collectors.toList()));
                    }
                }
            }
            // Copying into a fresh list before wrapping it means callers cannot change the cached
            // list itself.
            entityBytes.addAll(entityBytesCache.get(entityType));
        } else {
            entityBytes.addAll(entityByteStream.collect(Collectors.toList()));
        }
        return Collections.unmodifiableList(entityBytes);
    }

    /**
     * 获取指定类型的Entity ID与其XML片段的映射
     *
     * @param entityType Entity类型
     * @return Entity ID到XML片段的映射
     */
    public Map<String, String> getEntityDocumentMap(EntityType entityType) {
        // Each byte array is parsed into an EntityNode, keyed by its ID, with its XML fragment as
        // the value; a duplicate ID makes toMap throw IllegalStateException.
        List<byte[]> entityNodes = this.getEntityBytes(entityType);
        return entityNodes.stream()
                .map(EntityNode::parse)
                .collect(Collectors.toMap(GOTNode::getId, GOTNode::dumpFragment));
    }

    public void mergeSolutionPluginIncrement(Map<String, String> solutionEntityDocumentMap,
            SolutionPluginDefinition solutionPluginDefinition) {
        // Merging happens only in Package mode; otherwise the caller's map is returned untouched,
        // and in Package mode it is modified in place.
        if (this.deploymentMode != SolutionDeploymentMode.Package) {
            return;
        }
        SolutionEntityCombiner solutionEntityCombiner = ObjectContainer.getInstance(SolutionEntityCombiner.class);
        EntityType.stream().forEach(entityType -> {
            // Only Table, Form, MenuItem and Menu entities are merged; all other types are
            // skipped.
            if (entityType == EntityType.Table || entityType == EntityType.Form || entityType == EntityType.MenuItem
                    || entityType == EntityType.Menu) {
                Collection<File> pluginEntityXmlFiles = solutionPluginDefinition.getSolutionEntityFiles(entityType).values();
                for (File pluginEntityXmlFile : pluginEntityXmlFiles) {
                    EntityNode enittyNode = EntityNode.parse(pluginEntityXmlFile);
                    // A plugin entity is used only if the plg layer last modified it and the
                    // solution map holds an entity with the same ID.
                    if (!"plg".equals(enittyNode.getModifiedLayer())) {
                        continue;
                    }
                    String entityId = enittyNode.getId();
                    if (!solutionEntityDocumentMap.containsKey(entityId)) {
                        continue;
                    }
                    String solutionEntityDocument = solutionEntityDocumentMap.get(entityId);
                    Document document = dravedor.erp.framework.util.FileUtils.parseStringToDocument(solutionEntityDocument);
                    Element solutionEntityElement = document.getRootElement();
                    // The solution entity must itself have been last modified in app or plg, and
                    // its ID prefix before the last dot must equal this solution's name, as in ID
                    // "Sales.Order" for solution Sales.
                    if ((!"app".equals(solutionEntityElement.attributeValue("modifiedLayer")) 
                            && !"plg".equals(solutionEntityElement.attributeValue("modifiedLayer")))
                                    || !entityId.substring(0, entityId.lastIndexOf(".")).equals(this.name)) {
                        continue;
                    }
                    // The plugin element is combined into the parsed solution element, and the
                    // re-serialized document replaces the map entry, so a later merge into the
                    // same map builds on this result.
                    solutionEntityCombiner.combineEntity(solutionEntityElement, enittyNode.toElement());
                    solutionEntityDocumentMap.put(entityId, document.asXML());
                }
            }
        });
    }

}
