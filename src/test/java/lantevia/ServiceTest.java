package lantevia;

import org.junit.Test;

import static org.junit.Assert.*;

/** The class loads its native library "winface" (the stand-in stubs/winface built into target/native) and its four calls answer. */
public class ServiceTest {

	@Test
	public void loadsStandInAndItsFourCallsAnswer() throws Exception {
		Service service = (Service) Class.forName("lantevia.Service").getDeclaredConstructor().newInstance();
		// The counts are checked relative to this starting value, not from zero.
		int before = service.GetActiveServices();
		long first = service.OpenReportService("sales");
		long second = service.OpenReportService("stock");
		assertTrue(first != 0 && second != 0 && first != second);
		assertEquals(before + 2, service.GetActiveServices());
		assertEquals(first + ":print:A4", service.func(first, "print", "A4"));
		service.CloseReportService(first);
		// A second close of the same handle changes nothing: the count drops only once.
		service.CloseReportService(first);
		assertEquals(before + 1, service.GetActiveServices());
		service.CloseReportService(second);
		assertEquals(before, service.GetActiveServices());
	}
}
