package dravedor.erp.framework.services;

import com.alibaba.fastjson.JSONObject;
import dravedor.erp.framework.core.TestServer;
import dravedor.erp.framework.web.ServiceControllerServletTest;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

/** A ClientLogging saveLog command over /DravedorERP, without licence or login, writes each entry to its logger. */
public class ClientLoggingServiceImplTest {

	/**
	 * Synchronized because append can run on server threads while the test reads the list.
	 */
	private static final List<String> lines = Collections.synchronizedList(new ArrayList<>());

	private static final AppenderSkeleton appender = new AppenderSkeleton() {
		@Override
		protected void append(LoggingEvent event) {
			String name = event.getLoggerName();
			// Keeps only the framework's logging loggers. Each line is the last segment of the
			// logger name, such as "ClientBehavior", then a space and the message.
			if (name.startsWith("dravedor.erp.framework.logging.")) {
				lines.add(name.substring(name.lastIndexOf('.') + 1) + " " + event.getRenderedMessage());
			}
		}

		@Override
		public void close() {
		}

		@Override
		public boolean requiresLayout() {
			return false;
		}
	};

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		org.apache.log4j.Logger.getRootLogger().addAppender(appender);
	}

	@AfterClass
	public static void stop() throws Exception {
		org.apache.log4j.Logger.getRootLogger().removeAppender(appender);
		TestServer.stop();
	}

	@Test
	public void saveLogWritesOneLinePerEntryToItsLogger() throws Exception {
		String user = "\"dataArea\":\"dynamic\",\"userId\":\"u1\",\"userName\":\"Ann\",\"clientSessionId\":\"cs1\"";
		// One saveLog call carrying one entry in each of the four lists. Times and sizes are sent
		// as strings.
		JSONObject answer = ServiceControllerServletTest.post("{\"commandType\":\"ClientLogging\",\"methodName\":\"saveLog\",\"argValue\":[{"
				+ "\"operate\":[{" + user + ",\"formId\":\"demo.40000001\",\"operationId\":\"doRecordSave\",\"dateTime\":\"1700000000000\","
				+ "\"formDataSourceName\":\"SalesTable\",\"formItemName\":\"CustId\",\"remark\":\"r1\"}],"
				+ "\"errorInfo\":[{" + user + ",\"dateTime\":\"1700000000000\",\"stackInfo\":\"TypeError: x\"}],"
				+ "\"rpcCall\":[{" + user + ",\"requestId\":\"q1\",\"startDateTime\":\"1700000000000\",\"duration\":\"25\","
				+ "\"classType\":\"service\",\"className\":\"S\",\"methodName\":\"m\",\"httpStatus\":200}],"
				+ "\"PerformanceMemory\":[{\"formId\":\"demo.40000001\",\"clientSessionId\":\"cs1\",\"userId\":\"u1\",\"startDateTime\":\"1700000000000\","
				+ "\"jsHeapSizeLimit\":\"100\",\"totalJSHeapSize\":\"50\",\"usedJSHeapSize\":\"20\"}]}]}");
		assertEquals(0, answer.getIntValue("status"));
		// A successful saveLog answers status 0 with an empty JSON object as its result.
		assertEquals("{}", answer.getString("result"));

		// Exactly four lines are expected, one per entry.
		assertEquals(lines.toString(), 4, lines.size());
		// The line also holds values the request did not send, looked up on the server from form
		// demo.40000001 and its data source SalesTable.
		assertLine("ClientBehavior ", "|dynamic|u1|Ann|cs1|demo.40000001|demo.SalesForm|Sales orders|doRecordSave|保存记录|", "|SalesTable|demo.30000002|demo.SalesTable|", "|r1");
		assertLine("ClientException ", "|dynamic|u1|Ann|cs1|", "|TypeError: x");
		// A field the entry does not carry is written as null.
		assertLine("ClientNetworkRequest ", "|cs1|dynamic|u1|Ann|q1|", "|25|service|S|m|null|200|");
		assertLine("PerformanceMemory ", "|cs1|u1|demo.40000001|1700000000000|100|50|20");
	}

	/**
	 * Checks that the first line on the given logger holds every part. Fails when no line is on
	 * that logger.
	 */
	private static void assertLine(String logger, String... parts) {
		for (String line : lines) {
			if (line.startsWith(logger)) {
				for (String part : parts) {
					assertTrue(line + " lacks " + part, line.contains(part));
				}
				return;
			}
		}
		fail("no line on " + logger + lines);
	}
}
