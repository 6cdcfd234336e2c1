package dravedor.erp.framework.cache;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.TestServer;
import dravedor.erp.framework.exception.ERPException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.*;

/** The global cache the server registers, through CacheHelper. */
public class CacheHelperTest {

	@BeforeClass
	public static void start() throws Exception {
		// The server comes up once for the whole class; CacheHelper works through the global cache
		// the server registers.
		TestServer.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	@Test
	public void keepsValuesPerSpaceAndResolvesFutureOnFirstGet() {
		CacheHelper.putGlobalCache("spaceA", "k", "a");
		CacheHelper.putGlobalCache("spaceB", "k", "b");
		// A stored future is resolved on get: callers receive the computed value, and repeated
		// gets return the same value.
		FutureTask<String> future = new FutureTask<>(() -> "computed");
		CacheHelper.putGlobalCache("spaceA", "f", future);
		assertEquals("a", CacheHelper.getGlobalCache("spaceA", "k"));
		assertEquals("b", CacheHelper.getGlobalCache("spaceB", "k"));
		// An unknown space gives null rather than an error.
		assertNull(CacheHelper.getGlobalCache("spaceC", "k"));
		future.run();
		assertEquals("computed", CacheHelper.getGlobalCache("spaceA", "f"));
		assertEquals("computed", CacheHelper.getGlobalCache("spaceA", "f"));
		CacheHelper.removeGlobalCache("spaceA", "k");
		assertNull(CacheHelper.getGlobalCache("spaceA", "k"));
		assertEquals("b", CacheHelper.getGlobalCache("spaceB", "k"));
	}

	@Test
	public void aNullKeyClearsTheWholeSpace() {
		CacheHelper.putGlobalCache("clear", "a", "1");
		CacheHelper.putGlobalCache("clear", "b", "2");
		CacheHelper.putGlobalCache("kept", "a", "3");
		// A null key empties the named space only; other spaces keep their entries.
		CacheHelper.removeGlobalCache("clear", null);
		assertNull(CacheHelper.getGlobalCache("clear", "a"));
		assertNull(CacheHelper.getGlobalCache("clear", "b"));
		assertEquals("3", CacheHelper.getGlobalCache("kept", "a"));
	}

	@Test
	public void forgetsExpiredValuesAndFutures() throws Exception {
		GlobalCacheManager manager = ObjectContainer.getInstance(GlobalCacheManager.class);
		// The entries with expiry 1 must be gone after the 2500 ms sleep, while the entry without
		// expiry stays.
		manager.put("exp", "v", "value", 1);
		manager.put("exp", "f", CompletableFuture.completedFuture("later"), 1);
		manager.put("exp", "keep", "kept");
		assertEquals("value", CacheHelper.getGlobalCache("exp", "v"));
		Thread.sleep(2500);
		assertNull(CacheHelper.getGlobalCache("exp", "v"));
		assertNull(CacheHelper.getGlobalCache("exp", "f"));
		assertEquals("kept", CacheHelper.getGlobalCache("exp", "keep"));
	}

	@Test
	public void aPutWithoutExpiryDropsTheOldExpiryAndAResolvedFutureKeepsItsOwn() throws Exception {
		GlobalCacheManager manager = ObjectContainer.getInstance(GlobalCacheManager.class);
		manager.put("exp2", "v", "old", 1);
		// A put without expiry replaces the value and drops the earlier expiry, so v and f survive
		// the sleep.
		manager.put("exp2", "v", "new");
		manager.put("exp2", "f", "old", 1);
		manager.put("exp2", "f", CompletableFuture.completedFuture("new"));
		// A future stored with an expiry still expires after it has been resolved.
		manager.put("exp2", "late", CompletableFuture.completedFuture("resolved"), 1);
		assertEquals("resolved", CacheHelper.getGlobalCache("exp2", "late"));
		Thread.sleep(2500);
		assertEquals("new", CacheHelper.getGlobalCache("exp2", "v"));
		assertEquals("new", CacheHelper.getGlobalCache("exp2", "f"));
		assertNull(CacheHelper.getGlobalCache("exp2", "late"));
	}

	@Test
	public void refusesFutureWithoutValueOrFailed() {
		// A future that completes with null is refused with "值不允许为空".
		CacheHelper.putGlobalCache("err", "null", CompletableFuture.completedFuture(null));
		try {
			CacheHelper.getGlobalCache("err", "null");
			fail();
		} catch (ERPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("值不允许为空"));
		}
		CompletableFuture<String> failed = new CompletableFuture<>();
		failed.completeExceptionally(new IllegalStateException("boom"));
		CacheHelper.putGlobalCache("err", "failed", failed);
		try {
			CacheHelper.getGlobalCache("err", "failed");
			fail();
		} catch (ERPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("err.failed缓存错误"));
			// The original failure sits two causes below the ERPException.
			assertEquals("boom", e.getCause().getCause().getMessage());
		}
		// After the error the failed entry is gone, so a later get returns null.
		assertNull(CacheHelper.getGlobalCache("err", "failed"));
	}
}
