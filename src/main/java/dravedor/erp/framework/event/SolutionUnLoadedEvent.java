package dravedor.erp.framework.event;

import java.util.List;

/**
 * 解决方案卸载完成事件
 */
public class SolutionUnLoadedEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	private final String solutionName;

	private final List<String> solutionPluginNames;

	public SolutionUnLoadedEvent(String solutionName, List<String> solutionPluginNames) {
		super(solutionName);
		this.solutionName = solutionName;
		this.solutionPluginNames = solutionPluginNames;
	}

	/**
	 * 解决方案名称
	 */
	public String getSolutinName() {
		return solutionName;
	}

	/**
	 * 随解决方案一起卸载的插件名称
	 */
	public List<String> getSolutionPluginNames() {
		return solutionPluginNames;
	}
}
