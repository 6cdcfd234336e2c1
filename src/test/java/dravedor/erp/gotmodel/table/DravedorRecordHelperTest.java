package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.core.TestServer;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionTemplate;
import dravedor.erp.framework.exception.ERPException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.Assert.*;

/** Number sequences through DravedorRecordHelper (NumSeqManager of the data area). */
public class DravedorRecordHelperTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		// The test thread gets a session id before any unit of work. Pool threads set their own in
		// fetchInOwnUnitOfWork.
		ThreadLocalManager.setDravedorSessionId(UUID.randomUUID().toString());
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	@Test
	public void nextNumbersAreConsecutivePerSequenceAndAReleasedOneComesBackFirst() {
		List<String> numbers = DravedorSessionTemplate.supply(() -> {
			List<String> list = new ArrayList<>();
			for (int i = 0; i < 3; i++) {
				list.add(DravedorRecordHelper.fetchNextNumSeqByMap("SeqA", new HashMap<>()));
			}
			list.add(DravedorRecordHelper.fetchNextNumSeq("SeqB", null));
			DravedorRecordHelper.releaseNumSeqByMap("SeqA", new HashMap<>(), "2");
			DravedorRecordHelper.releaseNumSeq("SeqA", null, "");
			list.add(DravedorRecordHelper.fetchNextNumSeqByMap("SeqA", new HashMap<>()));
			list.add(DravedorRecordHelper.fetchNextNumSeqByMap("SeqA", new HashMap<>()));
			return list;
		});
		// SeqB counts from 1 independently of SeqA. The released 2 is handed out again before the
		// counter moves on to 4.
		assertEquals("[1, 2, 3, 1, 2, 4]", numbers.toString());
		// A null map behaves like an empty one, and the counter carries over across units of work
		// to 5.
		assertEquals("5", DravedorSessionTemplate.supply(() -> DravedorRecordHelper.fetchNextNumSeqByMap("SeqA", null)));
	}

	@Test
	public void unitsOfWorkFetchingAtOnceGetDifferentNumbers() throws Exception {
		// Sets up SeqC: 1, 2 and 3 are handed out and 2 is released, so the next free numbers are
		// 2, then 4 and 5.
		DravedorSessionTemplate.run(() -> {
			for (int i = 0; i < 3; i++) {
				DravedorRecordHelper.fetchNextNumSeqByMap("SeqC", null);
			}
			DravedorRecordHelper.releaseNumSeqByMap("SeqC", null, "2");
		});
		ExecutorService pool = Executors.newFixedThreadPool(2);
		CountDownLatch read = new CountDownLatch(1);
		List<Future<String>> others = new ArrayList<>();
		List<String> numbers = new ArrayList<>();
		numbers.add(DravedorSessionTemplate.supply(() -> {
			DravedorSession.ttsbegin();
			String number = DravedorRecordHelper.fetchNextNumSeqByMap("SeqC", null);
			// meanwhile one unit of work fetches, another reads first (its snapshot still holds the released 2), then fetches
			others.add(pool.submit(() -> fetchInOwnUnitOfWork(null)));
			others.add(pool.submit(() -> fetchInOwnUnitOfWork(read)));
			try {
				// The transaction stays open until the reading worker has taken its snapshot, then
				// for 500 ms more. During that time both workers fetch while this thread still
				// holds the released 2.
				read.await();
				Thread.sleep(500);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			DravedorSession.ttscommit();
			return number;
		}));
		for (Future<String> other : others) {
			numbers.add(other.get());
		}
		pool.shutdown();
		Collections.sort(numbers);
		// The list is sorted because which worker gets 4 and which gets 5 depends on timing. What
		// matters is that all three numbers differ.
		assertEquals("[2, 4, 5]", numbers.toString());
	}

	private static String fetchInOwnUnitOfWork(CountDownLatch readFirst) {
		// Gives each worker's unit of work a session id of its own, different from the test
		// thread's.
		ThreadLocalManager.setDravedorSessionId(UUID.randomUUID().toString());
		return DravedorSessionTemplate.supply(() -> {
			DravedorSession.ttsbegin();
			if (readFirst != null) {
				// This read only fixes the transaction's snapshot before the fetch. The count
				// itself is not used.
				DAOHelper.sqlQueryToUniqueResult("SELECT COUNT(*) FROM SysNumSeqReleased");
				readFirst.countDown();
			}
			String number = DravedorRecordHelper.fetchNextNumSeqByMap("SeqC", null);
			DravedorSession.ttscommit();
			return number;
		});
	}

	@Test
	public void refusesToReleaseANumberTheSequenceDidNotGive() {
		// A-7 is not in the form of any number the sequence hands out.
		assertReleaseRefused("SeqA", "A-7");
		DravedorSessionTemplate.run(() -> {
			for (int i = 0; i < 3; i++) {
				DravedorRecordHelper.fetchNextNumSeqByMap("SeqD", null);
			}
			DravedorRecordHelper.releaseNumSeqByMap("SeqD", null, "2");
		});
		// 900 and 4 were never handed out, 0 is below the first number, and 2 is already released.
		// Each refusal leaves the sequence unchanged, so the next fetches give 2 and then 4.
		for (String numSeq : new String[] { "900", "4", "0", "2" }) {
			assertReleaseRefused("SeqD", numSeq);
		}
		assertEquals("2", DravedorSessionTemplate.supply(() -> DravedorRecordHelper.fetchNextNumSeqByMap("SeqD", null)));
		assertEquals("4", DravedorSessionTemplate.supply(() -> DravedorRecordHelper.fetchNextNumSeqByMap("SeqD", null)));
	}

	private static void assertReleaseRefused(String seqName, String numSeq) {
		try {
			DravedorSessionTemplate.run(() -> DravedorRecordHelper.releaseNumSeqByMap(seqName, null, numSeq));
			fail(numSeq);
		} catch (ERPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("无法释放非本序列分配的编号：" + numSeq));
		}
	}
}
