package dravedor.erp.framework.tools;

/**
 * Base64编码
 */
public final class Base64 {

	private Base64() {
	}

	public static String encode(byte[] bytes) {
		return org.apache.commons.codec.binary.Base64.encodeBase64String(bytes);
	}
}
