package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 界面消息（淡入淡出提示）参数.
 */
public class FadeInfoArg implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 提示内容. */
	public String info = "";

	/** 提示类型，如info/warn/error. */
	public String type = "info";

	/** 显示时长（毫秒）. */
	public int delay = -1;
}
