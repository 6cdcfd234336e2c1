/*
 * Declares native methods whose code lives in a library loaded when the class initializes.
 */
package lantevia;

public class Service {

	static {
		// If the library cannot be found, this throws UnsatisfiedLinkError.
		System.loadLibrary("winface");
	}
	public native long OpenReportService(String name);
	public native void CloseReportService(long p);
	public native int  GetActiveServices();
	public native String func(long p, String name, String value);
}
