package dravedor.erp.framework.core;

import dravedor.erp.framework.core.dependencies.Dependency;

import java.io.File;
import java.util.List;

/**
 * 定义层
 */
public interface LayerDefiner {
    /**
     * 定义层
     *
     * @param name            层名称
     * @param label           层标签
     * @param version         层版本
     * @param enableSpecification 是否需要重写代码规范
     */
    @Deprecated
    void defineLayer(String name, String label, String version, boolean enableSpecification);

    /**
     * 定义层
     *
     * @param name                层名称
     * @param label               层标签
     * @param namespace           命名空间名称
     * @param lowerLayer          基础层名称
     * @param upperLayer          上层名称
     * @param layerDir            层定义目录
     * @param layerModelDir       层模型目录
     * @param enableOverrideSpec  是否需要重写代码规范
     */
    @Deprecated
    void defineLayer(String name, String label, String namespace, String lowerLayer, String upperLayer, String layerDir, String layerModelDir, boolean enableOverrideSpec);

    /**
     * 定义层
     *
     * @param name       层名称
     * @param label      层标签
     * @param namespace  命名空间名称
     * @param lowerLayer 基础层名称
     * @param upperLayer 上层名称
     * @param layerDir   层定义目录
     * @param dependencies  层依赖项
     */
    void defineLayer(String name, String label, String namespace, String lowerLayer, String upperLayer, String layerDir, List<LayerDependency> dependencies);

    /**
     * 定义层
     *
     * @param name            层名称
     * @param label           层标签
     * @param namespace       命名空间名称
     * @param lowerLayer      下层名称
     * @param upperLayer      上层名称
     * @param dependencies    依赖
     * @param layerModelDir   层模型目录
     */
    void defineLayer(String name, String label, String namespace, String lowerLayer, String upperLayer, List<Dependency> dependencies, File layerModelDir);
}
