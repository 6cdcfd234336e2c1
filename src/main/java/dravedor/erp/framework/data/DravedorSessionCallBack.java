package dravedor.erp.framework.data;

/**
 * 在内部会话中执行的回调逻辑
 */
public interface DravedorSessionCallBack<T> {

	public T execute() throws Throwable;
}
