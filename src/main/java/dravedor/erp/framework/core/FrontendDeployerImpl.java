/*
 * Copies packaged frontend resources from layer, solution, plugin and extension directories into
 * the client tree under the Dravedor directory, at Project/Client/DravedorERP/layers. deployers
 * walks the layer chain from the root layer upward through each layer's upper layer. The "app",
 * "plg" and "ext" layers hand off to the per-solution, per-plugin and per-extension methods, while
 * any other layer has its frontend copied as a whole. Each copy follows the same order: delete the
 * old destination, recreate it, then copy the source "frontend" folder if one exists. Only
 * definitions in Package deployment mode are copied, and IO failures are logged without stopping
 * the walk.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class FrontendDeployerImpl implements FrontendDeployer {

    /**
     * The logger is keyed on the FrontendDeployer interface rather than this class, so entries
     * appear under the interface name.
     */
    private static final Logger logger = Logger.getLogger(FrontendDeployer.class);

    @Override
    public void deployers() {
        LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        LayerDefination layerDefination = layerDefinationManager.getRootLayer();
        // The walk ends when the chain runs out; if getRootLayer returns null, nothing is
        // deployed.
        while (layerDefination != null) {
            if ("app".equals(layerDefination.getLayerName())) {
                // Solutions are filtered to Package mode here, and deployerSolution fetches each
                // one again by name and repeats the same check.
                ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions().stream().filter(solutionDefinition -> solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Package)
                        .forEach(solutionDefinition -> deployerSolution(solutionDefinition.getSolutionName()));
            } else if ("plg".equals(layerDefination.getLayerName())) {
                // Plugins are gathered solution by solution, and both names passed on come from
                // the plugin definition itself.
                ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions().forEach(solutionDefinition -> ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
                        .getSolutionPlugins(solutionDefinition.getSolutionName()).stream().filter(pluginDefinition -> pluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Package)
                        .forEach(pluginDefinition -> deployerSolutionPlugin(pluginDefinition.getSolutionName(), pluginDefinition.getName())));
            } else if ("ext".equals(layerDefination.getLayerName())) {
                // Extensions are fetched as one flat list, not per solution, and each is deployed
                // by its solution name.
                ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions().stream()
                        .filter(extensionDefinition -> extensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Package)
                        .forEach(extensionDefinition -> deployerSolutionExtension(extensionDefinition.getSolutionName()));
            } else {
                // Any other layer is copied only when the layer itself is in Package mode; a layer
                // named X lands in layers/X.
                if (layerDefination.getDeploymentMode() == LayerDeploymentMode.Package) {
                    logger.info(String.format("部署%s层前端资源", layerDefination.getLayerName()));
                    File srcFrontendDir = new File(layerDefination.getLayerDir(), "frontend");
                    File destFrontendDir = new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s", layerDefination.getLayerName()));
                    // The old destination is removed first so files deleted from the source do not
                    // linger in the client tree.
                    if (destFrontendDir.exists()) {
                        try {
                            FileUtils.deleteDirectory(destFrontendDir);
                        } catch (IOException e) {
                            // A failed delete is logged only at debug level, and the copy that
                            // follows then overlays whatever is still there.
                            logger.debug(String.format("删除%s层前端资源文件夹错误：%s", layerDefination.getLayerName(), destFrontendDir.getAbsolutePath()), e);
                        }
                    }
                    // The destination is recreated even when the source has no frontend folder,
                    // which leaves an empty directory for that layer.
                    destFrontendDir.mkdirs();
                    if (srcFrontendDir.exists()) {
                        try {
                            // Passing true keeps the source files' last-modified dates on the
                            // copies.
                            FileUtils.copyDirectory(srcFrontendDir, destFrontendDir, true);
                        } catch (IOException e) {
                            logger.debug(String.format("部署%s层前端资源错误：%s", layerDefination.getLayerName(), destFrontendDir.getAbsolutePath()), e);
                        }
                    }
                }
            }
            String upperLayer = layerDefination.getUpperLayer();
            // A blank upper-layer name or the sentinel string ends the walk. Any other name is
            // looked up, and a lookup that returns null also ends the loop.
            if (StringUtils.isBlank(upperLayer) || "Dravedor_ERP_No_More_Layer".equals(upperLayer)) {
                layerDefination = null;
            } else {
                layerDefination = layerDefinationManager.getLayer(upperLayer);
            }
        }
    }

    @Override
    public void deployerSolution(String solutionName) {
        // An unknown solution name returns null from the manager, and the method then does
        // nothing.
        SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
        if (solutionDefinition != null) {
            if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Package) {
                logger.info(String.format("部署%s方案前端资源", solutionDefinition.getSolutionName()));
                File srcFrontendDir = new File(solutionDefinition.getSolutionDir(), "frontend");
                // The destination sits under the app layer folder, so solution "sales" goes to
                // layers/app/sales.
                File destFrontendDir = new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s/%s", "app", solutionDefinition.getSolutionName()));
                if (destFrontendDir.exists()) {
                    try {
                        FileUtils.deleteDirectory(destFrontendDir);
                    } catch (IOException e) {
                        // Unlike the whole-layer copy, failures here are logged at warn level; the
                        // method still goes on to mkdirs and the copy.
                        logger.warn(String.format("删除%s方案前端资源文件夹错误：%s", solutionDefinition.getSolutionName(), destFrontendDir.getAbsolutePath()), e);
                    }
                }
                destFrontendDir.mkdirs();
                if (srcFrontendDir.exists()) {
                    try {
                        // The source folder's contents are copied into the destination with their
                        // dates kept, so a missing source leaves only the empty folder.
                        FileUtils.copyDirectory(srcFrontendDir, destFrontendDir, true);
                    } catch (IOException e) {
                        logger.warn(String.format("部署%s方案前端资源错误：%s", solutionDefinition.getSolutionName(), destFrontendDir.getAbsolutePath()), e);
                    }
                }
            }
        }
    }

    @Override
    public void deployerSolutionPlugin(String solutionName, String solutinPluginName) {
        // The plugin is looked up by its plugin name, and the solution segment of the path is
        // taken from the found definition.
        SolutionPluginDefinition pluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutinPluginName);
        if (pluginDefinition != null) {
            if (pluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Package) {
                logger.info(String.format("部署%s方案%s插件前端资源", pluginDefinition.getSolutionName(), pluginDefinition.getName()));
                File srcFrontendDir = new File(pluginDefinition.getSolutionPluginDir(), "frontend");
                // Plugins nest one level deeper than solutions, for example
                // layers/plg/sales/report for plugin "report" of solution "sales".
                File destFrontendDir = new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s/%s/%s", "plg", pluginDefinition.getSolutionName(), pluginDefinition.getName()));
                if (destFrontendDir.exists()) {
                    try {
                        FileUtils.deleteDirectory(destFrontendDir);
                    } catch (IOException e) {
                        logger.warn(String.format("删除%s方案%s插件前端资源文件夹错误：%s", pluginDefinition.getSolutionName(), pluginDefinition.getName(), destFrontendDir.getAbsolutePath()), e);
                    }
                }
                // As in the other methods, the folder is recreated before the copy so it exists
                // even when the plugin ships no frontend.
                destFrontendDir.mkdirs();
                if (srcFrontendDir.exists()) {
                    try {
                        FileUtils.copyDirectory(srcFrontendDir, destFrontendDir, true);
                    } catch (IOException e) {
                        logger.warn(String.format("部署%s方案%s插件前端资源错误：%s", pluginDefinition.getSolutionName(), pluginDefinition.getName(), destFrontendDir.getAbsolutePath()), e);
                    }
                }
            }
        }
    }

    @Override
    public void deployerSolutionExtension(String solutionName) {
        // Extensions are looked up by solution name, so each solution maps to a single extension
        // definition here.
        SolutionExtensionDefinition extensionDefinition = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
        if (extensionDefinition != null) {
            if (extensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Package) {
                logger.info(String.format("部署%s方案扩展前端资源", extensionDefinition.getSolutionName()));
                File srcFrontendDir = new File(extensionDefinition.getSolutionExtensionDir(), "frontend");
                // The extension's files go to layers/ext/<solutionName>, parallel to the
                // solution's own folder under layers/app.
                File destFrontendDir = new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s/%s", "ext", extensionDefinition.getSolutionName()));
                if (destFrontendDir.exists()) {
                    try {
                        FileUtils.deleteDirectory(destFrontendDir);
                    } catch (IOException e) {
                        logger.warn(String.format("删除%s方案扩展前端资源文件夹错误：%s", extensionDefinition.getSolutionName(), destFrontendDir.getAbsolutePath()), e);
                    }
                }
                // The emptied destination is recreated before the copy, matching the order used
                // for layers, solutions and plugins.
                destFrontendDir.mkdirs();
                if (srcFrontendDir.exists()) {
                    try {
                        FileUtils.copyDirectory(srcFrontendDir, destFrontendDir, true);
                    } catch (IOException e) {
                        logger.warn(String.format("部署%s方案前端资源错误：%s", extensionDefinition.getSolutionName(), destFrontendDir.getAbsolutePath()), e);
                    }
                }
            }
        }
    }

}
