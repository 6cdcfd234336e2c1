package dravedor.erp.framework.event;

/**
 * 账套激活事件
 */
public class DataAreaActivatedEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	private final String dataArea;

	public DataAreaActivatedEvent(String dataArea) {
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
