package dravedor.erp.framework.core;

/**
 * 层控制对象工厂
 */
public interface LayeredObjectFactory {
	Object createObject(Class<?> modelClass);
}
