package dravedor.erp.framework.event;

/**
 * 服务器启动完成事件
 */
public class ServerStartedEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	public ServerStartedEvent() {
		super(ServerStartedEvent.class.getName());
	}
}
