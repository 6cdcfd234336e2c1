/*
 * Abstract base for a solution extension package. Subclasses implement registerObjects, initialize
 * and destroy. The owning Solution and the SolutionExtensionDefinition are set through
 * package-private setters, so only code in this package can bind them. onClientAfterLoading
 * returns null unless a subclass overrides it.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.solution.Solution;
import dravedor.erp.gotmodel.form.remote.CommandResult;

/**
 * 方案扩展抽象类。
 */
public abstract class SolutionExtension {
    /**
     * Owning solution, which stays null until setSolution is called from within this package.
     */
    private Solution solution;

    /**
     * 模型扩展信息。
     */
    private SolutionExtensionDefinition solutionExtensionDefinition;

    /**
     * 获取方案扩展类对应的方案。
     *
     * @return 方案扩展类对应的方案。
     */
    public Solution getSolution() {
        return this.solution;
    }

    /**
     * 设置方案扩展类对应的方案。
     *
     * @param solution 方案扩展类对应的方案。
     */
    void setSolution(Solution solution) {
        this.solution = solution;
    }

    /**
     * 设置方案扩展定义。
     *
     * @param solutionExtensionDefinition 方案扩展定义。
     */
    void setSolutionExtensionDefinition(SolutionExtensionDefinition solutionExtensionDefinition) {
        this.solutionExtensionDefinition = solutionExtensionDefinition;
    }

    /**
     * 返回该扩展类代表的扩展包定义。
     */
    public SolutionExtensionDefinition getSolutionExtensionDefinition() {
        return this.solutionExtensionDefinition;
    }

    /**
     * 注册扩展对象。
     */
    public abstract void registerObjects();

    /**
     * 扩展类所代表的方案扩展包的初始化方法。
     */
    public abstract void initialize();

    /**
     * 扩展类所代表的方案扩展包的销毁方法。
     */
    public abstract void destroy();

    /**
     * 客户端加载完成后的处理，默认返回null。
     */
    public CommandResult onClientAfterLoading() {
        return null;
    }
}
