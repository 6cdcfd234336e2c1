package dravedor.erp.gotmodel.form.remote;

/**
 * 客户端数据源加入记录的位置
 */
public enum ClientRecordAddLocation {
	First, Previous, Next, Last
}
