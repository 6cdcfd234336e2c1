/*
 * Dependency on a plugin of an application, given by solution and plugin identifiers plus a
 * version.
 */
package dravedor.erp.framework.core.dependencies;

import org.apache.commons.lang.StringUtils;

/**
 * 插件依赖
 */
public class SolutionPluginDependency extends BasedVersionDependency {

    private String solutionName;

    private String solutionPluginName;

    /**
     * Checks run in the order version, solutionId, solutionPluginId, so the first one that fails
     * decides the exception; the Id arguments are stored untrimmed as solutionName and
     * solutionPluginName.
     */
    public SolutionPluginDependency(String solutionId, String solutionPluginId, String majorVersion, String minorVersion, String patchVersion) {
        super(majorVersion, minorVersion, patchVersion);

        if (StringUtils.isBlank(solutionId))
            throw new IllegalArgumentException("插件依赖的应用编号不允许为空。");
        this.solutionName = solutionId;

        if (StringUtils.isBlank(solutionPluginId))
            throw new IllegalArgumentException("插件依赖的插件编号不允许为空。");
        this.solutionPluginName = solutionPluginId;
    }

    public String getSolutionName() {
        return solutionName;
    }

    public String getSolutionPluginName() {
        return solutionPluginName;
    }
}
