package dravedor.erp.gotmodel.gotnode;

/**
 * <pre>
 * 布尔属性：True、False、Empty 未设置（取上级定义）
 * </pre>
 *
 */
public enum GOT_Property_Boolean {
	True("true"), False("false"), Empty("");

	private final String text;

	private GOT_Property_Boolean(String text) {
		this.text = text;
	}

	/**
	 * 属性文本（true、false、空串）
	 */
	public String getText() {
		return text;
	}

	public boolean parseBoolean() {
		return this == True;
	}
}
