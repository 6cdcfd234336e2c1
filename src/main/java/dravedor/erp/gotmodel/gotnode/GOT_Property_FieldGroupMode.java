package dravedor.erp.gotmodel.gotnode;

/**
 * <pre>
 * 字段组模式：Normal 标准
 * </pre>
 *
 */
public enum GOT_Property_FieldGroupMode {
	Normal
}
