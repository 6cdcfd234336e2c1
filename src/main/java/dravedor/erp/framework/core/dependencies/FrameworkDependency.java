/*
 * Dependency on the framework base package, identified only by version; adds nothing to
 * BasedVersionDependency's checks.
 */
package dravedor.erp.framework.core.dependencies;

/**
 * 基础包版本依赖关系
 */
public class FrameworkDependency extends BasedVersionDependency {
    public FrameworkDependency(String majorVersion, String minorVersion, String patchVersion) {
        super(majorVersion, minorVersion, patchVersion);
    }
}
