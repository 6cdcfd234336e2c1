/*
 * Keeps one live extension object per solution name, created on first use by either
 * registerObjects or initialize and then cached in a map. Creation instantiates the class named by
 * the extension definition through reflection and hands it its solution and definition. For
 * package-deployed extensions it also copies the extension's frontend folder into the client
 * layers directory, replacing any earlier copy. destroy(name) runs the instance's own destroy,
 * drops it from the cache and deletes that copied folder, and destroy() repeats this for each
 * cached instance.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.Solution;
import dravedor.erp.framework.core.solution.SolutionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class SolutionExtensionManagerImpl implements SolutionExtensionManager {

    private static Logger log = Logger.getLogger(SolutionExtensionManagerImpl.class);

    /**
     * Keyed by solution name; a plain HashMap with no locking, so callers must not use it from
     * several threads at once.
     */
    private Map<String, SolutionExtension> solutionExtensions = new HashMap<String, SolutionExtension>();

    @Override
    public void registerObjects(String solutionName) {

        if(solutionExtensions == null)
            throw new ERPException("方案扩展管理器未初始化");

        // A cached instance is reused, so repeated calls register on the same object instead of
        // building a new one.
        SolutionExtension solutionExtension = solutionExtensions.get(solutionName);
        if(solutionExtension == null)
        {
            solutionExtension = createSolutionExtension(solutionName);
            solutionExtensions.put(solutionName, solutionExtension);
        }

        log.info(String.format("注册%s方案扩展中的托管对象", solutionName));

        solutionExtension.registerObjects();
    }

    @Override
    public void initialize(String solutionName) {
        // Same lazy creation as registerObjects, so initialize also works when registerObjects was
        // never called for this name.
        SolutionExtension solutionExtension = solutionExtensions.get(solutionName);
        if(solutionExtension == null)
        {
            solutionExtension = createSolutionExtension(solutionName);
            solutionExtensions.put(solutionName, solutionExtension);
        }

        log.info(String.format("初始化%s方案扩展", solutionName));

        solutionExtension.initialize();
    }

    @Override
    public void destroy() {
        // The values are copied into an array first because destroy(name) removes map entries, and
        // removing while iterating the live values view would throw
        // ConcurrentModificationException.
        SolutionExtension[] solutionExtensionsArray = solutionExtensions.values().toArray(new SolutionExtension[solutionExtensions.size()]);
        for(SolutionExtension solutionExtension : solutionExtensionsArray)
        {
            SolutionExtensionDefinition solutionExtensionDefinition = solutionExtension.getSolutionExtensionDefinition();
            destroy(solutionExtensionDefinition.getSolutionDefinition().getSolutionName());
        }
    }

    @Override
    public void destroy(String solutionName) {
        SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);

        // With no definition for the name, nothing is destroyed or removed, even if an instance is
        // cached.
        if(!solutionExtensionDefinitionManager.solutionExtensionExists(solutionName))
            return;

        SolutionExtensionDefinition solutionExtensionDefinition = solutionExtensionDefinitionManager.getSolutionExtension(solutionName);

        try {
            //销毁方案扩展
            SolutionExtension solutionExtensionInstance = solutionExtensions.get(solutionName);
            if (solutionExtensionInstance != null)
                solutionExtensionInstance.destroy();
        }
        catch (Exception ex)
        {
            // A failing destroy is only logged, and the finally block still removes the cache
            // entry, so a broken extension cannot stay registered.
            log.warn(String.format("方案扩展%s销毁事件执行异常", solutionName), ex);
        }
        finally {
            solutionExtensions.remove(solutionName);
        }

        // Only Package mode copies frontend files at creation, so only it deletes them; for
        // solution "sales" the folder is layers/ext/sales under the framework directory.
        if(solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Package) {
            File targetFrontendDir = new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s/%s", "ext", solutionExtensionDefinition.getSolutionName()));
            if (targetFrontendDir.exists()) {
                try {
                    // Unlike createSolutionExtension, a plain file at the target path is left in
                    // place here.
                    if (targetFrontendDir.isDirectory())
                        FileUtils.deleteDirectory(targetFrontendDir);
                } catch (IOException ex) {
                    log.warn(String.format("删除方案扩展【%s】前端资源目录错误",  solutionExtensionDefinition.getSolutionName()), ex);
                }
            }
        }
    }

    private SolutionExtension createSolutionExtension(String solutionName)
    {
        SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);

        SolutionExtension solutionExtension;
        try {
            // newInstance needs an accessible no-argument constructor; instantiation and access
            // failures are wrapped in ERPException.
            Class solutionExtensionClass = solutionExtensionDefinition.loadSolutionExtensionClass();
            solutionExtension = (SolutionExtension) solutionExtensionClass.newInstance();

            // The solution is looked up under the same name as the extension definition.
            Solution solution = ObjectContainer.getInstance(SolutionManager.class).getSolution(solutionName);

            solutionExtension.setSolution(solution);
            solutionExtension.setSolutionExtensionDefinition(solutionExtensionDefinition);

        } catch (InstantiationException | IllegalAccessException ex) {
            throw new ERPException("根据解析的方案加载实际的方案实现类时出现错误", ex);
        }

        // Deployment copies <extension dir>/frontend to layers/ext/<name>; an existing target,
        // directory or file, is deleted first so stale files from an earlier copy do not survive.
        if(solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Package) {
            File frontendDir = new File(solutionExtensionDefinition.getSolutionExtensionDir(), "frontend");
            if (frontendDir.exists() && frontendDir.isDirectory()) {
                File targetFrontendDir = new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s/%s", "ext", solutionExtensionDefinition.getSolutionName()));
                if (targetFrontendDir.exists()) {
                    try {
                        if (targetFrontendDir.isDirectory())
                            FileUtils.deleteDirectory(targetFrontendDir);
                        else
                            Files.delete(targetFrontendDir.toPath());
                    } catch (IOException ex) {
                        log.warn(String.format("删除方案扩展【%s】前端资源目录错误",  solutionExtensionDefinition.getSolutionName()), ex);
                    }
                }

                // Copy errors are only logged, so the extension is still returned and cached even
                // when its frontend did not deploy.
                targetFrontendDir.mkdirs();
                try {
                    FileUtils.copyDirectory(frontendDir, targetFrontendDir, true);
                } catch (IOException ex) {
                    log.warn(String.format("部署方案扩展【%s】前端资源错误",  solutionExtensionDefinition.getSolutionName()), ex);
                }
            }
        }

        return solutionExtension;
    }

    @Override
    public SolutionExtension getSolutionExtension(String solutionName)
    {
        // Returns null for a name not yet created through registerObjects or initialize, or
        // already destroyed.
        return solutionExtensions.get(solutionName);
    }

}
