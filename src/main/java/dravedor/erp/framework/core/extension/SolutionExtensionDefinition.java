/*
 * Describes one solution extension package: the solution it extends, its versions, its deployment
 * mode and the directories for its models and compiled classes, all set through package-private
 * setters. Entity definitions are the XML files found directly in the got folder of the model
 * directory for each entity type. getEntityBytes reads them in file-name order and, in Package
 * mode, caches the bytes per entity type. getEntityDocumentMap parses those bytes into fragments
 * keyed by id. loadSolutionExtensionClass resolves the entry class through the ext layer's class
 * loader for this solution.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.vtd.EntityNode;
import dravedor.erp.framework.vtd.GOTNode;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

/**
 * 方案扩展定义类。
 */
public class SolutionExtensionDefinition {
    /**
     * 所扩展的方案的名称。
     */
    private String solutionName;

    /**
     * 扩展版本。
     */
    private String extensionVersion;
    /**
     * 扩展包所基于的框架版本。
     */
    private String frameworkVersion;

    /**
     * 方案扩展部署方式。
     */
    private SolutionExtensionDeploymentMode deploymentMode;

    /**
     * 方案扩展所在的目录。
     */
    private String solutionExtensionDir;

    /**
     * 方案扩展模型的存储目录。
     */
    private String extensionModelDir;

    /**
     * 方案扩展编译后的class文件的存储目录。
     */
    private String extensionBinaryDir;

    /**
     * 实体结构缓存，仅当部署方式为Package时，该成员变量才会被填充。
     */
    private Map<EntityType, List<byte[]>> entityBytesCache = new HashMap<>();

    /**
     * 获取模型扩展对应的方案定义。
     */
    public SolutionDefinition getSolutionDefinition() {
        // Looks the definition up by name on each call, so the result reflects whatever the
        // manager holds at that moment.
        return ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(this.solutionName);
    }

    public String getSolutionName() {
        return solutionName;
    }

    public String getExtensionVersion() {
        return extensionVersion;
    }

    public String getFrameworkVersion() {
        return this.frameworkVersion;
    }

    void setSolutionName(String solutionName) {
        this.solutionName = solutionName;
    }

    void setExtensionVersion(String version) {
        this.extensionVersion = version;
    }

    void setFrameworkVersion(String frameworkVersion) {
        this.frameworkVersion = frameworkVersion;
    }

    /**
     * 获取方案扩展类全名。
     */
    public String getSolutionExtensionClass() {
        // Builds the entry class name from the solution name; for a solution named sales this
        // gives sales.layers.ext.core.Extension, since getBaseName drops the .java suffix.
        return String.format("%s.layers.%s.core.%s", this.solutionName, "ext", FilenameUtils.getBaseName("Extension.java"));
    }

    public String getSolutionExtensionDir() {
        return this.solutionExtensionDir;
    }

    void setSolutionExtensionDir(String dir) {
        this.solutionExtensionDir = dir;
    }

    /**
     * 获取方案扩展模型的存储目录。
     */
    public String getExtensionModelDir() {
        return this.extensionModelDir;
    }

    /**
     * 获取方案扩展层资源目录。
     */
    public File getExtensionResourceDir() {
        // A fixed child named resource of the model directory; the File is built without checking
        // that it exists.
        return new File(this.getExtensionModelDir(), "resource");
    }

    void setExtensionModelDir(String extensionModelDir) {
        this.extensionModelDir = extensionModelDir;
    }

    public String getExtensionBinaryDir() {
        return extensionBinaryDir;
    }

    void setExtensionBinaryDir(String extensionBinaryDir) {
        this.extensionBinaryDir = extensionBinaryDir;
    }

    /**
     * 获取部署模式。
     */
    public SolutionExtensionDeploymentMode getDeploymentMode() {
        return this.deploymentMode;
    }

    void setDeploymentMode(SolutionExtensionDeploymentMode deploymentMode) {
        this.deploymentMode = deploymentMode;
    }

    /**
     * 获取指定实体的定义文件
     *
     * @param entityType 需要获取的实体类型。
     * @param entityName 需要获取的实体名称。
     * @return 返回指定实体的定义文件
     */
    public File getEntityFile(EntityType entityType, String entityName) {
        // Rebuilds the whole file map by listing the directory on every call, and returns null
        // when no file has that entity name.
        return this.getEntityFiles(entityType).get(entityName);
    }

    /**
     * 获取指定实体的定义文件集合。
     *
     * @param entityType 需要获取的实体类型。
     * @return 返回指定扩展包内全部的该实体定义文件集合，key：实体名称，value：实体文件。
     */
    public Map<String, File> getEntityFiles(EntityType entityType) {
        String relativePath = GOTDom4jUtils.getEntityTypeRelativePath(entityType);

        List<File> entityFiles = new ArrayList<>();
        // Entity files sit under got in the model directory, inside the subfolder that the entity
        // type maps to.
        File gotDir = new File(this.getExtensionModelDir(), "got");

        // FalseFileFilter as the directory filter stops recursion, so only files directly in that
        // folder are listed; the suffix filter keeps names ending in xml.
        entityFiles.addAll(FileUtils.listFiles(new File(gotDir, relativePath), new SuffixFileFilter("xml"), FalseFileFilter.FALSE));

        Map<String, File> entityFileMap = new LinkedHashMap<>();
        for (File entityFile : entityFiles) {
            // The entity name is the file name up to its last dot, so Customer.xml gives Customer.
            String entityName = entityFile.getName().substring(0, entityFile.getName().lastIndexOf("."));
            entityFileMap.put(entityName, entityFile);
        }

        // Read-only view; its order is the order in which the directory listing returned the
        // files.
        return Collections.unmodifiableMap(entityFileMap);
    }

    /**
     * 获取指定实体类型的实体文件集合内容。
     *
     * @param entityType 获取的实体类型。
     * @return 读取扩展包实体文件后返回的文件内容集合。
     */
    public List<byte[]> getEntityBytes(EntityType entityType) {
        List<byte[]> entityBytes = new ArrayList<>();

        // The stream is lazy, so files are read only when it is collected. In Package mode that
        // happens once per entity type; otherwise it happens on every call. Collecting to a list
        // keeps the name order set by sorted even though the stream is parallel.
        Stream<byte[]> entityByteStream = this.getEntityFiles(entityType).values().parallelStream()
                .sorted((o1, o2) -> o1.getName().compareTo(o2.getName()))
                .map(File::toPath)
                .map((entityPath) -> {
                    try {
                        return Files.readAllBytes(entityPath);
                    } catch (IOException e) {
                        // One unreadable file aborts the whole collection with an unchecked
                        // exception that names its path.
                        throw new RuntimeException(String.format("解析实体Xml文件错误：%s", entityPath.toString()), e);
                    }
                });

        // Package mode caches the bytes per entity type; other modes reread the files on each
        // call, so changes on disk show up.
        if (this.deploymentMode == SolutionExtensionDeploymentMode.Package) {
            // Double-checked lookup: the unlocked get skips locking once the entry exists, and the
            // second check under the lock stops two threads from both loading the same type.
            if (this.entityBytesCache.get(entityType) == null) {
                synchronized (entityBytesCache) {
                    if (this.entityBytesCache.get(entityType) == null) {
                        this.entityBytesCache.put(entityType, entityByteStream.collect(Collectors.toList()));
                    }
                }
            }

            // Only the list is copied into the returned one; the byte arrays themselves are shared
            // with the cache entry.
            entityBytes.addAll(this.entityBytesCache.get(entityType));
        } else {
            entityBytes.addAll(entityByteStream.collect(Collectors.toList()));
        }

        return Collections.unmodifiableList(entityBytes);
    }

    /**
     * 获取实体文件集合xml文档。
     *
     * @param entityType 获取的实体类型。
     * @return 读取扩展包实体文件后返回的文件内容文档集合。
     */
    public Map<String, String> getEntityDocumentMap(EntityType entityType) {
        // Collectors.toMap throws IllegalStateException if two files parse to the same id; each
        // value is the dumped fragment of its parsed node.
        return getEntityBytes(entityType)
                .stream()
                .map(EntityNode::parse)
                .collect(Collectors.toMap(GOTNode::getId, GOTNode::dumpFragment));
    }

    /**
     * 加载方案扩展类。
     *
     * @return 方案扩展类的Class。
     */
    @SuppressWarnings("unchecked")
    public Class<SolutionExtension> loadSolutionExtensionClass() {
        // Loading goes first through the class loader registered for the ext layer, then through
        // that layer's loader for this solution.
        LayerClassLoader extensionLayerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("ext");
        LayerAppClassLoader classLoader = extensionLayerClassLoader.getAppClassLoader(this.solutionName);

        // A solution with no loader in the ext layer fails here with a NullPointerException naming
        // the solution.
        Objects.requireNonNull(classLoader, String.format("%s方案扩展类加载为空", this.solutionName));

        try {
            // The cast is unchecked, hence the suppression; a class that cannot be found is
            // rethrown as ERPException naming both the solution and the class.
            return (Class<SolutionExtension>) classLoader.loadClass(this.getSolutionExtensionClass());
        } catch (ClassNotFoundException e) {
            throw new ERPException(
                    ERPExceptionType.ERROR,
                    String.format("加载%s方案扩展类%s错误", this.solutionName, this.getSolutionExtensionClass()),
                    e
            );
        }
    }
}
