package dravedor.erp.gotmodel.gotnode;

/**
 * <pre>
 * 编辑器模式：Normal 标准
 * </pre>
 *
 */
public enum GOT_Property_EditorMode {
	Normal
}
