package dravedor.erp.framework.core;

/**
 * 层类的类型
 */
public enum LayerClassType {
	/**
	 * Selects the kind of layer class that getLayerClass(LayerClassType, String) looks up.
	 */
	Class, DataType, Table, Form, Report
}
