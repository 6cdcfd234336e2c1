package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.TestServer;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.task.TaskManager;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.table.DAO;
import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import static org.junit.Assert.*;

/** Data areas from dataArea.*.xml, a new area from the template, status written back to the file. */
public class DataAreaManagerTest {

	private static final String SECOND_DB = "dravedor_test_area2";
	private static final List<String> events = new ArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		Thread.currentThread().setContextClassLoader(ClassUtils.getCurrentLayerClassLoader());
		ObjectContainer.getInstance(DataAreaListenerManager.class).addListener(new DataAreaListener() {
			public void onDataAreaIntialized(String dataArea) {
				events.add("initialized " + dataArea);
			}

			public void onDataAreaCreated(String dataArea) {
				events.add("created " + dataArea);
			}

			public void onDataAreaActivated(String dataArea) {
				events.add("activated " + dataArea);
			}

			public void onDataAreaDisabled(String dataArea) {
				events.add("disabled " + dataArea);
			}
		});
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
		Properties user = new Properties();
		user.setProperty("user", "root");
		// the stop deregisters the JDBC drivers
		try (Connection c = new com.mysql.cj.jdbc.Driver().connect(TestServer.JDBC_URL, user); Statement s = c.createStatement()) {
			s.execute("DROP DATABASE IF EXISTS " + SECOND_DB);
		}
	}

	private static String status(String area) throws Exception {
		String xml = FileUtils.readFileToString(areaFile(area), "UTF-8");
		return xml.replaceAll("(?s).*data_area_status\">([A-Za-z]*)<.*", "$1");
	}

	private static File areaFile(String area) {
		return new File(TestServer.containerDir(), "WEB-INF/config/dataArea/dataArea." + area + ".xml");
	}

	@Test
	public void areasFromFilesNewAreaFromTemplateAndStatusWrittenBack() throws Exception {
		DataAreaManager manager = ObjectContainer.getInstance(DataAreaManager.class);
		DataArea dynamic = manager.getDataArea("dynamic");
		assertEquals(DataAreaRunningStatus.Initialized, dynamic.getRunningStatus());
		assertFalse(ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, "dynamic").getSessionFactory().isClosed());
		assertNotNull(ObjectContainer.getInstance(DAO.class, "dynamic"));

		ThreadLocalManager.setDravedorSessionId(UUID.randomUUID().toString());
		String url = "jdbc:mysql://127.0.0.1:3306/" + SECOND_DB + "?createDatabaseIfNotExist=true";
		ObjectContainer.getInstance(DataAreaFactory.class).createDataArea("second", "Second area", url, "root", "");
		String xml = FileUtils.readFileToString(areaFile("second"), "UTF-8");
		assertTrue(xml, xml.contains(url.replace("&", "&amp;")) && xml.contains(">Second area<") && xml.contains(">update<"));
		assertEquals("Active", status("second"));
		assertEquals("Second area", manager.getDataArea("second").getLabel());
		assertEquals(2, manager.getDataAreas().size());
		assertEquals("[activated second, created second, initialized second]", events.toString());
		assertNotNull(ObjectContainer.getInstance(DAO.class, "second"));
		assertFalse(ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, "second").getSessionFactory().isClosed());
		assertNotNull(ObjectContainer.getInstance(TaskManager.class, "second"));

		manager.disableDataArea("second");
		assertEquals("Disabled", status("second"));
		assertNull(manager.getDataArea("second"));
		assertNull(ObjectContainer.getInstance(DAO.class, "second"));
		assertEquals(2, manager.getDataAreasFromConfig().size());
		manager.enableDataArea("second");
		assertEquals("Active", status("second"));
		assertEquals(DataAreaMgtStatus.Active, manager.getDataArea("second").getMgtStatus());
		assertTrue(events.toString(), events.containsAll(Arrays.asList("disabled second", "activated second")));
		events.clear();
		manager.initDataAreas();
		assertEquals("[initialized dynamic, initialized second]", events.toString());
		assertEquals(DataAreaRunningStatus.Initialized, manager.getDataArea("second").getRunningStatus());
		assertNotNull(ObjectContainer.getInstance(DAO.class, "second"));
	}

	@Test
	public void refusesToDisableOrEnableTheCurrentUnknownOrSameStateArea() throws Exception {
		DataAreaManager manager = ObjectContainer.getInstance(DataAreaManager.class);
		String[][] cases = { { "disable", "dynamic", "当前正在使用的账套" }, { "disable", "nosuch", "并不在已启用的账套列表中" },
				{ "enable", "dynamic", "不能重复启用" }, { "enable", "nosuch", "加载nosuch账套失败" } };
		for (String[] c : cases) {
			try {
				if (c[0].equals("disable")) {
					manager.disableDataArea(c[1]);
				} else {
					manager.enableDataArea(c[1]);
				}
				fail(c[0] + " " + c[1]);
			} catch (ERPException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(c[2]));
			}
		}
		assertEquals("Active", status("dynamic"));
	}
}
