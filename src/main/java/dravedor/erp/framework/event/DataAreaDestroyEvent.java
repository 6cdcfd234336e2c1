package dravedor.erp.framework.event;

/**
 * 账套销毁事件
 */
public class DataAreaDestroyEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	private final String dataArea;

	public DataAreaDestroyEvent(String dataArea) {
		super(dataArea);
		this.dataArea = dataArea;
	}

	/**
	 * 账套名称
	 */
	public String getDataArea() {
		return dataArea;
	}
}
