/*
 * Holds one query condition: a string value, an and/or connective and the bracket runs on either
 * side of it. Both bracket runs start as None.
 */
package dravedor.erp.gotmodel.sqlquery;

/**
 * 查询条件项
 *
 */
public class QueryConditionItem extends QueryAbstractItem{
	/**
	 * 查询条件的值
	 */
	private String value;

	private QueryConditionAndOr andOr;
	
	/**
	 * 左右括号
	 */
	private QueryConditionBracket leftBracket = QueryConditionBracket.None;
	private QueryConditionBracket rightBracket = QueryConditionBracket.None;
	
	public String getValue() {
		return value;
	}

	/**
	 * Accepts any object and stores its trimmed toString(): setValue(42) makes getValue() return
	 * "42", and " a " becomes "a"; null is stored as null.
	 */
	public void setValue(Object value) {
		if(value==null){
			this.value = null;
		}else{
			this.value = value.toString().trim();			
		}
	}

	public QueryConditionAndOr getAndOr() {
		return andOr;
	}

	public void setAndOr(QueryConditionAndOr andOr) {
		this.andOr = andOr;
	}

	public QueryConditionBracket getLeftBracket() {
		return leftBracket;
	}

	public void setLeftBracket(QueryConditionBracket leftBracket) {
		this.leftBracket = leftBracket;
	}

	public QueryConditionBracket getRightBracket() {
		return rightBracket;
	}

	public void setRightBracket(QueryConditionBracket rightBracket) {
		this.rightBracket = rightBracket;
	}
	
}
