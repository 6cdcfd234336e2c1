package dravedor.erp.framework.event;

/**
 * 解决方案即将卸载事件
 */
public class SolutionUnLoadingEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	private final String solutionName;

	public SolutionUnLoadingEvent(String solutionName) {
		super(solutionName);
		this.solutionName = solutionName;
	}

	/**
	 * 解决方案名称
	 */
	public String getSolutinName() {
		return solutionName;
	}
}
