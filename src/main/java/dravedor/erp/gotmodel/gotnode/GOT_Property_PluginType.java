package dravedor.erp.gotmodel.gotnode;

/**
 * <pre>
 * 插件类型：Radio 单选
 * </pre>
 *
 */
public enum GOT_Property_PluginType {
	Radio
}
