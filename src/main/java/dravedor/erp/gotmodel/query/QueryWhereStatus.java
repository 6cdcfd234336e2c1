package dravedor.erp.gotmodel.query;

/**
 * 约束条件的状态，开或闭
 */
public enum QueryWhereStatus {
	Open, Close
}
