package dravedor.erp.framework.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 后台执行器：异步执行耗时的计算（如GOT的JSON转换）
 */
public final class ExecutorServiceUtils {

	private static final ExecutorService executorService = Executors.newCachedThreadPool(new ThreadFactory() {
		private AtomicInteger threadNumber = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, String.format("ExecutorServiceUtils-thread-%s", threadNumber.getAndIncrement()));
			thread.setDaemon(true);
			return thread;
		}
	});

	private ExecutorServiceUtils() {
	}

	public static <T> Future<T> submit(Callable<T> task) {
		return executorService.submit(task);
	}
}
