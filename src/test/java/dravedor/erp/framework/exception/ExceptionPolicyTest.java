package dravedor.erp.framework.exception;

import org.junit.Test;

import java.io.IOException;

import static org.junit.Assert.*;

/** ExceptionPolicy always ends by throwing: the chain's result, else the original (checked ones wrapped). */
public class ExceptionPolicyTest {

	@Test
	public void alwaysRethrows() {
		IOException checked = new IOException("disk");
		// An unknown policy name still rethrows. A checked exception comes back wrapped in an
		// ERPException that keeps the original as its cause, while an unchecked one is rethrown as
		// it is.
		ERPException e = (ERPException) thrown(checked, "no such policy");
		assertSame(checked, e.getCause());
		IllegalStateException unchecked = new IllegalStateException("state");
		assertSame(unchecked, thrown(unchecked, "no such policy"));

		ExceptionHandlerChain chain = new ExceptionHandlerChain();
		chain.addHandler(exception -> new ERPException(ERPExceptionType.WARN, "translated " + exception.getMessage()));
		chain.addHandler(new ThrowERPExceptionToClientExceptionHandler());
		ExceptionPolicy.registerPolicy("translate", chain);
		assertEquals("translated state", thrown(unchecked, "translate").getMessage());

		ExceptionHandlerChain swallowing = new ExceptionHandlerChain();
		// A handler that returns null leaves nothing to throw, so the original exception is
		// rethrown unchanged.
		swallowing.addHandler(exception -> null);
		ExceptionPolicy.registerPolicy("swallow", swallowing);
		assertSame(unchecked, thrown(unchecked, "swallow"));

		ExceptionHandlerChain toClient = new ExceptionHandlerChain();
		toClient.addHandler(new ThrowERPExceptionToClientExceptionHandler());
		ExceptionPolicy.registerPolicy("client", toClient);
		e = (ERPException) thrown(unchecked, "client");
		assertEquals("state", e.getMessage());
		assertSame(unchecked, e.getCause());
	}

	/**
	 * Returns whatever handleException threw. A normal return fails the test, because every policy
	 * must end by throwing.
	 */
	private static RuntimeException thrown(Exception exception, String policy) {
		try {
			ExceptionPolicy.handleException(exception, policy);
		} catch (RuntimeException e) {
			return e;
		}
		throw new AssertionError("not rethrown");
	}
}
