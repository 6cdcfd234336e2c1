package dravedor.erp.framework.logging;

import dravedor.erp.framework.core.ERPServer;
import dravedor.erp.framework.core.FrameworkVersion;
import dravedor.erp.framework.core.TestServer;
import dravedor.erp.framework.logging.utils.DateTimeUtils;
import dravedor.erp.framework.services.UserSessionService;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.*;

/** With logging-configuration enabled and pointing at a MariaDB logging database, Log.* calls land as rows through the shipped mappers and schema, also while other threads format dates. */
public class LogTest {

	private static final String LOG_DATABASE = "dravedor_test_log";
	private static final String LOG_URL = "jdbc:mysql://127.0.0.1:3306/" + LOG_DATABASE;

	@BeforeClass
	public static void start() throws Exception {
		// Connects without selecting a database so the test database can be dropped and created
		// afresh. It uses root with an empty password.
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "root", ""); Statement s = c.createStatement()) {
			s.execute("DROP DATABASE IF EXISTS " + LOG_DATABASE);
			s.execute("CREATE DATABASE " + LOG_DATABASE);
			s.execute("USE " + LOG_DATABASE);
			String schema = IOUtils.toString(Log.class.getResourceAsStream("logging-schema.sql"), StandardCharsets.UTF_8);
			// Comment lines are stripped before splitting on ';' so a semicolon inside a comment
			// cannot cut a statement. Blank pieces, such as the one after the last ';', are
			// skipped.
			for (String statement : schema.replaceAll("(?m)^--.*$", "").split(";")) {
				if (!statement.trim().isEmpty())
					s.execute(statement);
			}
		}
		// the logging section switched on and pointed at the test's logging database before the server starts
		TestServer.start(dir -> {
			File config = new File(dir, "WEB-INF/config/Config.xml");
			String xml = FileUtils.readFileToString(config, "UTF-8")
					.replace("<property name=\"dravedor.framework.logging.enable\">false<", "<property name=\"dravedor.framework.logging.enable\">true<")
					.replaceAll("jdbc:mysql://127.0.0.1:3306/dravedor_log[^<]*", LOG_URL);
			FileUtils.writeStringToFile(config, xml, "UTF-8");
		});
	}

	@AfterClass
	public static void stop() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "root", ""); Statement s = c.createStatement()) {
			s.execute("DROP DATABASE IF EXISTS " + LOG_DATABASE);
		}
		TestServer.stop();
	}

	/**
	 * table and where are pasted into the SQL as they are, so they must be valid SQL fragments.
	 */
	private static int rows(Statement s, String table, String where) throws Exception {
		try (ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM " + table + " WHERE " + where)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void serviceServerStartAndClientBehaviourLogsLandAsRows() throws Exception {
		Date now = new Date();
		Log.logServiceDispatcher(ERPServer.getStartId(), "dynamic", "sec2user", "", "client-1", "request-1", now, 25,
				UserSessionService.class.getMethod("kickOffSession", String.class), null, "junit");
		Log.logServerStart(ERPServer.getStartId(), FrameworkVersion.getInstance().getVersion(), false, false, now, "127.0.0.1", "localhost", "Linux", "junit");
		Log.logClientBehavior(ERPServer.getStartId(), "dynamic", "sec2user", "Sec Two", "client-1", now, "1", null, null, null, null, "junit");
		try (Connection c = DriverManager.getConnection(LOG_URL, "root", ""); Statement s = c.createStatement()) {
			// Rows can land after the calls return. This polls up to 100 times at 100 ms, about 10
			// s, until the client-behaviour row appears, and takes that as the sign the earlier
			// rows are in.
			for (int i = 0; i < 100 && rows(s, "Log_ClientBehavior", "1=1") == 0; i++) {
				Thread.sleep(100);
			}
			assertEquals(1, rows(s, "Log_ServiceDispatcher", "requestUUID='request-1' AND userName='sec2user' AND duration=25 AND remark='junit'"
					+ " AND classQualifieldName='" + UserSessionService.class.getName() + "' AND methodSignature LIKE '%kickOffSession%'"));
			assertEquals(1, rows(s, "Log_ServerStart", "serverStartId='" + ERPServer.getStartId() + "' AND iPAddress='127.0.0.1' AND isDebug=0 AND startDate=CURDATE() AND remark='junit'"));
			// the bootstrap's step 13 (ERPServer.publishServerStarted) wrote the startup row
			assertEquals(1, rows(s, "Log_ServerStart", "serverStartId='" + ERPServer.getStartId() + "' AND remark=''"));
			// The nulls passed for the form show up as an empty formId.
			assertEquals(1, rows(s, "Log_ClientBehavior", "clientSessionId='client-1' AND userName='Sec Two' AND operationId='1' AND formId='' AND remark='junit'"));

			// 300 log calls while three other threads format dates: every row is written, with its own date
			Date day = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse("2021-03-04 05:06:07.089");
			// Stops the three formatting threads. It is set in finally so they end even when a log
			// call or the wait fails.
			AtomicBoolean done = new AtomicBoolean();
			for (int t = 0; t < 3; t++) {
				new Thread(() -> {
					while (!done.get()) {
						// Keeps DateTimeUtils busy on other threads so the assert below catches
						// any row that picked up a date from another thread's call.
						DateTimeUtils.formatToDate(new Date());
						DateTimeUtils.formatToTime(new Date());
					}
				}).start();
			}
			try {
				for (int i = 0; i < 300; i++) {
					Log.logClientBehavior(ERPServer.getStartId(), "dynamic", "sec2user", "Sec Two", "client-j4", day, "1", null, null, null, null, "j4");
				}
				// The same 10 s poll, this time until all 300 rows have landed.
				for (int i = 0; i < 100 && rows(s, "Log_ClientBehavior", "clientSessionId='client-j4'") < 300; i++) {
					Thread.sleep(100);
				}
			} finally {
				done.set(true);
			}
			// All 300 rows must carry exactly the fixed date: the date-time with milliseconds, the
			// date part and the time part.
			assertEquals(300, rows(s, "Log_ClientBehavior", "clientSessionId='client-j4' AND operationDateTime='2021-03-04 05:06:07.089'"
					+ " AND operationDate='2021-03-04' AND operationTime='05:06:07'"));
		}
	}
}
