/*
 * Abstract base that a solution plugin implementation extends, holding the definition it was
 * created from and leaving its lifecycle hooks to subclasses.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.gotmodel.form.remote.CommandResult;

/**
 * 方案插件
 */
public abstract class SolutionPlugin {

	private SolutionPluginDefinition solutionPluginDefinition;

	public SolutionPluginDefinition getSolutionPluginDefinition() {
		return solutionPluginDefinition;
	}

	/**
	 * Package-private, so only code in this package can attach the definition;
	 * getSolutionPluginDefinition returns null until that happens.
	 */
	void setSolutionPluginDefinition(SolutionPluginDefinition solutionPluginDefinition) {
		this.solutionPluginDefinition = solutionPluginDefinition;
	}

	/**
	 * 注册方案插件内定义的对象
	 */
	public abstract void registerObjects();

	/**
	 * 初始化方案插件
	 */
	public abstract void initialize();

	/**
	 *销毁方案插件
	 */
	public abstract void destroy();

	/**
	 * 加载Client后执行，返回CommandResult可以发送给客户端开发者
	 */
	public CommandResult onClientAfterLoading() {
		// By default nothing is sent to the client after it loads.
		return null;
	}
}
