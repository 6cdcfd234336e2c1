/*
 * Holds one layer's definition: identity, versions, neighbouring layer names, directories,
 * deployment mode and dependencies. These are filled through package-private setters and read
 * through public getters. The entity methods build on each other: getEntityFiles finds XML files
 * by entity type, getEntityBytes reads them, and getEntityDocumentMap parses the bytes into
 * fragments keyed by entity id. For layers named app, plg and ext, the same three methods instead
 * merge the results of every solution, solution plugin or solution extension held by the matching
 * manager in ObjectContainer. In Package deployment mode the read bytes are cached per entity type
 * for the life of the object.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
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
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

/**
 * 层定义对象
 */
@SuppressWarnings("unchecked")
public class LayerDefination {
    private String namespace, name, label;
    private String version = "1.0";
    private String lowerLayer, lowerLayerVersion, frameworkVersion;
    private List<LayerDependency> dependencies = new ArrayList<>();
    private LayerDeploymentMode deploymentMode;
    private String upperLayer;
    private String layerDir, layerModelDir, layerBinaryDir;
    /**
     * Defaults to true, so spec support stays on unless setEnableSpec(false) is called.
     */
    private boolean enableSpec = true;

    /**
     * Filled by getEntityBytes only in Package deployment mode, with one list of file contents per
     * entity type. It is never invalidated within this object, so file changes after the first
     * read are not seen.
     */
    private Map<EntityType, List<byte[]>> packageBytesCache = new HashMap<>();

    /**
     * namespace and label start empty rather than null; name, the directories and the other string
     * fields stay null until their setters run.
     */
    public LayerDefination() {
        this.namespace = "";
        this.label = "";
    }

    public String getLayerNamespace() {
        return namespace;
    }

    void setLayerNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getLayerName() {
        return name;
    }

    void setLayerName(String name) {
        this.name = name;
    }

    public String getLayerVersion() {
        return version;
    }

    void setLayerVersion(String version) {
        this.version = version;
    }

    public String getLayerLabel() {
        return label;
    }

    void setLayerLabel(String label) {
        this.label = label;
    }

    public LayerDeploymentMode getDeploymentMode() {
        return deploymentMode;
    }

    void setDeploymentMode(LayerDeploymentMode deploymentMode) {
        this.deploymentMode = deploymentMode;
    }

    public String getFrameworkVersion() {
        return frameworkVersion;
    }

    void setFrameworkVersion(String frameworkVersion) {
        this.frameworkVersion = frameworkVersion;
    }

    public String getLowerLayer() {
        return lowerLayer;
    }

    void setLowerLayer(String lowerLayer) {
        this.lowerLayer = lowerLayer;
    }

    public String getLowerLayerVersion() {
        return lowerLayerVersion;
    }

    void setLowerLayerVersion(String lowerLayerVersion) {
        this.lowerLayerVersion = lowerLayerVersion;
    }

    public String getUpperLayer() {
        return upperLayer;
    }

    void setUpperLayer(String upperLayer) {
        this.upperLayer = upperLayer;
    }

    public String getLayerDir() {
        return layerDir;
    }

    void setLayerDir(String layerDir) {
        this.layerDir = layerDir;
    }

    public String getLayerModelDir() {
        return layerModelDir;
    }

    void setLayerModelDir(String layerModelDir) {
        this.layerModelDir = layerModelDir;
    }

    public File getLayerResourceDir() {
        // Derived on each call from the model directory, so it follows any later setLayerModelDir
        // call.
        return new File(getLayerModelDir(), "resource");
    }

    public String getLayerBinaryDir() {
        return layerBinaryDir;
    }

    void setLayerBinaryDir(String layerBinaryDir) {
        this.layerBinaryDir = layerBinaryDir;
    }

    public boolean enableSpec() {
        return enableSpec;
    }

    void setEnableSpec(boolean enableSpec) {
        this.enableSpec = enableSpec;
    }

    public List<LayerDependency> getLayerDependencies() {
        // Read-only view over the live list, so dependencies added later through addDependency
        // still appear in it.
        return Collections.unmodifiableList(dependencies);
    }

    void addDependency(LayerDependency layerDependency) {
        this.dependencies.add(layerDependency);
    }

    public File getEntityFile(EntityType entityType, String entityName) {
        // Builds the full map on every call and returns null when no entity file has that name.
        return getEntityFiles(entityType).get(entityName);
    }

    public Map<String, File> getEntityFiles(EntityType entityType) {
        String relativePath = GOTDom4jUtils.getEntityTypeRelativePath(entityType);
        List<File> entityFiles = new ArrayList<>();
        // Layer names app, plg and ext delegate to solution-level definitions. Any other name
        // reads files from this layer's own model directory.
        if ("app".equals(name)) {
            List<SolutionDefinition> solutions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions();
            for (SolutionDefinition solutionDefinition : solutions) {
                entityFiles.addAll(solutionDefinition.getEntityFiles(entityType).values());
            }
        } else if ("plg".equals(name)) {
            List<SolutionPluginDefinition> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins();
            for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
                entityFiles.addAll(solutionPluginDefinition.getEntityFiles(entityType).values());
            }
        } else if ("ext".equals(name)) {
            List<SolutionExtensionDefinition> solutionExtensions = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions();
            for (SolutionExtensionDefinition solutionExtensionDefinition : solutionExtensions) {
                entityFiles.addAll(solutionExtensionDefinition.getEntityFiles(entityType).values());
            }
        } else {
            File gotDir = new File(this.getLayerModelDir(), "got");
            // Only the got directory is checked; the entity-type subdirectory under it is passed
            // to listFiles as is.
            if (!gotDir.exists()) {
                throw new ERPException(ERPExceptionType.ERROR, String.format("%s层模型目录下不存在got子目录", this.getLayerName()));
            }
            // FalseFileFilter as the directory filter stops recursion, so only files directly in
            // that subdirectory are listed. SuffixFileFilter matches names ending in xml.
            entityFiles.addAll(FileUtils.listFiles(new File(gotDir, relativePath), new SuffixFileFilter("xml"), FalseFileFilter.FALSE));
        }
        Map<String, File> entityFileMap = new LinkedHashMap<>();
        for (File entityFile : entityFiles) {
            // The entity name is the file name up to its last dot, e.g. Customer.xml gives
            // Customer. A later file with the same name replaces the earlier value but keeps the
            // first entry's position in the LinkedHashMap.
            String entityName = entityFile.getName().substring(0, entityFile.getName().lastIndexOf("."));
            entityFileMap.put(entityName, entityFile);
        }
        // Unmodifiable, so callers cannot alter the map; the same holds for the lists and maps
        // returned by the other entity methods.
        return Collections.unmodifiableMap(entityFileMap);
    }

    public List<byte[]> getEntityBytes(EntityType entityType) {
        List<byte[]> entityBytes = new ArrayList<>();
        if ("app".equals(name)) {
            List<SolutionDefinition> solutions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions();
            for (SolutionDefinition solutionDefinition : solutions) {
                entityBytes.addAll(solutionDefinition.getEntityBytes(entityType));
            }
        } else if ("plg".equals(name)) {
            List<SolutionPluginDefinition> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins();
            for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
                entityBytes.addAll(solutionPluginDefinition.getEntityBytes(entityType));
            }
        } else if ("ext".equals(name)) {
            List<SolutionExtensionDefinition> solutionExtensions = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions();
            for (SolutionExtensionDefinition solutionExtensionDefinition : solutionExtensions) {
                entityBytes.addAll(solutionExtensionDefinition.getEntityBytes(entityType));
            }
        } else {
            // The stream is lazy: no file is read until collect runs. In Package mode, files are
            // therefore read only when the cache for that type is empty. Reads run in parallel,
            // and an IOException becomes a RuntimeException naming the failing path.
            Stream<byte[]> entityByteStream = this.getEntityFiles(entityType).values().parallelStream().map(File::toPath).map(entityPath -> {
                try {
                    return Files.readAllBytes(entityPath);
                } catch (IOException e) {
                    throw new RuntimeException(String.format("解析实体Xml文件错误：%s", entityPath.toString()), e);
                }
            });
            if (deploymentMode == LayerDeploymentMode.Package) {
                if (packageBytesCache.get(entityType) == null) {
                    synchronized (packageBytesCache) {
                        // Checked again under the lock so that, of several threads that saw no
                        // entry, only the first loads and stores the list.
                        if (packageBytesCache.get(entityType) == null)
                            packageBytesCache.put(entityType, entityByteStream.collect(Collectors.toList()));
                    }
                }
                entityBytes.addAll(packageBytesCache.get(entityType));
            } else {
                // Outside Package mode every call reads the files afresh.
                entityBytes.addAll(entityByteStream.collect(Collectors.toList()));
            }
        }
        return Collections.unmodifiableList(entityBytes);
    }

    public Map<String, String> getEntityDocumentMap(EntityType entityType) {
        Map<String, String> entityDocumentMap = new LinkedHashMap<>();
        if ("app".equals(name)) {
            List<SolutionDefinition> solutions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions();
            for (SolutionDefinition solutionDefinition : solutions) {
                // putAll lets a later solution's entry replace an earlier one that has the same
                // entity id.
                entityDocumentMap.putAll(solutionDefinition.getEntityDocumentMap(entityType));
            }
        } else if ("plg".equals(name)) {
            List<SolutionPluginDefinition> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins();
            for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
                entityDocumentMap.putAll(solutionPluginDefinition.getEntityDocumentMap(entityType));
            }
        } else if ("ext".equals(name)) {
            List<SolutionExtensionDefinition> solutionExtensions = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions();
            for (SolutionExtensionDefinition solutionExtensionDefinition : solutionExtensions) {
                entityDocumentMap.putAll(solutionExtensionDefinition.getEntityDocumentMap(entityType));
            }
        } else {
            // Each byte array is parsed into an EntityNode, keyed by its id, with dumpFragment as
            // the value. Collectors.toMap throws IllegalStateException if two entities share an
            // id.
            entityDocumentMap.putAll(this.getEntityBytes(entityType).stream().map(EntityNode::parse).collect(Collectors.toMap(GOTNode::getId, GOTNode::dumpFragment)));
        }
        return Collections.unmodifiableMap(entityDocumentMap);
    }
}
