/*
 * Keeps the application's chain of layer definitions as a list ordered from the current (top)
 * layer at index 0 to the root (bottom) layer at the end. The list is loaded lazily on the first
 * query through resolveLayers, which reads the layer folders using the container's LayerResolver
 * and LayerLocator. It then resolves solutions, plugins and extensions when the app, plg and ext
 * layers are present. New layers are pushed onto the front, either from a given directory or by
 * building app, plg and ext in that order, and each push relinks the previous top layer's
 * upper-layer name to the new one.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * 全局层定义器，保存当前应用的所有层定义
 */
class LayerDefinationManagerImpl implements LayerDefinationManager {

    private static Logger log = Logger.getLogger(LayerDefinationManagerImpl.class);

    /**
     * layer list in the layer chain: from top(currentLayer : customize layer) to bottom(rootLayer : baseLayer)
     */
    protected List<LayerDefination> layers;

    public LayerDefinationManagerImpl() {

    }

    @Override
    public synchronized boolean layerExists(String layerName) {
        // Any query may be the first call, and a null list means the chain has not been resolved
        // yet, so it is loaded before searching.
        if (layers == null)
            resolveLayers();

        for (LayerDefination layer : layers) {
            // Names are compared exactly with equals, so a null layerName matches nothing and the
            // result is false.
            if (layer.getLayerName().equals(layerName))
                return true;
        }

        return false;
    }

    @Override
    public synchronized LayerDefination getLayer(String layerName) {
        if (layers == null)
            resolveLayers();

        for (LayerDefination layer : layers) {
            if (layer.getLayerName().equals(layerName))
                return layer;
        }

        // An unknown name is an error rather than a null result, so callers such as getLayerLevel
        // never receive a null layer.
        throw new ERPException(ERPExceptionType.WARN, String.format("在系统中找不到名称为%s的层！", layerName));
    }

    @Override
    public synchronized LayerDefination getCurrentLayer() {
        if (layers == null)
            resolveLayers();

        // Index 0 is the top of the chain, and resolveLayer and the init methods insert only at
        // index 0, so this is the most recently added layer.
        return layers.get(0);
    }

    @Override
    public synchronized LayerDefination getRootLayer() {
        if (layers == null)
            resolveLayers();

        return layers.get(layers.size() - 1);
    }

    @Override
    public int getLayerLevel(String layerName) {
        LayerDefination layerDefination = getLayer(layerName);
        // Levels count upward from the root. With layers [ext, plg, app, ent, base] of size 5, app
        // sits at index 2 and gets 5 - 2 - 1 = 2, the root gets 0 and the current layer gets size
        // - 1.
        return layers.size() - layers.indexOf(layerDefination) - 1;
    }

    @Override
    public synchronized void resolveLayers() {
        try {
            LayerResolver layerResolver = ObjectContainer.getInstance(LayerResolver.class);
            // The list is assigned before the layerExists checks below, so those checks search it
            // instead of entering resolveLayers again.
            layers = layerResolver.resolveLayers(ObjectContainer.getInstance(LayerLocator.class).getLayersRoot().getAbsolutePath());

            // Each dependent manager is resolved only when its layer is already in the chain, in
            // the order app, plg, ext.
            if (this.layerExists("app")) {
                ObjectContainer.getInstance(SolutionDefinitionManager.class).resolveSolutions();
            }

            if (this.layerExists("plg")) {
                ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).resolveSolutionPlugins();
            }

            if (this.layerExists("ext")) {
                ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).resolveSolutionExtensions();
            }
        } catch (IOException e) {
            throw new ERPException("解析层时出现错误！", e);
        }
    }

    @Override
    public LayerDefination resolveLayer(Path layerDir) {
        try {
            LayerDefination layerDefination = ObjectContainer.getInstance(LayerResolver.class).resolveLayer(layerDir.toString());
            // A directory whose layer name is already in the chain is rejected before anything
            // changes.
            if (this.layerExists(layerDefination.getLayerName()))
                throw new ERPException(ERPExceptionType.ERROR, String.format("层定义管理器已经存在%s层，无法重复增加", layerDefination.getLayerName()));
            LayerDefination currentLayer = this.getCurrentLayer();
            // The new layer must name the current top layer as its lower layer, which keeps the
            // chain a single line with no gaps.
            if (!layerDefination.getLowerLayer().equals(currentLayer.getLayerName()))
                throw new ERPException(ERPExceptionType.ERROR, String.format("%s层加入定义管理器失败，%s不是直接基于%s层构建的模型", layerDefination.getLayerName(), layerDefination.getLayerName(), currentLayer.getLayerName()));
            // Inserting at the front makes the new layer the current one, and the former top is
            // then pointed up at it.
            layers.add(0, layerDefination);
            currentLayer.setUpperLayer(layerDefination.getLayerName());
            return layerDefination;
        } catch (IOException e) {
            throw new ERPException("解析层时出现错误！", e);
        }
    }

    @Override
    public synchronized void initSolutionLayerDefination() {
        // The solution layer may be built only once, and only directly on top of the ent layer.
        if (this.layerExists("app"))
            throw new ERPException(ERPExceptionType.WARN, "当前层链中已经存在方案层，不允许重复初始化层定义");

        LayerDefination currentLayer = this.getCurrentLayer();
        if (!"ent".equals(currentLayer.getLayerName()))
            throw new ERPException(String.format("无法构建方案层%s，当前运行时环境层链的当前层非%s层", "app", "ent"));

        log.info(String.format("动态构建方案层%s", "app"));
        Path solutionLayerDir = ObjectContainer.getInstance(LayerResolver.class).makeSolutionLayerDir();

        try {
            LayerDefination solutionLayer = ObjectContainer.getInstance(LayerResolver.class).resolveLayer(solutionLayerDir.toString());
            // A freshly built top layer has nothing above it, so it receives the end-of-chain
            // marker as its upper layer.
            solutionLayer.setUpperLayer("Dravedor_ERP_No_More_Layer");
            layers.add(0, solutionLayer);
            currentLayer.setUpperLayer("app");
        } catch (IOException e) {
            throw new ERPException(String.format("动态构建方案层%s错误", "app"), e);
        }
    }

    @Override
    public void initSolutionPluginLayerDefination() {
        if (this.layerExists("plg"))
            throw new ERPException(ERPExceptionType.WARN, "当前层链中已经存在方案插件层，不允许重复初始化层定义");

        LayerDefination currentLayer = this.getCurrentLayer();
        if (!"app".equals(currentLayer.getLayerName()))
            throw new ERPException(String.format("无法构建方案插件层%s，当前运行时环境层链的当前层非%s层", "plg", "app"));

        log.info(String.format("动态构建方案插件层%s", "plg"));
        Path solutionPluginLayerDir = ObjectContainer.getInstance(LayerResolver.class).makeSolutionPluginLayerDir();

        try {
            LayerDefination solutionPluginLayer = ObjectContainer.getInstance(LayerResolver.class).resolveLayer(solutionPluginLayerDir.toString());
            solutionPluginLayer.setUpperLayer("Dravedor_ERP_No_More_Layer");
            layers.add(0, solutionPluginLayer);
            currentLayer.setUpperLayer("plg");
        } catch (IOException e) {
            throw new ERPException(String.format("动态构建方案插件层%s错误", "plg"), e);
        }
    }

    @Override
    public void initExntensionLayerDefination() {
        if (this.layerExists("ext"))
            throw new ERPException(ERPExceptionType.WARN, "当前层链中已经存在方案扩展层，不允许重复初始化层定义");

        LayerDefination currentLayer = this.getCurrentLayer();
        // The extension layer needs app or plg on top. When app is on top, the plugin layer is
        // built first, so ext always ends up directly on plg.
        if (!"plg".equals(currentLayer.getLayerName()) && !"app".equals(currentLayer.getLayerName()))
            throw new ERPException(String.format("无法构建方案扩展层%s，当前运行时环境层链的当前层非%s或%s层", "ext", "app", "plg"));

        if ("app".equals(currentLayer.getLayerName())) {
            this.initSolutionPluginLayerDefination();
        }

        log.info(String.format("动态构建方案扩展层%s", "ext"));
        Path solutionExtensionLayerDir = ObjectContainer.getInstance(LayerResolver.class).makeExntensionLayerDir();

        try {
            LayerDefination solutionExtensionLayer = ObjectContainer.getInstance(LayerResolver.class).resolveLayer(solutionExtensionLayerDir.toString());
            solutionExtensionLayer.setUpperLayer("Dravedor_ERP_No_More_Layer");
            layers.add(0, solutionExtensionLayer);
            // In either branch plg now sits directly below ext, so it is looked up by name and
            // relinked to ext.
            LayerDefination solutionLayerDefination = this.getLayer("plg");
            solutionLayerDefination.setUpperLayer("ext");
        } catch (IOException e) {
            throw new ERPException(String.format("动态构建方案扩展层%s错误", "ext"), e);
        }
    }
}
