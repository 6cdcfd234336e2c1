/*
 * Keeps a name-keyed map of live SolutionPlugin instances and runs their lifecycle. initialize
 * creates an instance on first use by loading the definition's class through the plugin's app
 * class loader in the "plg" layer. It then calls registerObjects and initialize on the instance.
 * Package-mode plugins also get their frontend folder copied into the client layers tree, and
 * destroy(name) deletes that copy again. destroy() tears down every instance and then sets the map
 * to null. registerObjects is the only method that checks for that null map.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class SolutionPluginManagerImpl implements SolutionPluginManager {
    private static Logger log = Logger.getLogger(SolutionPluginManagerImpl.class);

    /**
     * Maps each plugin name to its one instance. It is set to null by destroy().
     */
    private Map<String, SolutionPlugin> solutionPlugins = new HashMap<String, SolutionPlugin>();

    @Override
    public void registerObjects(String solutionPluginName) {
        // This method only validates: it throws when the map is gone or an instance already exists
        // for the name. It neither creates nor registers anything itself.
        if (solutionPlugins == null) {
            throw new ERPException("方案插件管理器未初始化");
        }

        SolutionPlugin solutionPlugin = this.solutionPlugins.get(solutionPluginName);
        if (solutionPlugin != null) {
            throw new ERPException(String.format("%s方案插件实例重复", solutionPluginName));
        }
    }

    @Override
    public void initialize(String solutionPluginName) {
        SolutionPlugin solutionPlugin = this.solutionPlugins.get(solutionPluginName);
        // A repeated call reuses the stored instance, so registerObjects and initialize run on it
        // again.
        if (solutionPlugin == null) {
            //创建方案插件实例
            solutionPlugin = this.createSolutionPlugin(solutionPluginName);
            this.solutionPlugins.put(solutionPluginName, solutionPlugin);
        }

        log.info(String.format("注册%s方案插件中的托管对象", solutionPluginName));
        solutionPlugin.registerObjects();
        log.info(String.format("初始化%s方案插件", solutionPluginName));
        solutionPlugin.initialize();
    }

    @Override
    public void destroy() {
        if (this.solutionPlugins == null) {
            return;
        }

        // The values are copied into an array first, because destroy(name) removes entries from
        // the map while this loop runs.
        SolutionPlugin[] solutionPluginArray =
            this.solutionPlugins.values().toArray(new SolutionPlugin[this.solutionPlugins.size()]);
        for (SolutionPlugin solutionPlugin : solutionPluginArray) {
            SolutionPluginDefinition solutionPluginDefinition = solutionPlugin.getSolutionPluginDefinition();
            this.destroy(solutionPluginDefinition.getName());
        }

        this.solutionPlugins = null;
    }

    @Override
    public void destroy(String pluginName) {
        SolutionPluginDefinitionManager solutionPluginDefinitionManager =
                ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);

        // When the definition manager no longer knows the name, the method returns at once and any
        // instance stored under that name stays in the map.
        if (!solutionPluginDefinitionManager.solutionPluginExists(pluginName)) {
            return;
        }

        SolutionPluginDefinition solutionPluginDefinition = solutionPluginDefinitionManager.getSolutionPlugin(pluginName);

        try {
            SolutionPlugin solutionPluginInstance = this.solutionPlugins.get(pluginName);
            // An exception from the plugin's own destroy is only logged. The finally block still
            // removes the entry, so teardown continues.
            if (solutionPluginInstance != null) {
                solutionPluginInstance.destroy();
            }
        } catch (Exception e) {
            log.warn(String.format("方案插件%s销毁事件执行异常", pluginName), e);
        } finally {
            this.solutionPlugins.remove(pluginName);
        }

        //删除前端资源
        if (solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Package) {
            // This path matches the one createSolutionPlugin deploys to. For solution "crm" and
            // plugin "sales" it is <dravedorDir>/Project/Client/DravedorERP/layers/plg/crm/sales.
            File targetFrontendDir = new File(FrameworkEnvironment.getDravedorDir(),
                    String.format("Project/Client/DravedorERP/layers/%s/%s/%s", "plg", solutionPluginDefinition.getSolutionName(), solutionPluginDefinition.getName()));
            if (targetFrontendDir.exists()) {
                try {
                    if (targetFrontendDir.isDirectory()) {
                        FileUtils.deleteDirectory(targetFrontendDir);
                    } else {
                        Files.delete(targetFrontendDir.toPath());
                    }
                } catch (IOException e) {
                    log.warn(String.format("删除方案插件【%s】前端资源目录错误", solutionPluginDefinition.getName()), e);
                }
            }
        }
    }

    /**
     * 创建方案插件实例
     * @param solutionPluginName 方案插件名称
     * @return 方案插件实例
     */
    private SolutionPlugin createSolutionPlugin(String solutionPluginName) {
        SolutionPluginDefinitionManager solutionPluginDefinitionManager =
                ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
        SolutionPluginDefinition solutionPluginDefinition =
                solutionPluginDefinitionManager.getSolutionPlugin(solutionPluginName);

        SolutionPlugin solutionPlugin;
        try {
            ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);
            LayerClassLoader solutionPluginLayerClassLoader = classLoaderManager.getLayerClassLoader("plg"); //方案插件层类加载器
            // This expects an app class loader already registered under the plugin name in the
            // "plg" layer.
            LayerAppClassLoader solutionClassLoader = solutionPluginLayerClassLoader.getAppClassLoader(solutionPluginName);
            Class solutionPluginClass = solutionClassLoader.loadClass(solutionPluginDefinition.getSolutionPluginClass());
            // newInstance needs an accessible no-arg constructor. A class that is not a
            // SolutionPlugin fails the cast with a ClassCastException, which this catch does not
            // handle.
            solutionPlugin = (SolutionPlugin)solutionPluginClass.newInstance();
            solutionPlugin.setSolutionPluginDefinition(solutionPluginDefinition);
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            throw new ERPException("根据解析的方案插件加载实际的方案插件实现类时出现错误", e);
        }

        //包形式插件，部署前端资源
        if (solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Package) {
            File frontendDir = new File(solutionPluginDefinition.getSolutionPluginDir(), "frontend"); //插件的前端资源目录
            // Without a frontend directory, nothing is deployed and the instance is still
            // returned.
            if (frontendDir.exists() && frontendDir.isDirectory()) {
                File targetFrontendDir = new File(FrameworkEnvironment.getDravedorDir(),
                        String.format("Project/Client/DravedorERP/layers/%s/%s/%s", "plg", solutionPluginDefinition.getSolutionName(), solutionPluginDefinition.getName()));
                // The old target is removed first so that files deleted from the plugin do not
                // linger. A failed delete is only logged, and the copy then goes over whatever
                // remains.
                if (targetFrontendDir.exists()) {
                    try {
                        if (targetFrontendDir.isDirectory()) {
                            FileUtils.deleteDirectory(targetFrontendDir);
                        } else {
                            Files.delete(targetFrontendDir.toPath());
                        }
                    } catch (IOException e) {
                        log.warn(String.format("删除方案插件【%s】前端资源目录错误", solutionPluginDefinition.getName()), e);
                    }
                }

                targetFrontendDir.mkdirs();
                try {
                    // A copy failure is logged and not rethrown, so the instance is still returned
                    // with its frontend possibly incomplete.
                    FileUtils.copyDirectory(frontendDir, targetFrontendDir, true);
                } catch (IOException e) {
                    log.warn(String.format("部署方案插件【%s】前端资源错误", solutionPluginDefinition.getName()), e);
                }
            }
        }

        return solutionPlugin;
    }

    @Override
    public SolutionPlugin getSolutionPlugin(String solutionPluginName) {
        // Returns null for a name that has not been initialized or has been destroyed.
        return this.solutionPlugins.get(solutionPluginName);
    }
}
