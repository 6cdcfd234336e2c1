package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 由Form打开参数是否满足条件决定的不同命令结果
 * @see {@link FormParam}
 * @see {@link CommandResult}
 *
 */
public class FormParamConditionTask implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 打开参数(paramString)的判断条件.
	 */
	public ValueCondition valueCondition = null;

	/**
	 * 条件值为真时的命令结果.
	 */
	public CommandResult trueCommandResult = null;

	/**
	 * 条件为假的命令结果.
	 */
	public CommandResult falseCommandResult = null;

	public FormParamConditionTask setValueCondition(ValueCondition valueCondition)
	{
		this.valueCondition = valueCondition;
		return this;
	}

	public FormParamConditionTask setTrueCommandResult(CommandResult commandResult)
	{
		this.trueCommandResult = commandResult;
		return this;
	}

	public FormParamConditionTask setFalseCommandResult(CommandResult commandResult)
	{
		this.falseCommandResult = commandResult;
		return this;
	}
}
