package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 界面上下文对象操作参数
 */
public class ContextMapArg implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 操作类型：put/remove/clear. */
	public String cmdType;

	/** 上下文主键. */
	public String key;

	/** 上下文值. */
	public Object value;
}
