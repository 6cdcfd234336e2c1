package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServiceGuard;
import dravedor.erp.framework.core.TestServer;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionTemplate;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ExceptionConstants;
import dravedor.erp.framework.exception.ExceptionPolicy;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.*;

/** A duplicate of a unique index through a service call, answered by the service exception policy. */
public class ExceptionMessageTranslationHandlerTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		// Layered table classes are resolved through this loader, so it must be the thread's
		// context loader before any record is created.
		Thread.currentThread().setContextClassLoader(ClassUtils.getCurrentLayerClassLoader());
		// The framework's service policy must be in place before handleException is called with
		// SERVICE_EXCEPTION_POLICY.
		ServiceGuard.ensureFrameworkPolicy("service_j30", "dynamic");
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	private static DravedorRecord record(String table, String field, String value) {
		DravedorRecord r = (DravedorRecord) ObjectContainer.newLayeredInstance(ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(LayerClassType.Table, table));
		r.init();
		r.setFieldValue(field, value);
		return r;
	}

	private static void tts(Runnable work) {
		DravedorSessionTemplate.run(() -> {
			// The duplicate surfaces from the insert or the commit and propagates out of run to
			// serviceFailure.
			DravedorSession.ttsbegin();
			work.run();
			DravedorSession.ttscommit();
		});
	}

	/** runs the work in a service session and hands its failure to the service exception policy, as ServiceDispatcher does */
	private static ERPException serviceFailure(Runnable work) {
		// Reaches the AssertionError when the work succeeds or the policy returns without throwing
		// an ERPException.
		try {
			tts(work);
		} catch (Exception e) {
			try {
				ExceptionPolicy.handleException(e, ExceptionConstants.SERVICE_EXCEPTION_POLICY);
			} catch (ERPException answer) {
				return answer;
			}
		}
		throw new AssertionError("no failure");
	}

	@Test
	public void duplicateKeyAnswersTheTableAndIndexFieldLabels() {
		tts(() -> record("demo.CustTable", "CustId", "U1").insert());
		// Lower-case u1 is expected to collide with the stored U1; the answer reports the stored
		// value.
		ERPException answer = serviceFailure(() -> record("demo.CustTable", "CustId", "u1").insert());
		// The message names the table and field labels, not their names, with \r\n between the
		// parts.
		assertEquals("违反唯一性约束：\r\n表：Customers, \r\n字段：Customer，\r\n数据：U1", answer.getMessage());
		assertEquals("hibernate.ConstraintViolationException", answer.getErrorCode());
	}

	@Test
	public void duplicateKeyInABatchInsertAnswersTheSameWay() {
		// The duplicate lies within one batch, not against a stored row.
		ERPException answer = serviceFailure(() -> DAOHelper.batchInsertRecords(Arrays.asList(record("demo.SalesTable", "SalesId", "S-1"), record("demo.SalesTable", "SalesId", "S-1"))));
		assertEquals("违反唯一性约束：\r\n表：Sales orders, \r\n字段：Sales order，\r\n数据：S-1", answer.getMessage());
	}
}
