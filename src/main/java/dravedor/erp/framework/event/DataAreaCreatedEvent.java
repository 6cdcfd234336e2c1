package dravedor.erp.framework.event;

/**
 * 账套创建事件
 */
public class DataAreaCreatedEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	private final String dataArea;

	public DataAreaCreatedEvent(String dataArea) {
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
