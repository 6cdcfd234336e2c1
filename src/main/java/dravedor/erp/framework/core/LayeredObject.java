package dravedor.erp.framework.core;

/**
 * 层控制对象标记接口，实现此接口的类由LayeredObjectFactory构造
 */
public interface LayeredObject {
}
