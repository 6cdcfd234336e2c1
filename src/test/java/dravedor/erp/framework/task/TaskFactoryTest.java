package dravedor.erp.framework.task;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.core.TestServer;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/** A Global one-time task, a repeated CurrentDataArea task with a service session, an EveryDataArea task; recycle stops one. */
public class TaskFactoryTest {

	static final CountDownLatch globalRan = new CountDownLatch(1);
	static final CountDownLatch everyRan = new CountDownLatch(1);
	/**
	 * Three runs are needed to prove the task repeats rather than running once.
	 */
	static final CountDownLatch repeatedRan = new CountDownLatch(3);
	static final List<String> repeatedSessions = new CopyOnWriteArrayList<>();
	/**
	 * Written by the task threads and read by the test thread, hence the copy-on-write lists.
	 */
	static final List<String> repeatedSessionIds = new CopyOnWriteArrayList<>();

	public static class OnceGlobal extends GlobalTask {
		@Override
		protected void runTask() {
			globalRan.countDown();
		}
	}

	public static class OnceEveryArea extends DataAreaTask {
		@Override
		protected void runTask() {
			everyRan.countDown();
		}
	}

	public static class RepeatedInArea extends DataAreaTask {
		@Override
		protected void runTask() {
			UserSession session = UserSession.current();
			repeatedSessions.add(session.getSessionType() + "|" + session.getProperty("Dravedor_ERP_Data_Area") + "|" + DataAreaHelper.getCurrentDataArea());
			repeatedSessionIds.add(session.getUserSessionId());
			repeatedRan.countDown();
		}
	}

	/**
	 * Two runs show that a run ending in an exception does not stop the repetition.
	 */
	static final CountDownLatch failingRan = new CountDownLatch(2);
	static final List<String> failingSessionIds = new CopyOnWriteArrayList<>();

	public static class FailingInArea extends DataAreaTask {
		@Override
		protected void runTask() {
			failingSessionIds.add(UserSession.current().getUserSessionId());
			failingRan.countDown();
			throw new IllegalStateException("a failing run");
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	@Test
	public void tasksRunInTheirScopeAndRecycleStopsARepeatedOne() throws Exception {
		TaskFactory factory = ObjectContainer.getInstance(TaskFactory.class);
		TaskManager manager = ObjectContainer.getInstance(TaskManager.class, "dynamic");
		factory.newTask(TaskScope.Global, OnceGlobal.class, 10);
		factory.newTask(TaskScope.EveryDataArea, OnceEveryArea.class, 10);
		// Creating the task inside a service run for sec2 makes sec2 its caller. Each run then
		// gets a Service session in the current data area, dynamic.
		ServiceDispatcher.runService("sec2", () -> factory.newTask(TaskScope.CurrentDataArea, RepeatedInArea.class, 0, 50));
		assertTrue(globalRan.await(5, TimeUnit.SECONDS));
		assertTrue(everyRan.await(5, TimeUnit.SECONDS));
		assertTrue(repeatedRan.await(5, TimeUnit.SECONDS));
		assertEquals("Service|dynamic|dynamic", repeatedSessions.get(0));

		DataAreaTask repeated = manager.getTasks().stream().filter(t -> t instanceof RepeatedInArea).findFirst().get();
		assertEquals(TaskMode.Repeated, repeated.getTaskMode());
		assertEquals("sec2", repeated.getCallerUserId());
		assertTrue(repeated.getServiceId().startsWith("service_RepeatedInArea"));
		// Recycling cancels the task and drops it from the manager; the count is read afterwards,
		// so any later run would change it.
		manager.recycleTask(repeated);
		assertEquals(TaskStatus.Cancelled, repeated.getTaskStatus());
		assertFalse(manager.getTasks().contains(repeated));
		long runs = repeated.getExecutedCounts();
		// 200 ms gives a run that is still pending time to show up in the executed count.
		Thread.sleep(200);
		assertEquals(runs, repeated.getExecutedCounts());
		UserSessionManager sessions = ObjectContainer.getInstance(UserSessionManager.class, "dynamic");
		// Each run has its own service session id, and none of them may outlive its run.
		for (String sessionId : repeatedSessionIds) {
			assertNull("each run's service session is removed", sessions.getSession(sessionId));
		}
		// a failed run ends too: its session is removed and the repeated task runs again; recycling removes the last one's
		ServiceDispatcher.runService("sec2", () -> factory.newTask(TaskScope.CurrentDataArea, FailingInArea.class, 0, 50));
		assertTrue(failingRan.await(5, TimeUnit.SECONDS));
		// The first failed run's session is already gone while the task keeps repeating.
		assertNull(sessions.getSession(failingSessionIds.get(0)));
		manager.recycleTask(manager.getTasks().stream().filter(t -> t instanceof FailingInArea).findFirst().get());
		// Gives the last run time to finish, so its session removal can be checked.
		Thread.sleep(100);
		assertNull(sessions.getSession(failingSessionIds.get(failingSessionIds.size() - 1)));

		// Polls for up to 50 × 100 ms = 5 s, because the one-time task removes itself
		// asynchronously after its run.
		for (int i = 0; i < 50 && manager.getTasks().stream().anyMatch(t -> t instanceof OnceEveryArea); i++) {
			Thread.sleep(100);
		}
		assertFalse("a one-time task removes itself", manager.getTasks().stream().anyMatch(t -> t instanceof OnceEveryArea));
	}
}
