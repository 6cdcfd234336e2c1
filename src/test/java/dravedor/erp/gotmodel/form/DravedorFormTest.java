package dravedor.erp.gotmodel.form;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.TestServer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupArg;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupResult;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandTask;
import dravedor.erp.gotmodel.query.QueryOrderByType;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.query.QueryTableStatus;
import dravedor.erp.gotmodel.services.GOTService;
import dravedor.erp.gotmodel.table.DravedorRecord;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

/** The demo form's data as the client's layerForm commands work it: records, queries, lookups, temporary rows. */
public class DravedorFormTest {

	private static DravedorForm form;
	private static UserSession user;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		// The class-wide user; tests that switch sessions restore it with FormTestSession.use.
		user = FormTestSession.login("u15", "sales");
		try (Connection c = TestServer.connection(); Statement s = c.createStatement()) {
			// The customers C1 and C2 are shared by every test. Tests do not remove most of the
			// orders they save, so each test uses its own sales ids, S1 to S5.
			s.execute("INSERT INTO `demo$CustTable` (RecVersion, CustId, Name, CustGroup) VALUES (1, 'C1', 'Alice', 0), (1, 'C2', 'Bob', 1)");
		}
		form = FormTestSession.form("demo.SalesForm");
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	private static FormDataSourceGroupArg group(String alias, Map<String, Object> record) {
		FormDataSourceGroupArg arg = new FormDataSourceGroupArg();
		arg.groupAlias = alias;
		// A command without a record sends count 0 and no data; otherwise one record under the key
		// "0".
		arg.recordCounts = record == null ? 0 : 1;
		arg.arg = record == null ? null : Collections.singletonMap("0", record);
		return arg;
	}

	/** The record of one data source in a result row: the row itself, or its part when the group has joins. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> part(Object row, String alias) {
		Map<String, Object> map = (Map<String, Object>) row;
		// Without the alias key the group has no joins, and the row is the record itself.
		return map.containsKey(alias) ? (Map<String, Object>) map.get(alias) : map;
	}

	private static Map<String, Object> first(FormDataSourceGroupResult result) {
		return (Map<String, Object>) ((List<?>) result.dataResult).get(0);
	}

	/** New record, filled as the user types it, saved: the saved row (the order and its customer). */
	private static Map<String, Object> saveNew(String salesId, String custId, String amount) {
		FormDataSourceGroupResult created = FormTestSession.call(() -> form.doRecordNew(new CommandArg(), group("SalesTable", null)));
		Map<String, Object> record = new HashMap<>(part(created.dataResult, "SalesTable"));
		// A new, unsaved record carries recVersion -1.
		assertEquals(-1L, ((Number) record.get("recVersion")).longValue());
		record.put("salesId", salesId);
		record.put("custId", custId);
		record.put("amount", amount);
		return first(FormTestSession.call(() -> form.doRecordSave(new CommandArg(), group("SalesTable", record))));
	}

	private static String dbAmount(String salesId) throws Exception {
		try (Connection c = TestServer.connection(); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("select Amount from `demo$SalesTable` where SalesId='" + salesId + "'")) {
			// stripTrailingZeros turns a stored 10.00 into "10"; null means no row with that id.
			return rs.next() ? rs.getBigDecimal(1).stripTrailingZeros().toPlainString() : null;
		}
	}

	private static List<?> rows(FormDataSourceGroupResult result) {
		return (List<?>) result.dataResult;
	}

	/** The command is refused with the program's own exception naming the reason. */
	private static void refused(String reason, java.util.function.Supplier<?> command) {
		try {
			FormTestSession.call(command);
		} catch (ERPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(reason));
			return;
		}
		fail("not refused: " + reason);
	}

	private static QueryTable custQuery() {
		QueryTable qt = new QueryTable();
		qt.tableId = "demo.30000001";
		qt.tableName = "demo.CustTable";
		qt.aliasName = "CustTable";
		qt.output = true;
		qt.status = QueryTableStatus.Open;
		return qt;
	}

	@Test
	public void recordsAreCreatedSavedQueriedRestoredAndDeleted() throws Exception {
		Map<String, Object> s1 = saveNew("S1", "C1", "10");
		assertEquals("Alice", part(s1, "CustTable").get("name"));
		assertEquals("10", dbAmount("S1"));
		saveNew("S2", "C2", "20");
		saveNew("S3", "C1", "30");

		// Starts from the saved row, so recId and recVersion match the stored version and the save
		// is accepted.
		Map<String, Object> changed = new HashMap<>(part(s1, "SalesTable"));
		changed.put("amount", "15");
		Map<String, Object> updated = part(first(FormTestSession.call(() -> form.doRecordSave(new CommandArg(), group("SalesTable", changed)))), "SalesTable");
		assertEquals("15", dbAmount("S1"));

		// customer C1's orders by amount, one a page: the first page, then the last; the customer's name joined to each
		QueryTable query = form.formDataSource("SalesTable").group.queryTable.copy();
		// The form's query is copied, and each call gets a copy again, so the form's own query is
		// never changed.
		query.createWhereItem("CustId").fieldValue = "C1";
		// Removing the default order leaves Amount DESC alone. C1's orders then run S3 (30), S1
		// (15).
		query.removeOrderByItems();
		query.createOrderByItem("Amount").orderBy = QueryOrderByType.DESC;
		FormDataSourceGroupResult page = FormTestSession.call(() -> form.executeQuery(new CommandArg(), "SalesTable", query.copy(), true, 0, 1, true));
		assertEquals(Arrays.asList("SalesTable", "CustTable"), page.aliasList);
		assertEquals(1, page.recordCounts);
		// maxCounts counts all of C1's orders, S1 and S3; recordCounts is the single row of this
		// page.
		assertEquals(2, page.maxCounts);
		// With joins, a row is an Object[] with one record per alias, in aliasList order.
		Object[] row = (Object[]) rows(page).get(0);
		assertEquals("S3", part(row[0], "SalesTable").get("salesId"));
		assertEquals("Alice", part(row[1], "CustTable").get("name"));
		// This call answers the last page, which holds S1, the lowest amount.
		page = FormTestSession.call(() -> form.executeQuery(new CommandArg(), "SalesTable", query.copy(), true, -999999, 1, false));
		assertEquals("S1", part(((Object[]) rows(page).get(0))[0], "SalesTable").get("salesId"));

		Map<String, Object> key = new HashMap<>();
		key.put("recId", updated.get("recId"));
		key.put("recVersion", updated.get("recVersion"));
		FormDataSourceGroupResult restored = FormTestSession.call(() -> form.doRecordRestore(group("SalesTable", new HashMap<>(key))));
		// Restore reads the stored row back, and the amount comes as a BigDecimal with scale 2.
		assertEquals(new BigDecimal("15.00"), part(rows(restored).get(0), "SalesTable").get("amount"));

		FormTestSession.call(() -> form.doRecordDelete(new CommandArg(), group("SalesTable", updated)));
		assertNull(dbAmount("S1"));
		restored = FormTestSession.call(() -> form.doRecordRestore(group("SalesTable", new HashMap<>(key))));
		// Restoring a deleted record answers recVersion "-2", as a string, instead of the row's
		// values.
		assertEquals("-2", part(rows(restored).get(0), "SalesTable").get("recVersion"));
	}

	@Test
	public void savingWithoutAMandatoryFieldOrDeletingAStaleVersionIsRefused() throws Exception {
		Map<String, Object> s4 = part(saveNew("S4", "C2", "40"), "SalesTable");
		Map<String, Object> empty = new HashMap<>(s4);
		// An empty string counts as a missing mandatory value.
		empty.put("salesId", "");
		refused("字段值不允许为空", () -> form.doRecordSave(new CommandArg(), group("SalesTable", empty)));
		Map<String, Object> stale = new HashMap<>(s4);
		// Version 7 differs from the stored one, so the delete is refused and the row keeps its
		// amount of 40.
		stale.put("recVersion", 7L);
		refused("记录已被修改", () -> form.doRecordDelete(new CommandArg(), group("SalesTable", stale)));
		assertEquals("40", dbAmount("S4"));
		// An unknown group alias is refused with its name in the message.
		refused("NoSuchGroup", () -> form.executeQuery(new CommandArg(), "NoSuchGroup", custQuery(), true, 0, 10, true));
	}

	@Test
	public void aChangedCustomerIsLookedUpFormattedAndHandedToModifiedField() {
		Map<String, Object> s5 = new HashMap<>(part(saveNew("S5", "C2", "50"), "SalesTable"));
		// " c1 " is expected to come back trimmed and upper-cased as the existing customer C1,
		// with that customer's name joined.
		s5.put("custId", " c1 ");
		FormDataSourceGroupResult modified = FormTestSession.call(() -> form.doFieldModified("CustId", "CustId", "C2", " c1 ", new CommandArg(), group("SalesTable", s5)));
		Map<String, Object> row = (Map<String, Object>) rows(modified).get(0);
		assertEquals("C1", part(row, "SalesTable").get("custId"));
		assertEquals("Alice", part(row, "CustTable").get("name"));
		CommandTask task = modified.commandResult.getTasks().get(0);
		assertEquals("custChanged", task.getCmd());
		assertEquals("Alice", task.getArg());
		// The form hands the customer's name to the custChanged task and asks for the record to be
		// saved automatically.
		assertTrue(modified.autoSaveRecord);

		// C9 is no customer: the value stays as typed and the task gets a null argument.
		s5.put("custId", "C9");
		modified = FormTestSession.call(() -> form.doFieldModified("CustId", "CustId", "C2", "C9", new CommandArg(), group("SalesTable", s5)));
		assertEquals("C9", part(rows(modified).get(0), "SalesTable").get("custId"));
		assertNull(modified.commandResult.getTasks().get(0).getArg());
	}

	@Test
	public void lookupsListTheCustomersFilteredByTheTypedValue() {
		// the form's data-source lookup opens on the page holding the typed customer
		QueryTable customers = custQuery();
		// "C*" matches C1 and C2. With one row a page, startIndex 1 is the page holding the typed
		// C2, which is Bob.
		customers.createWhereItem("CustId").fieldValue = "C*";
		Map<String, Object> record = new HashMap<>();
		record.put("recId", 0L);
		record.put("recVersion", -1L);
		FormDataSourceGroupResult lookup = FormTestSession.call(() -> form.doLookup(new CommandArg(), "SalesTable", "CustId", "CustId", "C2", record, customers.copy(), true, 0, 1, true));
		assertEquals(1, lookup.startIndex);
		assertEquals("Bob", ((DravedorRecord) rows(lookup).get(0)).getFieldValue("Name"));
		// an editor without data source: the form-level lookup
		lookup = FormTestSession.call(() -> form.doLookup(new CommandArg(), null, null, "CustId", "C2", null, customers.copy(), true, 0, 1, true));
		assertEquals(1, lookup.startIndex);
		assertEquals("Bob", ((DravedorRecord) rows(lookup).get(0)).getFieldValue("Name"));

		GOTService service = ObjectContainer.getInstance(GOTService.class);
		// "Al*" on Name matches Alice alone.
		lookup = FormTestSession.call(() -> service.doLookup("Name", null, "Al*", custQuery(), false, 0, 10, true));
		assertEquals(1, lookup.recordCounts);
		DravedorRecord alice = (DravedorRecord) rows(lookup).get(0);
		assertEquals("C1", alice.getFieldValue("CustId"));

		Map<String, Object> key = new HashMap<>();
		key.put("recId", alice.getRecId());
		key.put("recVersion", alice.getRecVersion());
		FormDataSourceGroupResult restored = FormTestSession.call(() -> service.doLookupRecordRestore(group("demo.CustTable", key)));
		assertEquals("Alice", ((DravedorRecord) restored.dataResult).getFieldValue("Name"));
		// No customer has recId 999, so the answer is recVersion "-2" instead of a record.
		key.put("recId", 999L);
		restored = FormTestSession.call(() -> service.doLookupRecordRestore(group("demo.CustTable", key)));
		assertEquals("-2", ((Map<?, ?>) restored.dataResult).get("recVersion"));
	}

	/**
	 * Temporary map rows use the table's field names as keys, capitalised, unlike the form records
	 * above.
	 */
	private static Map<String, Object> line(long recId, String custId, String name) {
		Map<String, Object> line = new HashMap<>();
		line.put("RecId", recId);
		line.put("RecVersion", 1L);
		line.put("CustId", custId);
		line.put("Name", name);
		return line;
	}

	@Test
	public void temporaryRowsAreKeptPerUserSessionQueriedAndCleaned() {
		FormTestSession.call(() -> {
			// The rows are added inside a session call, so they are kept under the current user
			// session.
			form.addTemporaryMapData("TmpLines", Collections.singletonList(line(1001L, "T1", "Tom")));
			DravedorRecord tim = (DravedorRecord) ObjectContainer.newLayeredInstance(
					ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(LayerClassType.Table, "demo.CustTable"));
			tim.setRecId(1002L);
			tim.setRecVersion(1L);
			// Stored as t2; the query answers it as T2.
			tim.setFieldValue("CustId", "t2");
			tim.setFieldValue("Name", "Tim");
			form.addTemporaryRecordData("TmpLines", Collections.singletonList(tim));
			return null;
		});
		QueryTable tim = form.formDataSource("TmpLines").group.queryTable.copy();
		tim.createWhereItem("Name").fieldValue = "Tim";
		FormDataSourceGroupResult found = FormTestSession.call(() -> form.executeQuery(new CommandArg(), "TmpLines", tim.copy(), true, 0, 10, true));
		assertEquals(1, found.recordCounts);
		assertEquals("T2", ((Map<?, ?>) rows(found).get(0)).get("custId"));

		// another user's session sees none of them
		FormTestSession.login("u17", "sales");
		// The login above switched the current session to u17; use(user) switches back for the
		// calls that follow.
		assertEquals(0, FormTestSession.call(() -> form.executeQuery(new CommandArg(), "TmpLines", tim.copy(), true, 0, 10, true)).recordCounts);
		FormTestSession.use(user);

		FormTestSession.call(() -> {
			// Closing the form drops this session's temporary rows.
			form.doFormClosed(new CommandArg());
			return null;
		});
		assertEquals(0, FormTestSession.call(() -> form.executeQuery(new CommandArg(), "TmpLines", tim.copy(), true, 0, 10, true)).recordCounts);
	}

	@Test
	public void temporaryRowsAreFilteredWithTheSingleWildcardCountedAndNewOnesKeptApart() {
		FormTestSession.call(() -> {
			// Clears rows that earlier tests may have left for this session, since the order of
			// the tests is not fixed.
			form.cleanTemporaryData("TmpLines");
			form.addTemporaryMapData("TmpLines", Arrays.asList(line(2001L, "A1", "Tina"), line(2002L, "A2", "Tona"),
					line(2003L, "A3", "Tuna"), line(2004L, "A4", "Tom"), line(2005L, "A5", "Anna")));
			return null;
		});
		// T?na keeps 3 of the 5 rows; a page of 2 of them, the total is 3
		QueryTable tna = form.formDataSource("TmpLines").group.queryTable.copy();
		// "?" stands for exactly one character: Tina, Tona and Tuna match, Tom and Anna do not.
		tna.createWhereItem("Name").fieldValue = "T?na";
		FormDataSourceGroupResult page = FormTestSession.call(() -> form.executeQuery(new CommandArg(), "TmpLines", tna.copy(), true, 0, 2, true));
		assertEquals(2, page.recordCounts);
		assertEquals(3, page.maxCounts);

		// two new rows on the temporary data source over a normal table are saved side by side
		for (String name : Arrays.asList("New1", "New2")) {
			// Both new rows must be saved side by side, neither overwriting the other, as the
			// count of 2 below shows.
			FormDataSourceGroupResult created = FormTestSession.call(() -> form.doRecordNew(new CommandArg(), group("TmpLines", null)));
			Map<String, Object> record = new HashMap<>(part(created.dataResult, "TmpLines"));
			record.put("custId", name);
			record.put("name", name);
			FormTestSession.call(() -> form.doRecordSave(new CommandArg(), group("TmpLines", record)));
		}
		QueryTable added = form.formDataSource("TmpLines").group.queryTable.copy();
		added.createWhereItem("Name").fieldValue = "New*";
		assertEquals(2, FormTestSession.call(() -> form.executeQuery(new CommandArg(), "TmpLines", added.copy(), true, 0, 10, true)).recordCounts);
		FormTestSession.call(() -> {
			form.cleanTemporaryData("TmpLines");
			return null;
		});
	}

	@Test
	public void aTemporaryDateRangeLeavesOutRowsWithoutADate() {
		Map<String, Object> dated = line(3001L, "D1", "Dora");
		dated.put("CreatedDate", java.sql.Date.valueOf("2024-03-01"));
		Map<String, Object> undated = line(3002L, "D2", "Dino");
		// A row with a null date falls outside any date range.
		undated.put("CreatedDate", null);
		FormTestSession.call(() -> {
			form.cleanTemporaryData("TmpLines");
			form.addTemporaryMapData("TmpLines", Arrays.asList(dated, undated));
			return null;
		});
		QueryTable year = form.formDataSource("TmpLines").group.queryTable.copy();
		year.createWhereItem("CreatedDate").fieldValue = "2024-01-01..2024-12-31";
		FormDataSourceGroupResult found = FormTestSession.call(() -> form.executeQuery(new CommandArg(), "TmpLines", year.copy(), true, 0, 10, true));
		assertEquals(1, found.recordCounts);
		assertEquals("Dora", ((Map<?, ?>) rows(found).get(0)).get("name"));
		FormTestSession.call(() -> {
			form.cleanTemporaryData("TmpLines");
			return null;
		});
	}
}
