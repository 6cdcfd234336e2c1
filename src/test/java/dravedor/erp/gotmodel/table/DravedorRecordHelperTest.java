package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.core.TestServer;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DravedorSessionTemplate;
import dravedor.erp.framework.exception.ERPException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.*;

/** J33: number sequences through DravedorRecordHelper (NumSeqManager of the data area). */
public class DravedorRecordHelperTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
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
		assertEquals("[1, 2, 3, 1, 2, 4]", numbers.toString());
		assertEquals("5", DravedorSessionTemplate.supply(() -> DravedorRecordHelper.fetchNextNumSeqByMap("SeqA", null)));
	}

	@Test
	public void refusesToReleaseANumberTheSequenceDidNotGive() {
		try {
			DravedorSessionTemplate.run(() -> DravedorRecordHelper.releaseNumSeqByMap("SeqA", null, "A-7"));
			fail();
		} catch (ERPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("无法释放非本序列分配的编号：A-7"));
		}
	}
}
