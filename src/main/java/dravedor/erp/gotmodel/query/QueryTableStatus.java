package dravedor.erp.gotmodel.query;

/**
 * 查询表的状态，开或闭
 */
public enum QueryTableStatus {
	Open, Close
}
