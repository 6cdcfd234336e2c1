package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServiceGuard;
import dravedor.erp.framework.core.TestServer;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionTemplate;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.event.table.*;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** Record CRUD of demo.CustTable in units of work. */
public class DravedorRecordTest {

	private static Class<DravedorRecord> cust;
	private static final List<String> events = new ArrayList<>();

	@BeforeClass
	@SuppressWarnings("unchecked")
	public static void start() throws Exception {
		TestServer.start();
		Thread.currentThread().setContextClassLoader(ClassUtils.getCurrentLayerClassLoader());
		ServiceGuard.ensureFrameworkPolicy("service_j10", "dynamic");
		cust = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(LayerClassType.Table, "demo.CustTable");
		ApplicationEventHelper.addApplicationListener(new DravedorRecordEventListener(cust) {
			protected void onBeforeInit(DravedorRecordBeforeInitEvent e) { events.add("BeforeInit"); }
			protected void onAfterInit(DravedorRecordAfterInitEvent e) { events.add("AfterInit"); }
			protected void onBeforeInsert(DravedorRecordBeforeInsertEvent e) { events.add("BeforeInsert"); }
			protected void onAfterInsert(DravedorRecordAfterInsertEvent e) { events.add("AfterInsert " + e.getDravedorRecord().getRecId()); }
			protected void onBeforeUpdate(DravedorRecordBeforeUpdateEvent e) { events.add("BeforeUpdate"); }
			protected void onAfterUpdate(DravedorRecordAfterUpdateEvent e) { events.add("AfterUpdate"); }
			protected void onBeforeDelete(DravedorRecordBeforeDeleteEvent e) { events.add("BeforeDelete"); }
			protected void onAfterDelete(DravedorRecordAfterDeleteEvent e) { events.add("AfterDelete"); }
		});
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	private static DravedorRecord newCust(String custId, String name) {
		DravedorRecord r = ObjectContainer.newLayeredInstance(cust);
		r.init();
		r.setFieldValue("CustId", custId);
		r.setFieldValue("Name", name);
		return r;
	}

	private static String row(String custId) throws Exception {
		try (Connection c = TestServer.connection(); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT RecId, RecVersion, Name, CreatedBy, ModifiedBy FROM demo$CustTable WHERE CustId='" + custId + "'")) {
			return rs.next() ? rs.getLong(1) + " " + rs.getLong(2) + " " + rs.getString(3) + " " + rs.getString(4) + " " + rs.getString(5) : null;
		}
	}

	@Test
	public void insertUpdateDeleteWriteTheRowWithIdVersionCreatedModifiedAndFireEvents() throws Exception {
		events.clear();
		DravedorRecord inserted = DravedorSessionTemplate.supply(() -> {
			DravedorRecord r = newCust(" a1 ", "Alice");
			assertEquals(-1, r.getRecVersion());
			DravedorSession.ttsbegin();
			r.insert();
			DravedorSession.ttscommit();
			return r;
		});
		assertEquals("A1", inserted.getFieldValue("CustId"));
		assertTrue(inserted.getRecId() > 0);
		assertEquals(inserted.getRecId() + " 0 Alice j10 j10", row("A1"));
		assertEquals(Date.valueOf(LocalDate.now()), inserted.getCreatedDate());
		assertNotNull(inserted.getCreatedTime());
		assertEquals("[BeforeInit, AfterInit, BeforeInsert, AfterInsert " + inserted.getRecId() + "]", events.toString());

		events.clear();
		DravedorSessionTemplate.run(() -> {
			DravedorSession.ttsbegin();
			DravedorRecord r = DAOHelper.findByRecId(cust, inserted.getRecId(), true);
			r.setFieldValue("Name", "Alice B");
			r.update();
			DravedorSession.ttscommit();
		});
		assertEquals(inserted.getRecId() + " 1 Alice B j10 j10", row("A1"));
		DravedorSessionTemplate.run(() -> {
			DravedorSession.ttsbegin();
			DravedorRecord r = DAOHelper.findByRecId(cust, inserted.getRecId(), true);
			r.delete();
			DravedorSession.ttscommit();
		});
		assertNull(row("A1"));
		assertEquals("[BeforeUpdate, AfterUpdate, BeforeDelete, AfterDelete]", events.toString());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aTableWhoseXmlLacksTheCreatedModifiedFieldsItsRecordCMAsksForInsertsThem() throws Exception {
		Class<DravedorRecord> note = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(LayerClassType.Table, "demo.NoteTable");
		DravedorSessionTemplate.run(() -> {
			DravedorRecord r = ObjectContainer.newLayeredInstance(note);
			r.init();
			r.setFieldValue("Note", "n1");
			DravedorSession.ttsbegin();
			r.insert();
			DravedorSession.ttscommit();
		});
		try (Connection c = TestServer.connection(); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT CreatedBy, ModifiedBy, CreatedDate, CreatedSessionId FROM demo$NoteTable WHERE Note='n1'")) {
			assertTrue(rs.next());
			assertEquals("j10 j10 " + Date.valueOf(LocalDate.now()), rs.getString(1) + " " + rs.getString(2) + " " + rs.getDate(3));
			assertFalse(rs.getString(4).isEmpty());
		}
	}

	@Test
	public void staleVersionIsRefusedAndAnExceptionRollsTheUnitOfWorkBack() throws Exception {
		DravedorSessionTemplate.run(() -> {
			DravedorSession.ttsbegin();
			newCust("S1", "Sam").insert();
			DravedorSession.ttscommit();
		});
		String before = row("S1");
		try {
			DravedorSessionTemplate.run(() -> {
				DravedorSession.ttsbegin();
				DravedorRecord first = DAOHelper.findRecord(cust, "CustId", "S1", true);
				DravedorRecord second = DAOHelper.findRecord(cust, "CustId", "S1", true);
				first.setFieldValue("Name", "first");
				first.update();
				second.setFieldValue("Name", "second");
				second.update();
				DravedorSession.ttscommit();
			});
			fail();
		} catch (org.hibernate.StaleStateException e) {
			assertEquals(before, row("S1"));
		}
		try {
			DravedorSessionTemplate.run(() -> {
				DravedorSession.ttsbegin();
				DravedorSession.ttsbegin();
				newCust("R1", "Rolled back").insert();
				DravedorSession.ttscommit();
				throw new IllegalStateException("boom");
			});
			fail();
		} catch (IllegalStateException e) {
			assertNull(row("R1"));
		}
	}

	/** kills the database connection of the current session's transaction from another connection */
	private static void loseConnection() {
		try (Connection c = TestServer.connection(); Statement s = c.createStatement()) {
			s.execute("KILL " + DAOHelper.sqlQueryToUniqueResult("SELECT CONNECTION_ID()", new Object[0]));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void aCommitOrRollbackThatFailsOnALostConnectionLeavesTheSessionFreeForTheNextTransaction() throws Exception {
		DravedorSessionTemplate.run(() -> {
			DravedorSession.ttsbegin();
			newCust("K1", "Lost").insert();
			loseConnection();
			try {
				DravedorSession.ttscommit();
				fail();
			} catch (RuntimeException lost) {
			}
			DravedorSession.ttsbegin();
			newCust("K2", "Lost").insert();
			loseConnection();
			try {
				DravedorSession.ttsrollback();
			} catch (RuntimeException lost) {
			}
			DravedorSession.ttsbegin();
			newCust("K3", "Next").insert();
			DravedorSession.ttscommit();
		});
		assertNull(row("K1"));
		assertNull(row("K2"));
		assertNotNull(row("K3"));
	}

	@Test
	public void selectForUpdateLocksTheRowsItReadsUntilCommit() throws Exception {
		DravedorSessionTemplate.run(() -> {
			DravedorSession.ttsbegin();
			newCust("L1", "Lock").insert();
			DravedorSession.ttscommit();
		});
		try (Connection c = TestServer.connection(); Statement s = c.createStatement()) {
			s.execute("SET SESSION innodb_lock_wait_timeout=1");
			DravedorSessionTemplate.run(() -> {
				DravedorSession.ttsbegin();
				DravedorRecord.selectForUpdate(cust, true);
				assertEquals("Lock", DAOHelper.findRecord(cust, "CustId", "L1").getFieldValue("Name"));
				try {
					s.executeUpdate("UPDATE demo$CustTable SET Name='other' WHERE CustId='L1'");
					fail("not locked");
				} catch (java.sql.SQLException e) {
					assertTrue(e.getMessage(), e.getMessage().contains("Lock wait timeout"));
				}
				DravedorSession.ttscommit();
			});
			assertEquals(1, s.executeUpdate("UPDATE demo$CustTable SET Name='other' WHERE CustId='L1'"));
		}
	}
}
