/*
 * Keeps the in-memory list of solution extensions that make up the system's model extensions and
 * answers lookups by solution name or deployment mode. resolveSolutionExtensions rebuilds the
 * whole list from the root given by SolutionExtensionLocator. It parses through
 * SolutionExtensionResolver and then drops entries whose base solution SolutionDefinitionManager
 * does not know. resolveSolutionExtension parses one package and adds it, refusing a name that is
 * already present. Lookups, removal and the single add synchronize on this instance, and
 * getSolutionExtensions hands out a read-only copy, so callers can iterate it while the list
 * changes.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

/**
 * 方案扩展定义管理器默认实现。
 */
public class SolutionExtensionDefinitionManagerImpl implements SolutionExtensionDefinitionManager {
    /**
     * 日志对象。
     */
    private static Logger log = Logger.getLogger(SolutionExtensionDefinitionManagerImpl.class);

    /**
     * 扩展层定义对象集合。
     */
    private List<SolutionExtensionDefinition> solutionExtensions = new ArrayList<>();

    /**
     * 返回当前系统所有构成模型扩展的方案扩展定义集合。
     *
     * @return 当前系统所有构成模型扩展的方案扩展定义集合。
     */
    @Override
    public synchronized List<SolutionExtensionDefinition> getSolutionExtensions() {
        // The list is copied before it is wrapped. Later adds or removals do not show through the
        // returned list, and callers cannot modify the manager's list through it.
        return Collections.unmodifiableList(new ArrayList<>(solutionExtensions));
    }

    /**
     * 返回当前指定部署模式的方案扩展定义集合。
     *
     * @param mode 部署模式。
     * @return 当前指定部署模式的方案扩展定义集合。
     */
    @Override
    public synchronized List<SolutionExtensionDefinition> getSolutionExtensions(SolutionExtensionDeploymentMode mode) {
        // Calling the synchronized getSolutionExtensions from here re-enters the monitor this
        // thread already holds, which Java allows. The result is a new mutable list, empty when
        // nothing matches.
        List<SolutionExtensionDefinition> allSolutionExtensions = this.getSolutionExtensions();
        List<SolutionExtensionDefinition> solutionExtensionsForDeploymentMode = new ArrayList<>();
        if (allSolutionExtensions != null) {
            for (SolutionExtensionDefinition solutionExtension : allSolutionExtensions) {
                // Modes are compared by reference identity, not with equals.
                if (solutionExtension.getDeploymentMode() == mode) {
                    solutionExtensionsForDeploymentMode.add(solutionExtension);
                }
            }
        }

        return solutionExtensionsForDeploymentMode;
    }

    /**
     * 在指定的方案扩展包路径上解析方案扩展定义，并加入到方案扩展定义管理器中（如果系统中已经存在该名称的方案扩展，则抛出异常）
     *
     * @param solutionExtensionPath 方案扩展包地址（可能是包文件也可能是解压后的目录）
     */
    @Override
    public SolutionExtensionDefinition resolveSolutionExtension(File solutionExtensionPath) {
        try {
            SolutionExtensionResolver solutionExtensionResolver = ObjectContainer.getInstance(SolutionExtensionResolver.class);
            // Parsing happens outside the lock, so a slow resolve does not block readers or other
            // managers' callers.
            SolutionExtensionDefinition solutionExtensionDefinition = solutionExtensionResolver.resolveSolutionExtension(solutionExtensionPath);

            // 得到方案扩展定义后首先判断加入的方案扩展是否已经存在。
            synchronized (this) {
                // The check and the add share one synchronized block. Two threads resolving
                // packages with the same solution name therefore cannot both pass the check.
                if (this.solutionExtensionExists(solutionExtensionDefinition.getSolutionDefinition().getSolutionName())) {
                    throw new ERPException(String.format("方案扩展：%s在系统中已经存在，终止操作！", solutionExtensionDefinition.getSolutionDefinition().getSolutionName()));
                }

                solutionExtensions.add(solutionExtensionDefinition);
            }

            return solutionExtensionDefinition;
        } catch (IOException e) {
            // Only an IOException is wrapped with the package path. The duplicate-name
            // ERPException propagates as thrown.
            throw new ERPException(String.format("解析方案扩展包异常：%s", solutionExtensionPath.getAbsolutePath()), e);
        }
    }

    /**
     * 在当前系统的方案扩展包根目录上解析全部的方案扩展包。
     */
    @Override
    public void resolveSolutionExtensions() {
        try {
            SolutionExtensionLocator solutionExtensionLocator = ObjectContainer.getInstance(SolutionExtensionLocator.class);
            File solutionExtensionsRoot = solutionExtensionLocator.getSolutionExtensionsRoot();

            log.info("解析方案扩展包集合");

            // haveSolutionExtensions scans the root once more for valid entries. When it finds
            // none, the list is reset to empty and the resolver is not called.
            if (this.haveSolutionExtensions()) {
                SolutionExtensionResolver solutionExtensionResolver = ObjectContainer.getInstance(SolutionExtensionResolver.class);
                // This replaces the whole list rather than merging into it, so extensions added
                // earlier through resolveSolutionExtension are discarded. The iterator below
                // removes entries in place, so the resolver must return a modifiable list.
                this.solutionExtensions = solutionExtensionResolver.resolveSolutionExtensions(solutionExtensionsRoot.getAbsolutePath());

                /* 此处检查解析出的方案扩展是否有对应的方案定义，如果没有，则忽略该方案的扩展。 */
                ListIterator<SolutionExtensionDefinition> iterator = this.solutionExtensions.listIterator();
                while (iterator.hasNext()) {
                    SolutionExtensionDefinition solutionExtensionDefinition = iterator.next();
                    String solutionName = solutionExtensionDefinition.getSolutionName();

                    SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
                    // Example: if getSolution("crm") returns null, the "crm" extension is logged
                    // and removed, and the count logged below is one lower.
                    if (solutionDefinitionManager.getSolution(solutionName) == null) {
                        log.warn(String.format("方案扩展%s依赖的方案未找到，方案扩展被忽略", solutionName));
                        iterator.remove();
                    }
                }

                // The count includes only extensions that passed the base-solution check.
                log.info(String.format("共解析到%s个方案扩展包", this.solutionExtensions.size()));
            } else {
                log.info("尝试解析方案扩展包，但系统中并不包含任何方案扩展包");
                this.solutionExtensions = new ArrayList<>();
            }
        } catch (IOException e) {
            throw new ERPException("解析方案扩展包时出现错误！", e);
        }
    }

    @Override
    public synchronized SolutionExtensionDefinition removeSolutionExtension(String solutionName) {
        // Only the first entry whose name equals solutionName exactly is removed and returned.
        // When nothing matches, the result is null and the list is unchanged.
        ListIterator<SolutionExtensionDefinition> iterator = solutionExtensions.listIterator();
        while (iterator.hasNext()) {
            SolutionExtensionDefinition solutionExtensionDefinition = iterator.next();
            if (solutionExtensionDefinition.getSolutionDefinition().getSolutionName().equals(solutionName)) {
                iterator.remove();

                return solutionExtensionDefinition;
            }
        }

        return null;
    }

    @Override
    public synchronized boolean solutionExtensionExists(String solutionName) {
        if (solutionExtensions != null) {
            for (SolutionExtensionDefinition solutionExtension : solutionExtensions) {
                // Names match with equals, so the comparison is exact and case-sensitive.
                if (solutionExtension.getSolutionDefinition().getSolutionName().equals(solutionName)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public synchronized SolutionExtensionDefinition getSolutionExtension(String solutionName) {
        // This uses the same scan as solutionExtensionExists but returns the first matching entry,
        // or null.
        if (solutionExtensions != null) {
            for (SolutionExtensionDefinition solutionExtension : solutionExtensions) {
                if (solutionExtension.getSolutionDefinition().getSolutionName().equals(solutionName)) {
                    return solutionExtension;
                }
            }
        }

        return null;
    }

    @Override
    public boolean haveSolutionExtensions() {
        SolutionExtensionLocator solutionExtensionLocator = ObjectContainer.getInstance(SolutionExtensionLocator.class);
        File solutionExtensionsRoot = solutionExtensionLocator.getSolutionExtensionsRoot();

        // This checks the disk, not the loaded list. It returns false when the root is missing and
        // holds no lock of this manager.
        if (solutionExtensionsRoot.exists()) {
            File[] solutionExtensions = solutionExtensionsRoot.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    // An invalid file or directory is logged as a warning and simply not counted.
                    // It does not raise an error.
                    if (file.isFile()) {
                        boolean isSolutionFile = ObjectContainer.getInstance(SolutionExtensionResolver.class).isExtensionFile(file);
                        if (!isSolutionFile) {
                            log.warn(String.format("扩展根目录%s下存在无效的扩展文件%s", solutionExtensionsRoot.getAbsolutePath(), file.getName()));
                        }

                        return isSolutionFile;
                    } else if (file.isDirectory()) {
                        boolean isSolutionDir = ObjectContainer.getInstance(SolutionExtensionResolver.class).isExtensionDir(file);
                        if (!isSolutionDir) {
                            log.warn(String.format("扩展根目录%s下存在无效的扩展目录%s", solutionExtensionsRoot.getAbsolutePath(), file.getName()));
                        }

                        return isSolutionDir;
                    }

                    // Entries that are neither plain files nor directories are rejected without a
                    // warning.
                    return false;
                }
            });

            // listFiles returns null when the root is not a directory or cannot be read, and that
            // is treated as having no extensions.
            return solutionExtensions != null && solutionExtensions.length > 0;
        }

        return false;
    }
}
