/*
 * Abstract base for a solution: subclasses supply object registration, initialization and
 * teardown, while the solution's identity is read from a SolutionDefinition injected through a
 * same-package setter.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.gotmodel.form.remote.CommandResult;

public abstract class Solution {

    private SolutionDefinition solutionDefinition;

    /**
     * Both getters delegate to the definition, so calling them before setSolutionDefinition throws
     * NullPointerException.
     */
    public String getSolutionId() {
        return this.solutionDefinition.getSolutionId();
    }
    public String getSolutionName() {
        return this.solutionDefinition.getSolutionName();
    }

    void setSolutionDefinition(SolutionDefinition solutionDefinition) {
        this.solutionDefinition = solutionDefinition;
    }

    /**
     * 注册对象
     */
    public abstract void registerObjects();

    /**
     * 初始化方案
     */
    public abstract void initialize();

    /**
     * 方案销毁
     */
    public abstract void destroy();

    /**
     * 客户端加载完成后处理
     * @return 结果
     */
    public CommandResult onClientAfterLoading() {
        return null;
    }

}
