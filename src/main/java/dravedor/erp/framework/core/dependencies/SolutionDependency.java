/*
 * Dependency on an application, given by solutionName and a version; the version is validated
 * first, then the name, which is only checked for blank and is stored untrimmed.
 */
package dravedor.erp.framework.core.dependencies;

import org.apache.commons.lang.StringUtils;

/**
 * 应用依赖
 */
public class SolutionDependency extends BasedVersionDependency {

    private String solutionName;

    public SolutionDependency(String solutionName, String majorVersion, String minorVersion, String patchVersion) {
        super(majorVersion, minorVersion, patchVersion);

        if (StringUtils.isBlank(solutionName))
            throw new IllegalArgumentException("应用依赖的应用编号不允许为空");
        this.solutionName = solutionName;
    }

    public String getSolutionName() {
        return solutionName;
    }
}
