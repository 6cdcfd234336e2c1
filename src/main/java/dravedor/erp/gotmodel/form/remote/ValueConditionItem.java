/*
 * One term of a value condition: a value, its and/or link to the previous term and optional
 * brackets. The fields are declared after the constructors, but their initializers still run
 * before each constructor body, so any part not passed stays And or None.
 */
package dravedor.erp.gotmodel.form.remote;

import dravedor.erp.gotmodel.query.QueryWhereAndOr;
import dravedor.erp.gotmodel.query.QueryWhereLeftBracket;
import dravedor.erp.gotmodel.query.QueryWhereRightBracket;

import java.io.Serializable;

/**
 * 判断值的条件项.
 * @see {@link ValueCondition#items}.
 */
public class ValueConditionItem implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public ValueConditionItem(String value)
	{
		this.value = value;
	}
	
	/**
	 * Sets the link to the previous term, while both brackets stay None.
	 */
	public ValueConditionItem(QueryWhereAndOr andOr, String value)
	{
		this.andOr = andOr;
		this.value = value;
	}

	public ValueConditionItem(QueryWhereLeftBracket leftBracket, QueryWhereAndOr andOr, String value,
			QueryWhereRightBracket rightBracket) {
		super();
		this.leftBracket = leftBracket;
		this.andOr = andOr;
		this.value = value;
		this.rightBracket = rightBracket;
	}

	/**值*/
	public String value;
	
	/**判断符前的前一个条件关系*/
	public QueryWhereAndOr andOr = QueryWhereAndOr.And;

	/**判断符前的左括号*/
	public QueryWhereLeftBracket leftBracket = QueryWhereLeftBracket.None;

	/**判断符后的右括号*/
	public QueryWhereRightBracket rightBracket = QueryWhereRightBracket.None;
}
