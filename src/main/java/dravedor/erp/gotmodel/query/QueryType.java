package dravedor.erp.gotmodel.query;

/**
 * 查询结果类型：未定、属性（字段/聚合）、记录（实体）
 */
public enum QueryType {
	NONE, Properties, Records
}
