package dravedor.erp.framework.core;

/**
 * 层类定位器：按层链从上至下定位层控制类的最高层实现
 * <p>
 * 返回原始Class类型，调用方可直接赋值给Class&lt;DravedorForm&gt;等具体类型
 */
@SuppressWarnings("rawtypes")
public interface LayerClassLocator {
	Class getLayerClass(String classFullName);

	Class getLayerClass(LayerClassType classType, String className);

	Class getLayerClassById(String entityId);

	void resetAll();
}
