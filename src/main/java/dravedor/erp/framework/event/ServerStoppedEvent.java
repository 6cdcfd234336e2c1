package dravedor.erp.framework.event;

/**
 * 服务器已停止事件
 */
public class ServerStoppedEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	public ServerStoppedEvent() {
		super(ServerStoppedEvent.class.getName());
	}
}
