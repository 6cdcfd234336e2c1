package dravedor.erp.framework.event;

/**
 * 解决方案加载完成事件
 */
public class SolutionLoadedEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	private final String solutionName;

	public SolutionLoadedEvent(String solutionName) {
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
