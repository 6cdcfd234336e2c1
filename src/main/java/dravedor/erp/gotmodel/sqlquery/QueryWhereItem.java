/*
 * A query condition entry that adds a page label, an open/closed status and a tag to the base
 * condition, with copy producing a field-by-field duplicate.
 */
package dravedor.erp.gotmodel.sqlquery;

import dravedor.erp.gotmodel.query.QueryWhereStatus;

/**
 * 查询条件项
 */

public class QueryWhereItem extends QueryConditionItem {
	//查询页面显示的标签
	private String label;
	//约束条件的状态，开或闭
	private QueryWhereStatus status;
	private String tag;
	/**
	 * The fields are assigned, not cloned, so the copy refers to the same label, status and tag
	 * objects as the original.
	 */
	QueryWhereItem copy(){
		
		QueryWhereItem obj = new QueryWhereItem();
		
		obj.copyFrom(this);
		obj.setValue(this.getValue());
		obj.setAndOr(this.getAndOr());
		obj.setLeftBracket(this.getLeftBracket());
		obj.setRightBracket(this.getRightBracket());
		
		obj.label = this.label;
		obj.status = this.status;
		obj.tag = this.tag;
		return obj;
	}
	
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public QueryWhereStatus getStatus() {
		return status;
	}
	public void setStatus(QueryWhereStatus status) {
		this.status = status;
	}
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	
}
