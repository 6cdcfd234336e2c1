package dravedor.erp.gotmodel.form.remote;

/**
 * 客户端光标定位方式
 */
public enum RecordCursorType {
	/**
	 * Where the client moves the current record: first, previous, next or last.
	 */
	First, Previous, Next, Last
}
