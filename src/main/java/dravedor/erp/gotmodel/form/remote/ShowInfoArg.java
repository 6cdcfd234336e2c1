/*
 * Holds a message and title for an info box, both starting as empty strings rather than null.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 显示提示框参数.
 */
public class ShowInfoArg implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/** 提示内容. */
	public String info = "";
	
	/** 提示框标题. */
	public String title = "";
}
