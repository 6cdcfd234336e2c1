package dravedor.erp.gotmodel.query;

import java.io.Serializable;

/**
 * 查询条件项
 */
public class QueryWhereItem extends QueryAbstractItem implements Serializable {
	private static final long serialVersionUID = 1L;

	/**条件值*/
	public String fieldValue;
	/**HQL表达式，不为空时直接作为条件，忽略fieldValue*/
	public String expression;
	/**用于区分同一字段的多个条件*/
	public String tag;
	/**约束条件的状态，开或闭*/
	public QueryWhereStatus status;
	/**与前一条件的连接符*/
	public QueryWhereAndOr andOr = QueryWhereAndOr.And;
	/**左右括号*/
	public QueryWhereLeftBracket leftBracket = QueryWhereLeftBracket.None;
	public QueryWhereRightBracket rightBracket = QueryWhereRightBracket.None;

	public QueryWhereItem() {
	}

	/**
	 * 设置条件值（按toString()保存，null视为无条件）
	 */
	public void setValue(Object value) {
		this.fieldValue = value == null ? "" : value.toString();
	}

	public QueryWhereItem duplicate() {
		QueryWhereItem obj = new QueryWhereItem();
		obj.copyFrom(this);
		obj.fieldValue = fieldValue;
		obj.expression = expression;
		obj.tag = tag;
		obj.status = status;
		obj.andOr = andOr;
		obj.leftBracket = leftBracket;
		obj.rightBracket = rightBracket;
		return obj;
	}
}
