package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.exception.ERPException;

/**
 * 条件的左括号（BracketN表示N个左括号）
 */
public enum QueryWhereLeftBracket {
	None(0), Bracket1(1), Bracket2(2), Bracket3(3), Bracket4(4), Bracket5(5);

	private final int count;

	private QueryWhereLeftBracket(int count) {
		this.count = count;
	}

	/**
	 * 增加一层括号，None的下一个为Bracket1
	 */
	public QueryWhereLeftBracket next() {
		if (this == Bracket5) {
			throw new ERPException("已超过括号最大支持层数");
		}
		return values()[this.ordinal() + 1];
	}

	/**
	 * 作为左括号使用
	 */
	public QueryWhereLeftBracket toLeftBracket() {
		return this;
	}

	/**
	 * HQL中的左括号文本
	 */
	public String toHql() {
		StringBuilder builder = new StringBuilder(count);
		for (int i = 0; i < count; i++) {
			builder.append('(');
		}
		return builder.toString();
	}
}
