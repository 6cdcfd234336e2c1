/*
 * Dependency on a layer, given by a layer name and a namespace plus a version. The superclass
 * validates the version before the layer fields, so a bad version is reported first.
 */
package dravedor.erp.framework.core.dependencies;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * 层依赖关系
 */
public class LayerDependency extends BasedVersionDependency {

    /**
     * Allowed layer names. Matching is exact and case-sensitive, and layerName is not trimmed, so
     * " sys" is rejected.
     */
    private static final List<String> layerNames = Arrays.asList("sys", "obj", "iny", "ent");

    private String layerName;

    public LayerDependency(String layerName, String nameSpace, String majorVersion, String minorVersion, String patchVersion) {
        super(majorVersion, minorVersion, patchVersion);

        if (StringUtils.isBlank(layerName))
            throw new IllegalArgumentException("层依赖的层名称不允许为空");
        if (!layerNames.contains(layerName))
            throw new IllegalArgumentException(String.format("无效的依赖层【%s】，仅支持：%s", layerName, layerNames.stream().collect(Collectors.joining(", "))));
        this.layerName = layerName;

        if (StringUtils.isBlank(nameSpace))
            throw new IllegalArgumentException("层依赖的层空间不允许为空");
        // Only the namespace is trimmed before it is stored.
        this.nameSpace = nameSpace.trim();
    }

    public String getLayerName() {
        return layerName;
    }

    private String nameSpace;

    public String getNameSpace() {
        return nameSpace;
    }
}
