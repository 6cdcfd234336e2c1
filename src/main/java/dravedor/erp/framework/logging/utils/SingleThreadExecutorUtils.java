/*
 * Runs logging tasks one at a time, in submission order, on one background thread, but only while
 * the dravedor.framework.logging.enable property is true.
 */
package dravedor.erp.framework.logging.utils;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SingleThreadExecutorUtils {
	private static Logger log = Logger.getLogger(SingleThreadExecutorUtils.class);
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Read once at class load; Boolean.valueOf gives false for a missing value or anything other
	 * than "true" ignoring case.
	 */
	private static boolean logEnable = Boolean.valueOf(ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration().getSection("logging-configuration").getProperty("dravedor.framework.logging.enable"));
	
	public static void submitTask(Runnable task) {
		if(SingleThreadExecutorUtils.isLogEnable()) {
			// When logging is disabled the task is dropped without running.
			executor.submit(task);
		}
	}

	public static boolean isLogEnable() {
		return logEnable;
	}
}
