package dravedor.erp.framework.event;

import java.util.EventObject;

/**
 * 应用事件的基类
 */
public abstract class ApplicationEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public ApplicationEvent(Object source) {
		super(source);
	}
}
