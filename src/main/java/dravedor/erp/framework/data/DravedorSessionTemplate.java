/*
 * Runs a callback inside a freshly created DravedorSession from DravedorSessionFactory and closes
 * that session afterwards. run wraps a Runnable and returns nothing; supply returns the Supplier's
 * result.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.function.Supplier;

/**
 * 底层会话机制模板，在新建的内部会话中执行逻辑，结束后关闭会话
 * 
 */
public class DravedorSessionTemplate {

	private static <T> T executeInSession(DravedorSessionCallBack<T> callback) {
		DravedorSession dravedorSession = null;

		try {
			dravedorSession = ObjectContainer.getInstance(DravedorSessionFactory.class).newDravedorSession();
			// The callback is not given the session; code inside it reaches the session through
			// the factory.
			T result = callback.execute();

			// Leaving a transaction open is an error; this throw lands in the catch below, which
			// rolls the transaction back first.
			if (dravedorSession.existsTransaction())
				throw new ERPException(ERPExceptionType.WARN, "关闭Session前，仍存在未提交事务！");
			return result;
		} catch (Throwable e) {
			if (dravedorSession != null) {
				if (dravedorSession.existsTransaction()) {
					dravedorSession.rollbackTransaction();
				}
			}
			// Runtime exceptions are rethrown unchanged, while checked exceptions and Errors are
			// wrapped in ERPException.
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			throw new ERPException("数据访问操作时出现错误", e);
		} finally {
			if (dravedorSession != null) {
				try {
					// Exceptions from close are swallowed so they cannot replace the result or the
					// original exception.
					dravedorSession.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * 在Session机制（内部会话）中运行待执行逻辑
	 * 
	 * @param runnable 待执行逻辑
	 */
	public static void run(final Runnable runnable) {
		executeInSession(new DravedorSessionCallBack<Void>() {
			public Void runRunnable() throws Throwable {
				runnable.run();
				return null;
			}

			@Override
			public Void execute() throws Throwable {
				return runRunnable();
			}
		});
	}

	/**
	 * 在Session机制（内部会话）中运行待执行逻辑
	 * 
	 * @param supplier 待执行逻辑
	 */
	public static <T> T supply(final Supplier<T> supplier) {
		return executeInSession(new DravedorSessionCallBack<T>() {
			@Override
			public T execute() {
				return supplier.get();
			}
		});
	}
}
