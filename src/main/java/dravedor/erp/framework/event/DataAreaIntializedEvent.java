package dravedor.erp.framework.event;

/**
 * 账套初始化事件
 */
public class DataAreaIntializedEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	private final String dataArea;

	public DataAreaIntializedEvent(String dataArea) {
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
