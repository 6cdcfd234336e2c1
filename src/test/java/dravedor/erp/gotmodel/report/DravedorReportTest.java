package dravedor.erp.gotmodel.report;

import dravedor.erp.framework.cache.CacheHelper;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.TestServer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.form.FormTestSession;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.form.remote.CommandTask;
import dravedor.erp.gotmodel.form.remote.PrintReportArg;
import dravedor.erp.gotmodel.services.GOTService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.*;

/** Printing a form through its print formats, and a report called with a condition. */
public class DravedorReportTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		FormTestSession.login("u24", "sales");
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	@Test
	public void printReportListsTheFormsFormatsAndRegistersThePrintTask() {
		// The form is looked up by name; the display value and the query parameter, keyed by
		// report name, go with every format the form lists.
		PrintReportArg print = new PrintReportArg(FormTestSession.form("demo.SalesForm"));
		print.setDisplayValue("S1");
		print.addQueryParameter("demo.SalesReport", "SalesId", "S1");
		CommandResult result = new CommandResult();
		FormTestSession.call(() -> {
			result.printReport(print);
			return null;
		});

		assertEquals(1, print.getReportList().size());
		Map<String, String> format = print.getReportList().get(0);
		assertEquals("demo.73000001", format.get("reportId"));
		assertEquals("Sales order print", format.get("reportLabel"));
		assertEquals("S1", format.get("displayValue"));
		CommandTask task = result.getTasks().get(0);
		assertEquals("printReport", task.getCmd());
		assertSame(print, task.getArg());
		// The print task is registered in the global cache under ReportManager, keyed by the task
		// id the call set on the argument.
		Map<?, ?> registered = (Map<?, ?>) CacheHelper.getGlobalCache(ReportManager.class, print.getPrintTaskId());
		// The registered queryParameters map holds a single batch here, so its first value is the
		// batch built from addQueryParameter.
		Map<?, ?> batch = (Map<?, ?>) ((Map<?, ?>) registered.get("queryParameters")).values().iterator().next();
		assertEquals("S1", ((Map<?, ?>) batch.get("demo.SalesReport")).get("SalesId"));
	}

	@Test
	public void printingANamedFormatTheFormLacksIsRefused() {
		// demo.40000001 is the id of demo.SalesForm, which has no format named demo.NoSuchReport.
		PrintReportArg print = new PrintReportArg("demo.40000001");
		print.addPrintReport("demo.NoSuchReport");
		try {
			FormTestSession.call(() -> {
				new CommandResult().printReport(print);
				return null;
			});
			fail("printed without a format");
		} catch (ERPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("demo.40000001"));
		}
		// A refused print registers no task, so no task id is set.
		assertNull(print.getPrintTaskId());
	}

	@Test
	public void callReportRunsTheReportClassWithTheCondition() {
		GOTService service = ObjectContainer.getInstance(GOTService.class);
		// The text after the comma reaches the report class as its condition; with no comma the
		// condition is empty, giving "SalesReport:".
		assertEquals("SalesReport:CustId=C1", FormTestSession.call(() -> service.callReport("demo.SalesReport, CustId=C1", new CommandArg())));
		assertEquals("SalesReport:", FormTestSession.call(() -> service.callReport("demo.SalesReport", new CommandArg())));
	}
}
