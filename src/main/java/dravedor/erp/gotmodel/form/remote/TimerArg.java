package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * Timer控件属性参数包
 *
 */

public class TimerArg implements Serializable{
	private static final long serialVersionUID = 1L;
	
	/** 定时器Id. **/
	public String timerId; 
	
	
	/** 每次延时时间. **/
	public long delay;
	
	/** 触发定时器的次数. **/
	public long repeatCount;
	
	/** String 命令 **/
	public String formCmd;
	
	/** object 命令参数**/
	public String formCmdArgObject;
	
	
}
