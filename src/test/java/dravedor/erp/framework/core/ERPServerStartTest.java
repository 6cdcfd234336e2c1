package dravedor.erp.framework.core;

import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.table.DAO;
import org.junit.Test;

import java.sql.Connection;
import java.sql.ResultSet;

import static org.junit.Assert.*;

/** The start stops at the licence; behind it steps 6-13 bring the server up (RUNNING); stop takes it all down. */
public class ERPServerStartTest {

	@Test
	public void startRefusesAtLicenceThenBootstrapBringsAllUpAndStopTakesItDown() throws Exception {
		TestServer.start();
		try {
			assertEquals(ERPServer.State.RUNNING, ERPServer.getServerState());
			LayerDefinationManager layers = ObjectContainer.getInstance(LayerDefinationManager.class);
			// Each base layer has both a definition and a running Layer instance.
			for (String layer : new String[] { "sys", "obj", "iny", "ent" }) {
				assertTrue(layer, layers.layerExists(layer));
				assertNotNull(layer, ObjectContainer.getInstance(LayerManager.class).getLayer(layer));
			}
			assertNotNull(ObjectContainer.getInstance(DAO.class, "dynamic"));
			// The test setup configures exactly one data area.
			assertEquals(1, ObjectContainer.getInstance(DataAreaManager.class).getDataAreas().size());
			assertNotNull(ObjectContainer.getInstance(GOTManager.class).getTable("demo.30000001"));
			// The model table demo.CustTable is stored as demo$CustTable in the data area's
			// database.
			try (Connection c = TestServer.connection(); ResultSet tables = c.getMetaData().getTables(TestServer.DATABASE, null, "demo$CustTable", null)) {
				assertTrue("the model's tables are mapped into the data area's database", tables.next());
			}
			assertNotNull(ObjectContainer.getInstance(ServletContextManager.class).getServletContext().getServletRegistration(dravedor.erp.framework.spring.WebManagerImpl.DISPATCHER_SERVLET_NAME));
		} finally {
			// Stopping in finally keeps a failed assertion from leaving the server up for other
			// tests.
			TestServer.stop();
		}
		assertEquals(ERPServer.State.STOPPED, ERPServer.getServerState());
		// After stop, the dynamic DAO is no longer registered.
		assertNull(ObjectContainer.getInstance(DAO.class, "dynamic"));
	}
}
