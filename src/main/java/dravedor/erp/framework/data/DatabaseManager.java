/*
 * Releases data-access resources when the server context is destroyed. It first closes each data
 * area's Hibernate SessionFactory, then deregisters every JDBC driver visible to DriverManager.
 * Last, it forcibly stops threads whose names contain one of a fixed set of markers.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.Logger;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import org.hibernate.SessionFactory;

public class DatabaseManager {

	private static Logger log = Logger.getLogger(DatabaseManager.class);

	/**
	 * 服务器shutdown时，关闭所有账套的sessionFactory，<br>
	 * 注销JDBC驱动程序，并停止残留的线程
	 */
	public static void contextDestroyed() {
		closeSessionFactories();

		deregisterAllDrivers();

		stopLeftoverThreads();
	}

	private static void deregisterAllDrivers() {
		// DriverManager only returns drivers visible to this class's loader, and a failure on one
		// driver is printed and the loop moves on.
		Enumeration<Driver> driverList = DriverManager.getDrivers();
		while (driverList.hasMoreElements()) {
			Driver driver = driverList.nextElement();
			try {
				DriverManager.deregisterDriver(driver);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	private static void closeSessionFactories() {
		Collection<DataArea> dataAreas = ObjectContainer.getInstance(DataAreaManager.class).getDataAreas();
		for (DataArea dataArea : dataAreas) {
			DravedorHibernateSessionFactory dravedorSessionFactory = ObjectContainer
					.getInstance(DravedorHibernateSessionFactory.class, dataArea.getName());
			if (dravedorSessionFactory == null) {// 账套销毁时已关闭并移除
				continue;
			}
			SessionFactory sessionFactory = dravedorSessionFactory.getSessionFactory();
			// Factories that are already closed are skipped, so close is not called on them twice.
			if (sessionFactory != null && !sessionFactory.isClosed()) {
				sessionFactory.close();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private static void stopLeftoverThreads() {
		// close any jdbc instance threads that weren't stopped automatically
		// ignore failures for ones not shut down well
		Set<Thread> threads = Thread.getAllStackTraces().keySet();
		// Each stop is wrapped in its own try, so one failing thread does not prevent stopping the
		// rest; failures are only printed to standard output.
		for (Thread thread : threads) {
			if (isLeftoverThread(thread)) {
				synchronized (thread) {
					try {
						thread.stop();
					} catch (Exception e) {
						System.out.println("关闭失败");
					}
				}
			}
		}
	}

	/**
	 * 遍历所有容器线程，识别是否存在需要手工清除的线程
	 * 
	 * @param thread 待检查的线程
	 * @return 线程名包含待清除标识时为true
	 */
	private static boolean isLeftoverThread(Thread thread) {
		// Matching uses contains, so a thread named "Timer-10" also matches "Timer-1" and would be
		// stopped.
		List<String> ThreamNames = Arrays.asList("Timer-1", "MySQL Statement Cancellation Timer",
				"Resource Destroyer");
		String threadName = thread.getName();
		for (String manualDestroyThreadIdentifier : ThreamNames) {
			if (threadName.contains(manualDestroyThreadIdentifier)) {
				return true;
			}
		}
		return false;
	}
}
