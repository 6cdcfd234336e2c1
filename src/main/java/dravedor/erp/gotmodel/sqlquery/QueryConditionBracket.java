/*
 * Left or right bracket runs one to five deep used around query conditions, each holding its
 * literal text. next() moves to the run one deeper in the same direction: LeftBracket2.next()
 * gives LeftBracket3, "(((".
 */
package dravedor.erp.gotmodel.sqlquery;

import dravedor.erp.framework.exception.ERPException;

/**
 * 条件左右括号
 *
 */
public enum QueryConditionBracket {
	None(""),
	LeftBracket1("("),
	LeftBracket2("(("),
	LeftBracket3("((("),
	LeftBracket4("(((("),
	LeftBracket5("((((("),
	RightBracket1(")"),
	RightBracket2("))"),
	RightBracket3(")))"),
	RightBracket4("))))"),
	RightBracket5(")))))");
	
	private String bracketsText;

	private QueryConditionBracket(String bracketsText){
		this.bracketsText=bracketsText;
	}

	public String getBracketsText() {
		return bracketsText;
	}
	
	public QueryConditionBracket next(){
		switch(this){
		case LeftBracket1:
			return LeftBracket2;
		case LeftBracket2:
			return LeftBracket3;
		case LeftBracket3:
			return LeftBracket4;
		case LeftBracket4:
			return LeftBracket5;
		case RightBracket1:
			return RightBracket2;
		case RightBracket2:
			return RightBracket3;
		case RightBracket3:
			return RightBracket4;
		case RightBracket4:
			return RightBracket5;
		// Reached by None and by the five-deep values: None throws because it has no direction,
		// and LeftBracket5 or RightBracket5 throw because five is the deepest run.
		default:
			if(this == None){
				throw new ERPException("未指定括号类型，不支持next操作");
			}
			throw new ERPException("已超过括号最大支持层数");
		}
	}
}
