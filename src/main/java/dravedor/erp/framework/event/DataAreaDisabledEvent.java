package dravedor.erp.framework.event;

/**
 * 账套停用事件
 */
public class DataAreaDisabledEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	private final String dataArea;

	public DataAreaDisabledEvent(String dataArea) {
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
