/*
 * Pairs a record condition, or a null-record test flagged by isNull, with one command result for
 * the true case and one for the false case. Each setter returns this so a task can be built in one
 * chained expression; results not set stay null.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 由满足条件的不同命令结果组成
 * @see {@link RecordCondition}
 * @see {@link CommandResult}
 *
 */
public class RecordConditionTask implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 判断Record是否为null
	 */
	public boolean isNull = false;

	/**
	 * 条件.
	 */
	public RecordCondition recordCondition = null;

	/**
	 * 条件值为真时的命令结果.
	 */
	public CommandResult trueCommandResult = null;
	
	/**
	 * 条件为假的命令结果.
	 */
	public CommandResult falseCommandResult =null;
	
	/**
	 * Takes no argument and only ever sets isNull to true.
	 */
	public RecordConditionTask setIsNull()
	{
		this.isNull = true;
		return this;
	}
	
	public RecordConditionTask setRecordCondition(RecordCondition recordCondition)
	{
		this.recordCondition = recordCondition;
		return this;
	}

	public RecordConditionTask setTrueCommandResult(CommandResult commandResult)
	{
		this.trueCommandResult = commandResult;
		return this;
	}
	
	public RecordConditionTask setFalseCommandResult(CommandResult commandResult)
	{
		this.falseCommandResult = commandResult;
		return this;
	}
}
