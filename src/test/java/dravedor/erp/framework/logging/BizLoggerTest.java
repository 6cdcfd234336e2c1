package dravedor.erp.framework.logging;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.TestServer;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** BizLogger.writeLog goes through the appender chain to the appenders' log4j loggers (also the data area's); filters pick the log types. */
public class BizLoggerTest {

	public static class AuditLog extends BizLog {
	}

	/**
	 * Records each log it is handed. With the AuditLog filter registered, it should receive only
	 * that type.
	 */
	public static class AuditOnlyAppender extends BizLogAppenderBase {
		final List<BizLog> written = new ArrayList<>();

		@Override
		public void writeLog(BizLog bizLog) {
			written.add(bizLog);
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
	public void writeLogReachesTheAppendersLoggersAndFiltersByType() {
		StringWriter out = new StringWriter();
		// Captures the logger name and message of every event that reaches the root logger as
		// "logger|message", so each appender's log4j logger can be told apart.
		WriterAppender capture = new WriterAppender(new PatternLayout("%c|%m%n"), out);
		org.apache.log4j.Logger.getRootLogger().addAppender(capture);
		AuditOnlyAppender auditOnly = new AuditOnlyAppender();
		auditOnly.registerFilter(AuditLog.class);
		ObjectContainer.getInstance(BizLogAppenderChain.class).addAppender(auditOnly);
		try {
			BizLog bizLog = new BizLog();
			bizLog.setProperty("order", "SO-1");
			BizLogger.writeLog(bizLog);
			AuditLog audit = new AuditLog();
			audit.setProperty("order", "SO-2");
			BizLogger.writeLog(audit);
			BizLog nullValue = new BizLog();
			nullValue.setProperty("note", null);
			BizLogger.writeLog(nullValue);
		} finally {
			// Removed in finally so that a failing write does not leave the capture on the root
			// logger for later tests.
			org.apache.log4j.Logger.getRootLogger().removeAppender(capture);
		}
		String lines = out.toString();
		assertTrue(lines, lines.contains("dravedor.framework.logging.Log4jBizLogAppenderImpl|order:SO-1\n"));
		assertTrue(lines, lines.contains("dravedor.framework.logging.Log4jBizLogAppenderImpl|order:SO-2\n"));
		// the bootstrap's step 13 brings the server to RUNNING: the per-data-area appender writes to the data area's logger
		assertTrue(lines, lines.contains("dravedor.erp.framework.logging.Log4jMultiDataAreaBizLogAppenderImpl.dynamic|order:SO-1\n"));
		// a null value is written as null and does not stop the chain
		assertTrue(lines, lines.contains("dravedor.framework.logging.Log4jBizLogAppenderImpl|note:null\n"));
		assertTrue(lines, lines.contains("dravedor.erp.framework.logging.Log4jMultiDataAreaBizLogAppenderImpl.dynamic|note:null\n"));
		// The plain BizLog and the null-value log pass through the chain but are filtered out
		// here, so only the AuditLog arrives.
		assertEquals(1, auditOnly.written.size());
		assertSame(AuditLog.class, auditOnly.written.get(0).getClass());
	}
}
