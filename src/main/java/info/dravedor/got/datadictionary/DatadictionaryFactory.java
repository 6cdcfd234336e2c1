package info.dravedor.got.datadictionary;

/**
 * 数据字典的创建工厂
 */
public class DatadictionaryFactory {

	private DatadictionaryFactory() {
	}

	/**
	 * 基于框架当前已加载的GOT模型的数据字典
	 */
	public static Datadictionary createFrameworkDatadictionary() {
		return new FrameworkDatadictionary();
	}
}
