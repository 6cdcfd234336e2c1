/*
 * Keeps an in-memory registry of solution definitions and fills it in one of two ways: in bulk by
 * scanning the solutions root directory, or one at a time from a given path. Callers can look up,
 * check and remove entries by solution name. A resolver and a locator, fetched from the object
 * container on each call, do the parsing and locating. Most methods synchronize on this instance
 * around the shared list, but haveSolutions and resolveSolutions do not. resolveSolutions replaces
 * the whole list instead of merging, so it discards definitions added earlier through
 * resolveSolution.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.ObjectContainer;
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
 * 方案管理器实现
 */
public class SolutionDefinitionManagerImpl implements SolutionDefinitionManager {

    private static Logger log = Logger.getLogger(SolutionDefinitionManagerImpl.class);

    /**
     * Shared registry; after resolveSolutions it is the list the resolver returned, so later
     * additions and removals act on that list.
     */
    private List<SolutionDefinition> solutions = new ArrayList<>();

    @Override
    public synchronized List<SolutionDefinition> getSolutions() {
        // Wraps a snapshot copy read-only, so callers cannot change the registry and later
        // registry changes do not show in the returned list.
        return Collections.unmodifiableList(new ArrayList<>(this.solutions));
    }

    @Override
    public synchronized List<SolutionDefinition> getSolutions(SolutionDeploymentMode mode) {
        // Filters a snapshot; the result is a new mutable list, empty when no solution has the
        // given mode.
        List<SolutionDefinition> allSolutions = this.getSolutions();
        List<SolutionDefinition> solutionsForDeploymentMode = new ArrayList<>();
        for (SolutionDefinition solution : allSolutions) {
            if (solution.getDeploymentMode() == mode) {
                solutionsForDeploymentMode.add(solution);
            }
        }
        return solutionsForDeploymentMode;
    }

    @Override
    public synchronized SolutionDefinition resolveSolution(File solutionPath) {
        try {
            SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionResolver.class).resolveSolution(solutionPath);
            // Names are compared with equals, so the check is case-sensitive; on a duplicate the
            // parsed definition is dropped and the registry is left unchanged.
            if (this.solutionExists(solutionDefinition.getSolutionName())) {
                throw new ERPException(String.format("方案：%s在系统中已经存在，终止操作！", solutionDefinition.getSolutionName()));
            }
            solutions.add(solutionDefinition);
            return solutionDefinition;
        } catch (IOException e) {
            // Only IOException from parsing is wrapped, with the absolute path added; the
            // duplicate-name exception above is not caught here.
            throw new ERPException(String.format("解析方案包异常：%s", solutionPath.getAbsolutePath()), e);
        }
    }

    @Override
    public synchronized SolutionDefinition removeSolution(String solutionName) {
        // Removing through the iterator avoids ConcurrentModificationException; only the first
        // matching entry is removed and returned, or null if none matches.
        ListIterator<SolutionDefinition> iterator = solutions.listIterator();
        while (iterator.hasNext()) {
            SolutionDefinition solutionDefinition = iterator.next();
            if (solutionDefinition.getSolutionName().equals(solutionName)) {
                iterator.remove();
                return solutionDefinition;
            }
        }
        return null;
    }

    @Override
    public synchronized boolean solutionExists(String solutionName) {
        for (SolutionDefinition solution : this.solutions) {
            if (solution.getSolutionName().equals(solutionName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized SolutionDefinition getSolution(String solutionName) {
        // Linear search for the first definition whose name is exactly equal, returning null when
        // none matches.
        for (SolutionDefinition solution : this.solutions) {
            if (solution.getSolutionName().equals(solutionName)) {
                return solution;
            }
        }
        return null;
    }

    @Override
    public boolean haveSolutions() {
        // Inspects the directory on disk, not the in-memory list, so it can return true before
        // anything has been resolved.
        File solutionRootDir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionsRoot();
        if (solutionRootDir.exists()) {
            File[] solutions = solutionRootDir.listFiles(new FileFilter() {

                @Override
                public boolean accept(File file) {
                    // Example: a root holding one valid package and one stray file logs one
                    // warning and still returns true; entries that are neither files nor
                    // directories are rejected without a warning.
                    if (file.isFile()) {
                        boolean isSolutionFile = ObjectContainer.getInstance(SolutionResolver.class).isSolutionFile(file);
                        if (!isSolutionFile) {
                            log.warn(String.format("方案根目录%s下存在无效的方案文件%s",
                                    solutionRootDir.getAbsolutePath(), file.getName()));
                        }
                        return isSolutionFile;
                    } else if (file.isDirectory()) {
                        boolean isSolutionDir = ObjectContainer.getInstance(SolutionResolver.class)
                                .isSolutionDir(file);
                        if (!isSolutionDir) {
                            log.warn(String.format("方案根目录%s下存在无效的方案目录%s",
                                    solutionRootDir.getAbsolutePath(), file.getName()));
                        }
                        return isSolutionDir;
                    }
                    return false;
                }
            });
            // listFiles returns null when the path cannot be listed, so both null and an empty
            // array mean there are no solutions.
            if (solutions != null && solutions.length > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void resolveSolutions() {
        try {
            String solutionsRootPath = ObjectContainer.getInstance(SolutionLocator.class).getSolutionsRoot().getAbsolutePath();
            log.info("解析方案集合");
            // The resolver parses the root only when at least one valid entry exists; otherwise
            // the registry is reset to an empty list.
            if (this.haveSolutions()) {
               SolutionResolver solutionResolver = ObjectContainer.getInstance(SolutionResolver.class);
               this.solutions = solutionResolver.resolveSolutions(solutionsRootPath);
               log.info(String.format("共解析到%s个方案", solutions.size()));
            } else {
                log.info("尝试解析方案，但系统中并不包含任何方案");
                this.solutions = new ArrayList<>();
            }
        } catch (IOException e) {
            throw new ERPException("解析方案时出现错误！", e);
        }
    }

}
