/*
 * Validates a major.minor.patch version and stores it as strings for the dependency subclasses;
 * invalid input makes construction fail with IllegalArgumentException.
 */
package dravedor.erp.framework.core.dependencies;

import org.apache.commons.lang.StringUtils;

/**
 * 基于版本号的依赖关系。
 */
class BasedVersionDependency implements Dependency {

    private String majorVersion;
    private String minorVersion;
    private String patchVersion;

    public BasedVersionDependency(String majorVersion, String minorVersion, String patchVersion) {
        if (StringUtils.isBlank(majorVersion))
            throw new IllegalArgumentException("主版本号不允许为空。");
        // The major version must be a whole number of 1 or more without leading zeros: "1" and
        // "12" pass, while "0" and "01" fail.
        if (!majorVersion.matches("^[1-9]\\d*$"))
            throw new IllegalArgumentException(String.format("主版本号必须为正整数：%s", majorVersion));
        this.majorVersion = majorVersion;

        // Minor and patch are optional, and a blank one leaves its field null; unlike the major
        // version, "0" is accepted here.
        if (StringUtils.isNotBlank(minorVersion)) {
            if (!minorVersion.matches("^(0|[1-9]\\d*)$"))
                throw new IllegalArgumentException(String.format("次版本号必须为正整数：%s", minorVersion));
            this.minorVersion = minorVersion;
        }

        if (StringUtils.isNotBlank(patchVersion)) {
            // A patch requires a minor, so ("2", "", "3") fails here, while ("2", "0", "3") yields
            // 2, 0, 3.
            if (StringUtils.isBlank(minorVersion))
                throw new IllegalArgumentException(String.format("由于次版本为空，因此修订版本无效：%s", patchVersion)); // 只声明主版本，不应声明次版本或者修订版本。


            if (!patchVersion.matches("^(0|[1-9]\\d*)$"))
                throw new IllegalArgumentException(String.format("修订版本号必须为正整数：%s", patchVersion));
            this.patchVersion = patchVersion;
        }
    }


    public String getMajorVersion() {
        return majorVersion;
    }

    public String getMinorVersion() {
        return minorVersion;
    }

    public String getPatchVersion() {
        return patchVersion;
    }

}
