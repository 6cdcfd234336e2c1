package dravedor.erp.framework.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.TestServer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ExceptionConstants;
import dravedor.erp.framework.exception.ExceptionHandlerChain;
import dravedor.erp.framework.exception.ExceptionPolicy;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.function.Function;

import static org.junit.Assert.*;

/**
 * The envelope's status codes: what the service exception policy throws decides them (1 failure, 2 session lost,
 * 3 maintenance); a policy that throws nothing still fails the call. The licence refuses every call, so a test policy
 * turns that refusal into the exception of each case.
 */
public class ServiceControllerImplTest {

	private static final String CALL = "{\"classType\":\"service\",\"className\":\"dravedor.erp.gotmodel.services.GOTService\","
			+ "\"methodName\":\"getMainMenu\",\"argType\":[],\"argValue\":[]}";

	/**
	 * Set per case by assertEnvelope; the chain registered once reads the current value on every
	 * call.
	 */
	private static volatile Function<Exception, Exception> translation;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		ExceptionHandlerChain chain = new ExceptionHandlerChain();
		// A single handler forwards to translation, so one policy registration serves every case.
		chain.addHandler(exception -> translation.apply(exception));
		ExceptionPolicy.registerPolicy(ExceptionConstants.SERVICE_EXCEPTION_POLICY, chain);
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	@Test
	public void statusFollowsTheExceptionThePolicyThrows() {
		ERPException maintenance = new ERPException("系统维护：back at 8");
		// With this error code set, the expected status is 3.
		maintenance.setErrorCode("SystemMaintenance");
		assertEnvelope(e -> maintenance, 3, "Invoke failed: 系统维护：back at 8");
		assertEnvelope(e -> new ERPException("用户尚未登录或Session已过期，请重新登录后重试！"), 2, "Invoke failed: 用户尚未登录或Session已过期，请重新登录后重试！");
		// An exception that is not an ERPException gives status 1, with a translated message.
		assertEnvelope(e -> new NullPointerException(), 1, "Invoke failed: 空指针异常");
		// a policy that swallows the exception: ExceptionPolicy rethrows the original, the call does not look successful
		assertEnvelope(e -> null, 1, "Invoke failed: 许可证无效");
	}

	private static void assertEnvelope(Function<Exception, Exception> policy, int status, String msg) {
		translation = policy;
		JSONObject envelope = JSON.parseObject(ObjectContainer.getInstance(ServiceController.class).call(CALL));
		// The whole envelope is the failure message, so a wrong status shows what was answered.
		assertEquals(envelope.toString(), status, envelope.getIntValue("status"));
		// Only the prefix is compared, since the message may carry more text after it.
		assertTrue(envelope.toString(), envelope.getString("msg").startsWith(msg));
	}
}
