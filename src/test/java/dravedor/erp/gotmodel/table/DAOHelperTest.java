package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServiceGuard;
import dravedor.erp.framework.core.TestServer;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionTemplate;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.ClassUtils;
import org.hibernate.QueryException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import static org.junit.Assert.*;

/** DAOHelper HQL, native SQL and batch calls on demo.CustTable. */
public class DAOHelperTest {

	/**
	 * The layered class of demo.CustTable, looked up once in start() and used by every test to
	 * build and read records.
	 */
	private static Class<DravedorRecord> cust;

	@BeforeClass
	@SuppressWarnings("unchecked")
	public static void start() throws Exception {
		TestServer.start();
		Thread.currentThread().setContextClassLoader(ClassUtils.getCurrentLayerClassLoader());
		ServiceGuard.ensureFrameworkPolicy("service_j11", "dynamic");
		cust = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(LayerClassType.Table, "demo.CustTable");
		// Shared rows: D1, D3 and D5 in CustGroup 0, D2 and D4 in CustGroup 1. The tests filter on
		// the D prefix because other tests add Q and B rows to the same table.
		insert("D", 5);
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	/** prefix1..prefixN, names N1..NN, CustGroup 0 for odd and 1 for even numbers, by one batch insert */
	private static void insert(String prefix, int n) {
		DravedorSessionTemplate.run(() -> {
			List<DravedorRecord> records = new ArrayList<>();
			for (int i = 1; i <= n; i++) {
				DravedorRecord r = ObjectContainer.newLayeredInstance(cust);
				r.init();
				r.setFieldValue("CustId", prefix + i);
				r.setFieldValue("Name", "N" + i);
				// For i=1 this gives 0 and for i=2 it gives 1, so odd numbers go to group 0 and
				// even numbers to group 1.
				r.setFieldValue("CustGroup", (i + 1) % 2);
				records.add(r);
			}
			// Writes need an open transaction. The last test shows that an update without ttsbegin
			// is refused.
			DravedorSession.ttsbegin();
			DAOHelper.batchInsertRecords(records);
			DravedorSession.ttscommit();
		});
	}

	/**
	 * Runs the work in its own session inside one transaction and returns its result. The commit
	 * only happens if the work returns normally.
	 */
	private static <T> T tts(Supplier<T> work) {
		return DravedorSessionTemplate.supply(() -> {
			DravedorSession.ttsbegin();
			T result = work.get();
			DravedorSession.ttscommit();
			return result;
		});
	}

	/**
	 * Joins the CustIds in list order, so the assertions also check the ordering. An empty list
	 * gives an empty string.
	 */
	private static String ids(List<DravedorRecord> records) {
		return records.stream().map(r -> (String) r.getFieldValue("CustId")).collect(Collectors.joining(","));
	}

	@Test
	public void hqlListsCountsPagesUniqueAndFirstResults() {
		DravedorSessionTemplate.run(() -> {
			assertEquals("D1,D3,D5", ids(DAOHelper.getRecordList(cust, "from demo_CustTable where CustGroup=? and CustId like 'D%' order by CustId", new Object[] { 0 })));
			// The first result is 0-based: skipping one row of D1..D5 and taking two gives D2,D3.
			assertEquals("D2,D3", ids(DAOHelper.getRecordList(cust, "from demo_CustTable where CustId like 'D%' order by CustId", 1, 2)));
			assertEquals(2, DAOHelper.getListCounts("select count(*) from demo_CustTable where CustGroup=? and CustId like 'D%'", new Object[] { 1 }));
			assertEquals("N4", DAOHelper.getUniqueRecord(cust, "from demo_CustTable where CustId=?", new Object[] { "D4" }).getFieldValue("Name"));
			assertEquals("D5", DAOHelper.getUniqueResult("select max(CustId) from demo_CustTable where CustId like 'D%'"));
			assertEquals("D5", DAOHelper.getFirstResult("select CustId from demo_CustTable where CustId like 'D%' order by CustId desc"));
			// Each alias map is copied into a TreeMap so that its keys print in a fixed order.
			assertEquals("[{id=D2, name=N2}, {id=D4, name=N4}]", DAOHelper.getPropertiesListAliasMap("select CustId as id, Name as name from demo_CustTable where CustGroup=1 and CustId like 'D%' order by CustId").stream().map(TreeMap::new).collect(Collectors.toList()).toString());
			// findList has no prefix condition, so Q and B rows from other tests are filtered out
			// here.
			assertEquals("D2,D4", ids(DAOHelper.findList(cust, "CustGroup", 1).stream().filter(r -> ((String) r.getFieldValue("CustId")).startsWith("D")).collect(Collectors.toList())));
		});
	}

	@Test
	public void nativeSqlQueriesAndUpdates() {
		insert("Q", 2);
		DravedorSessionTemplate.run(() -> {
			assertEquals("[[Q1, N1], [Q2, N2]]", DAOHelper.sqlQueryToList("SELECT CustId, Name FROM demo$CustTable WHERE CustId LIKE ? ORDER BY CustId", new Object[] { "Q%" }).toString());
			assertEquals("{CustGroup=1, CustId=Q2}", new TreeMap<>(DAOHelper.sqlQueryToListAliasMap("SELECT CustId, CustGroup FROM demo$CustTable WHERE CustId=?", new Object[] { "Q2" }).get(0)).toString());
			assertEquals("Q1", ids(DAOHelper.sqlQueryToRecordList(cust, "SELECT * FROM demo$CustTable WHERE CustId LIKE 'Q%' AND CustGroup=0")));
			assertEquals(2L, ((Number) DAOHelper.sqlQueryToUniqueResult("SELECT COUNT(*) FROM demo$CustTable WHERE CustId LIKE 'Q%'")).longValue());
		});
		// The returned count is the number of affected rows, here the two Q rows.
		assertEquals(Integer.valueOf(2), tts(() -> DAOHelper.sqlExecuteUpdate("UPDATE demo$CustTable SET Name=? WHERE CustId LIKE 'Q%'", new Object[] { "native" })));
		assertEquals(Integer.valueOf(1), tts(() -> DAOHelper.executeUpdate("update demo_CustTable set Name=? where CustId=?", new Object[] { "hql", "Q2" })));
		// This reads in a new session after both updates have committed. Q1 keeps the native value
		// and Q2 was overwritten by the HQL update.
		assertEquals("[[native], [hql]]", DravedorSessionTemplate.supply(() -> DAOHelper.sqlQueryToList("SELECT Name FROM demo$CustTable WHERE CustId LIKE 'Q%' ORDER BY CustId")).toString());
	}

	@Test
	public void batchInsertUpdateAndDelete() {
		insert("B", 3);
		tts(() -> {
			List<DravedorRecord> records = DAOHelper.findList(cust, "CustGroup", 0, true).stream().filter(r -> ((String) r.getFieldValue("CustId")).startsWith("B")).collect(Collectors.toList());
			assertEquals("B1,B3", ids(records));
			records.forEach(r -> r.setFieldValue("Name", "batch"));
			DAOHelper.batchUpdateRecords(records);
			return null;
		});
		// Only the updated rows have their RecVersion raised from 0 to 1. B2 was not in the batch
		// and stays at 0.
		assertEquals("[[B1, batch, 1], [B2, N2, 0], [B3, batch, 1]]", DravedorSessionTemplate.supply(() -> DAOHelper.sqlQueryToList("SELECT CustId, Name, RecVersion FROM demo$CustTable WHERE CustId LIKE 'B%' ORDER BY CustId")).toString());
		tts(() -> {
			DAOHelper.batchDeleteRecords(DAOHelper.getRecordList(cust, "from demo_CustTable c where c.CustId in ('B1','B2')", true));
			return null;
		});
		assertEquals("[[B3]]", DravedorSessionTemplate.supply(() -> DAOHelper.sqlQueryToList("SELECT CustId FROM demo$CustTable WHERE CustId LIKE 'B%'")).toString());
	}

	@Test
	public void anHqlMistakeReachesTheCallerAsHibernatesOwnException() {
		try {
			// The unknown entity reaches the caller as Hibernate's QueryException, not wrapped in
			// ERPException.
			DravedorSessionTemplate.run(() -> DAOHelper.getRecordList(cust, "from demo_NoSuchTable"));
			fail();
		} catch (QueryException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("demo_NoSuchTable"));
		}
	}

	@Test
	public void refusesStatementsAgainstTheRulesPagesAboveTheMaximumAndWritesOutsideATransaction() {
		// Each case holds the operation, the statement and a part of the expected ERPException
		// message. The messages are matched by substring, so the texts must stay in step with
		// DAOHelper.
		String[][] cases = { { "count", "from demo_CustTable", "统计(count)操作时，Hql不符合开发规范" }, { "list", "delete from demo_CustTable", "执行查询操作时，Hql不符合开发规范" },
				{ "values", "select CustId from demo_CustTable", "不允许使用getRecordList()方法获取含简单值类型" }, { "page", "from demo_CustTable", "单次获取的记录数超出系统允许的最大值：60000" },
				{ "update", "update demo_CustTable set Name='x'", "DravedorSession尚未开启事务" } };
		for (String[] c : cases) {
			try {
				DravedorSessionTemplate.run(() -> {
					if (c[0].equals("count")) {
						DAOHelper.getListCounts(c[1]);
					} else if (c[0].equals("page")) {
						// 60001 is one more than the maximum of 60000 named in the expected
						// message.
						DAOHelper.getRecordList(cust, c[1], 0, 60001);
					} else if (c[0].equals("update")) {
						// There is no ttsbegin here, so the update runs with no transaction open.
						DAOHelper.executeUpdate(c[1], new Object[0]);
					} else {
						DAOHelper.getRecordList(cust, c[1]);
					}
				});
				fail(c[0]);
			} catch (ERPException e) {
				assertTrue(c[0] + ": " + e.getMessage(), e.getMessage().contains(c[2]));
			}
		}
	}
}
